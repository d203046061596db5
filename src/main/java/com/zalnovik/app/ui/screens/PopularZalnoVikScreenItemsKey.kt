/*
 * Keys each grid item by its movie token, so tokens must be unique.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Movie

internal val popularItemKey: (index: Int, item: Movie) -> Any = { _, item -> item.token }
