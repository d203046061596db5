/*
 * Wraps a lambda as a Play services task success listener.
 */
package com.zalnovik.app

import com.google.android.gms.tasks.OnSuccessListener

private class TvQrSuccessListener<T>(
    private val callback: (T) -> Unit
) : OnSuccessListener<T> {
    /**
     * Passes the task's result to the lambda unchanged.
     */
    override fun onSuccess(result: T) = callback(result)
}
