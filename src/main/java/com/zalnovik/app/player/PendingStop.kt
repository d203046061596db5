/*
 * Stops mpv playback unless the activity is releasing or a newer switch generation has replaced
 * this request.
 */
package com.zalnovik.app.player

import `is`.xyz.mpv.MPVLib

class PendingStop(
    private val activity: PremiumOfficialMpvActivity,
    private val generation: Long,
) {
    fun run() {
        if (!activity.releasing && generation == activity.switchGeneration) {
            MPVLib.command(arrayOf("stop"))
        }
    }
}
