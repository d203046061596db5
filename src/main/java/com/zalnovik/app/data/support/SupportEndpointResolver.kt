/*
 * Building the resolver wipes the endpoint preferences file, and resolve returns a new
 * SupportRepository on each call without reading those preferences.
 */
package com.zalnovik.app.data.support

import android.content.Context

class SupportEndpointResolver(context: Context) {
    init {
        // Clears any previously stored endpoint state.
        context.getSharedPreferences("zalnovik_support_endpoint", Context.MODE_PRIVATE).edit().clear().apply()
    }

    internal fun resolve(): SupportRepository = SupportRepository()
}
