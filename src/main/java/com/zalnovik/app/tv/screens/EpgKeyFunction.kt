/*
 * Maps a channel to the string its epgKey() returns.
 */
package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.model.TvChannel

private class EpgKeyFunction : Function1<TvChannel, String> { override fun invoke(channel: TvChannel) = channel.epgKey() }
