/*
 * Carries one of the backend's upper-case error codes, which also serves as the exception message.
 */
package com.zalnovik.app.data.premium

public class PremiumAccessException(public val errorCode: String) : Exception(errorCode)
