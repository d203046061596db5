/*
 * Maps a channel to the string its channelKey() returns.
 */
package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.model.TvChannel

private class ChannelKeyFunction : Function1<TvChannel, String> { override fun invoke(ch: TvChannel) = ch.channelKey() }
