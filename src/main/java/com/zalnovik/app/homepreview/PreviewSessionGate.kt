/*
 * Remembers the current uid and the profiles object seen when that uid changed. isFresh is true
 * only for that uid, once a profiles object that is not the same instance is passed.
 */
package com.zalnovik.app.homepreview

internal class PreviewSessionGate {
    private var observedUid: String? = null
    private var previousProfiles: Any? = null

    @Synchronized
    fun authChanged(uid: String?, profiles: Any) {
        if (observedUid != uid) {
            observedUid = uid
            previousProfiles = profiles
        }
    }

    @Synchronized
    fun isFresh(uid: String, profiles: Any): Boolean =
        observedUid == uid && profiles !== previousProfiles
}
