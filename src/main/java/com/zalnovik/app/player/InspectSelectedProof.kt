/*
 * Hands the stream URL and the selected program to PremiumDvrHlsProbe.inspectProof and returns its
 * result unchanged.
 */
package com.zalnovik.app.player

import com.zalnovik.app.data.premium.PremiumProgram

internal fun inspectSelectedProof(url: String, selected: PremiumProgram) =
    PremiumDvrHlsProbe.inspectProof(url, selected)
