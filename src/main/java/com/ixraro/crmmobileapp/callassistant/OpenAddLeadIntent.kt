/*
 * Binds one add-lead Intent to an overlay opener; each call passes that same Intent.
 */
package com.ixraro.crmmobileapp.callassistant

import android.content.Intent

internal class OpenAddLeadIntent(
    private val openOverlayIntent: (Intent) -> Unit,
    private val addLeadIntent: Intent,
) : () -> Unit {
    override fun invoke() { openOverlayIntent(addLeadIntent) }
}
