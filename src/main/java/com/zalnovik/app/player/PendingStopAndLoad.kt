/*
 * Stops mpv, unpauses, then loads url. Releasing, exit and generation are rechecked before each
 * step, so a shutdown or a newer switch cancels the steps that remain.
 */
package com.zalnovik.app.player

import `is`.xyz.mpv.MPVLib

class PendingStopAndLoad(
    private val activity: PremiumOfficialMpvActivity,
    private val generation: Long,
    private val url: String,
) {
    fun run() {
        if (!activity.releasing && !activity.userRequestedExit && generation == activity.switchGeneration) {
            MPVLib.command(arrayOf("stop"))
            if (!activity.releasing && !activity.userRequestedExit && generation == activity.switchGeneration) {
                MPVLib.setPropertyBoolean("pause", false)
                // Here the unpause comes before loadfile, whereas PendingFileLoad unpauses after
                // it.
                if (!activity.releasing && !activity.userRequestedExit && generation == activity.switchGeneration) {
                    MPVLib.command(arrayOf("loadfile", url, "replace"))
                }
            }
        }
    }
}
