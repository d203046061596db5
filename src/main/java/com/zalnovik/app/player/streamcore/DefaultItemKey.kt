/*
 * Supplies a key function that returns null for every item passed in.
 */
package com.zalnovik.app.player.streamcore

internal val DefaultItemKey: (Any?) -> Any? = { null }
