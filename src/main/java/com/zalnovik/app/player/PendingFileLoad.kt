/*
 * Loads url into mpv, replacing current playback, unless the activity is releasing, the user asked
 * to exit, or a newer switch has changed switchGeneration.
 */
package com.zalnovik.app.player

import `is`.xyz.mpv.MPVLib

class PendingFileLoad(
    private val activity: PremiumOfficialMpvActivity,
    private val generation: Long,
    private val url: String,
) {
    fun run() {
        if (!activity.releasing && !activity.userRequestedExit && generation == activity.switchGeneration) {
            MPVLib.command(arrayOf("loadfile", url, "replace"))
            // Checked again after loadfile, so the unpause is not sent to a player that has been
            // released or superseded.
            if (!activity.releasing && generation == activity.switchGeneration) {
                MPVLib.setPropertyBoolean("pause", false)
            }
        }
    }
}
