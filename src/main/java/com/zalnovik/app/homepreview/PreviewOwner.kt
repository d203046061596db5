/*
 * Builds a "uid:profile" owner key. It gives null when the uid or profile is blank, for the guest
 * profile, or when the account is unconfirmed and the receipt uid differs.
 */
package com.zalnovik.app.homepreview

internal object PreviewOwner {
    fun resolve(
        uid: String?,
        profile: String?,
        confirmed: Boolean,
        receiptUid: String?
    ): String? {
        if (uid.isNullOrBlank() || profile.isNullOrBlank() || profile == "guest") return null
        if (!confirmed && receiptUid != uid) return null
        return "$uid:$profile"
    }
}
