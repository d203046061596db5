/*
 * Wraps channelKey as a reusable function object for channel keys.
 */
package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.model.TvChannel

private object TvChannelKeyFunction : (TvChannel) -> String {
    override fun invoke(channel: TvChannel): String = channelKey(channel)
}
