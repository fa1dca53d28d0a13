/*
 * Boots the app under Robolectric for the tests and records what the JavaScript side would
 * receive. The constructor clears CallSessionManager and registers the stub providers for the call
 * log, contacts and blocked numbers before MainActivity starts, so they are in place when the
 * React host is built. Each device event is stored in events as a name and a plain map. Helpers
 * broadcast phone states, add call-log rows, run started services the way Android would, and walk
 * overlay windows for their texts.
 */
package com.ixraro.crmmobileapp

import android.app.Application
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.BlockedNumberContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.ixraro.crmmobileapp.callassistant.CallSessionManager
import devicestubs.BlockedNumberProvider
import devicestubs.CallLogProvider
import devicestubs.ContactsProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * Starts the app as Android and React Native do (MainApplication, MainActivity resumed, the modules
 * from the app's package), with the phone's providers, and listens where the JavaScript side listens.
 */
class AppHost {
  val app: Application = RuntimeEnvironment.getApplication()
  val activity: ActivityController<MainActivity>
  val react: ReactApplicationContext
  /**
   * In arrival order; each ReadableMap is copied to a HashMap as it arrives.
   */
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  /**
   * One controller per service class name, so repeated starts reach the same instance.
   */
  private val services = HashMap<String, ServiceController<out Service>>()

  init {
    // CallSessionManager is called on its type rather than an instance, so its sessions outlive a
    // test unless cleared here.
    CallSessionManager.clear()
    Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    Robolectric.setupContentProvider(BlockedNumberProvider::class.java, BlockedNumberContract.AUTHORITY)
    activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    react = (app as ReactApplication).reactNativeHost.currentReactContext!!
    react.addDeviceEventListener { name, data -> events += name to (data as ReadableMap).toHashMap() }
  }

  fun <T : NativeModule> module(moduleClass: Class<T>): T = react.getNativeModule(moduleClass)!!

  fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

  /**
   * With 0 it runs only what is due now; idle(1400) moves the main looper's clock 1.4 s on and
   * runs delayed tasks that come due on the way.
   */
  fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  fun phoneState(state: String, number: String? = null) {
    // The action and extra names are the literal values of TelephonyManager's phone-state
    // constants; idle() then lets the receivers run.
    app.sendBroadcast(Intent("android.intent.action.PHONE_STATE").putExtra("state", state).putExtra("incoming_number", number))
    idle()
  }

  /**
   * The !! fails the test at once if the stub provider refuses the row.
   */
  fun callLog(number: String, type: Int, date: Long, duration: Long = 0, accountId: String = "") =
    app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
      put(CallLog.Calls.NUMBER, number)
      put(CallLog.Calls.TYPE, type)
      put(CallLog.Calls.DATE, date)
      put(CallLog.Calls.DURATION, duration)
      put(CallLog.Calls.PHONE_ACCOUNT_ID, accountId)
    })!!

  /** Runs the services the app stopped and started since the last run, as Android would: one instance each. */
  fun runServices(): List<Service> {
    val shadow = shadowOf(app)
    // Stops are handled before starts, so a stop and a later start of one class leave a fresh
    // instance.
    generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
    generateSequence { shadow.nextStartedService }.forEach { intent ->
      @Suppress("UNCHECKED_CAST")
      val serviceClass = Class.forName(intent.component!!.className) as Class<Service>
      // A second start of a running class gets only onStartCommand, with no second create.
      val controller = services.getOrPut(serviceClass.name) { Robolectric.buildService(serviceClass, intent).create() }
      controller.withIntent(intent).startCommand(0, 1)
    }
    // Services that called stopSelf, such as the overlay after Close, are destroyed here, so their
    // onDestroy runs.
    services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { services.remove(it.get().javaClass.name)?.destroy() }
    return services.values.map { it.get() }
  }

  /**
   * Only application-overlay windows count, which leaves the activity's own window out.
   */
  fun overlayWindows(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
      .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

  /**
   * Depth-first, children in order; a Button is a TextView, so button labels are included.
   */
  fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  fun find(view: View, text: String): TextView? = when {
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
  }
}

/** What the JavaScript side's promise receives. */
class TestPromise : Promise {
  /**
   * True once any resolve or reject ran; reject keeps only the code.
   */
  var settled = false
  var value: Any? = null
  var rejectCode: String? = null

  override fun resolve(value: Any?) { (value as? JavaOnlyMap)?.consume(); settled = true; this.value = value }
  override fun reject(code: String, message: String?) { settled = true; rejectCode = code }
  override fun reject(code: String, throwable: Throwable?) { settled = true; rejectCode = code }
  override fun reject(code: String, message: String?, throwable: Throwable?) { settled = true; rejectCode = code }
}

/**
 * Fails on null or anything that is not a ReadableMap.
 */
fun Any?.asMap(): Map<String, Any?> = (this as ReadableMap).toHashMap()
