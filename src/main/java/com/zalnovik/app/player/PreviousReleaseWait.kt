/*
 * Blocks until a pending previous release completes; a null future returns null immediately.
 */
package com.zalnovik.app.player

import java.util.concurrent.Future

internal fun awaitPreviousRelease(previousRelease: Future<*>?) = previousRelease?.get()
