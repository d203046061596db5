package com.zalnovik.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id and name are required; Gson matches the other fields by name except team_role, name_ru
 * and name_en, which use snake_case JSON keys.
 */
data class Actor(
    val id: String,
    val name: String,
    val photo: String? = null,
    val biography: String? = null,
    val roles: List<String> = emptyList(), // Actor roles
    
    // Team-related fields
    @SerializedName("team_role") val teamRole: String? = null, // Role in team
    
    // Localized name fields
    @SerializedName("name_ru") val nameRu: String? = null,
    @SerializedName("name_en") val nameEn: String? = null
)
