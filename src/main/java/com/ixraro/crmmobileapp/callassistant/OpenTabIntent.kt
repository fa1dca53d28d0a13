/*
 * Binds a tab Intent to an overlay opener as a parameterless callback.
 */
package com.ixraro.crmmobileapp.callassistant

import android.content.Intent

internal class OpenTabIntent(
    private val openOverlayIntent: (Intent) -> Unit,
    private val tabIntent: Intent,
) : () -> Unit {
    override fun invoke() { openOverlayIntent(tabIntent) }
}
