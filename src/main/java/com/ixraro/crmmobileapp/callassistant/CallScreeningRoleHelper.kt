/*
 * Wraps the platform RoleManager checks for the call-screening role so callers get a plain answer
 * on every API level. Below Android 10 (API level Q), each method returns false or null without
 * touching the role service. Any exception from the service turns into the same false or null
 * result. createRequestIntent gives the intent to request the role, and isGrantedResult reads the
 * result code that comes back from it.
 */
package com.ixraro.crmmobileapp.callassistant

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build

object CallScreeningRoleHelper {
    fun isAvailable(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false
        }
        return try {
            // The safe cast yields null if the service is not a RoleManager, and `== true` turns
            // that null into false.
            val roleManager = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager
            roleManager?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) == true
        } catch (e: Exception) {
            false
        }
    }

    fun isHeld(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false
        }
        return try {
            val roleManager = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager
            roleManager?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
        } catch (e: Exception) {
            false
        }
    }

    fun createRequestIntent(context: Context): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null
        }
        return try {
            val roleManager = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager
            // Availability is checked first, so a device that cannot grant the role gets null
            // rather than a request intent.
            if (roleManager == null || !roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
                null
            } else {
                roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only RESULT_OK counts as granted, so RESULT_CANCELED or any other code returns false.
     */
    fun isGrantedResult(resultCode: Int): Boolean = resultCode == Activity.RESULT_OK
}
