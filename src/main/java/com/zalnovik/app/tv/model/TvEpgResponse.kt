/*
 * Holds a program list for one id; Gson's SerializedName maps the snake_case keys server_time and
 * current_program onto camelCase properties.
 */
package com.zalnovik.app.tv.model

import com.google.gson.annotations.SerializedName

data class TvEpgResponse(
    val success: Boolean = false,
    val id: String? = null,
    val count: Int = 0,
    val programs: List<TvProgram> = emptyList(),
    @SerializedName("server_time") val serverTime: Long = 0,
    @SerializedName("current_program") val currentProgram: TvProgram? = null
)
