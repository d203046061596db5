/*
 * Returns a lambda that calls connectToApi only when it is invoked.
 */
package com.zalnovik.app

fun MainActivity.connectToApiAction(): () -> Unit = {
    connectToApi()
}
