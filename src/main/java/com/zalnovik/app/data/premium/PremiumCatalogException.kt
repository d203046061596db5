/*
 * Exception carrying a raw code string that premiumCatalogCode later turns into text.
 */
package com.zalnovik.app.data.premium

internal class PremiumCatalogException(val code: String) : Exception()
