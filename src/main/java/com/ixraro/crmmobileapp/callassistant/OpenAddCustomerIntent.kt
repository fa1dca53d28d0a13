/*
 * Binds one add-customer Intent to an overlay opener as a no-argument callback.
 */
package com.ixraro.crmmobileapp.callassistant

import android.content.Intent

internal class OpenAddCustomerIntent(
    private val openOverlayIntent: (Intent) -> Unit,
    private val addCustomerIntent: Intent,
) : () -> Unit {
    override fun invoke() { openOverlayIntent(addCustomerIntent) }
}
