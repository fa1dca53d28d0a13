package com.ixraro.crmmobileapp

import android.content.Intent
import com.facebook.react.ReactActivity
import com.ixraro.crmmobileapp.callassistant.CallScreeningRoleHelper

class MainActivity : ReactActivity() {
  private var callScreeningRoleResultListener: ((Boolean) -> Unit)? = null

  /**
   * The listener hears the result of the next call-screening role request once.
   */
  fun setCallScreeningRoleResultListener(listener: (Boolean) -> Unit) {
    callScreeningRoleResultListener = listener
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode != CALL_SCREENING_ROLE_REQUEST_CODE) return
    val listener = callScreeningRoleResultListener ?: return
    callScreeningRoleResultListener = null
    listener(CallScreeningRoleHelper.isGrantedResult(resultCode))
  }

  companion object {
    /** The request code CRMPhoneCallAssistantModule.requestCallScreeningRole starts the role request with. */
    const val CALL_SCREENING_ROLE_REQUEST_CODE = 7361
  }
}
