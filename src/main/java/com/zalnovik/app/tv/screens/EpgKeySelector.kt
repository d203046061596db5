/*
 * Selects a channel's epgKey() string as its key.
 */
package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.model.TvChannel

private class EpgKeySelector : Function1<TvChannel, String> {
    override fun invoke(item: TvChannel) = item.epgKey()
}
