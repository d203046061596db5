/*
 * Three categories a program can fall into: ARCHIVE, NOW or FUTURE.
 */
package com.zalnovik.app.tv.screens

internal enum class ProgramType {
    ARCHIVE,
    NOW,
    FUTURE
}
