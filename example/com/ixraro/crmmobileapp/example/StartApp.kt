// Starts the app under Robolectric as Android and React Native would (MainApplication, MainActivity
// resumed, the modules built from the app's package) and does the JavaScript side's part: it lists
// the modules, calls startListening, and prints the CRMPhoneCallEvent events of one incoming call.
// Run it with the README's start command; the ordinary test run leaves it out.
package com.ixraro.crmmobileapp.example

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.ixraro.crmmobileapp.MainActivity
import com.ixraro.crmmobileapp.callassistant.CRMPhoneCallAssistantModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val react = (app as ReactApplication).reactNativeHost.currentReactContext!!
    println("Native modules: " + react.nativeModules.joinToString { it.getName() })

    // What DeviceEventEmitter.addListener("CRMPhoneCallEvent", ...) does on the JavaScript side.
    react.addDeviceEventListener { name, data ->
      val event = (data as ReadableMap).toHashMap()
      println("$name: type=${event["type"]} callType=${event["callType"]} phoneNumber=${event["phoneNumber"]} durationSeconds=${event["durationSeconds"]}")
    }
    react.getNativeModule(CRMPhoneCallAssistantModule::class.java)!!.startListening()

    for (state in listOf(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE)) {
      println("Phone state: $state")
      app.sendBroadcast(
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
          .putExtra(TelephonyManager.EXTRA_STATE, state)
          .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+1 555 010 2000")
      )
      shadowOf(Looper.getMainLooper()).idle()
    }
  }
}
