/*
 * Bridges Android telephony to React Native: it watches call state, turns it into
 * "CRMPhoneCallEvent" events for JS, and offers promise-based calls for dialing, sending SMS,
 * reading and deleting call-log rows, listing SIMs and requesting the dialer and call-screening
 * roles. Call tracking starts with startListening, which registers a broadcast receiver. Its
 * broadcasts feed handleStateTransition, which keeps the current call in the current* fields and
 * reports each step through emitCallEvent; CallSessionManager may suppress an event there. Those
 * fields are reset on every IDLE transition. Host lifecycle callbacks hand tracking between this
 * in-process receiver in the foreground and CRMCallMonitorService in the background. Launch
 * overlay data reaches JS through an activity intent or a static cache that
 * consumeLaunchOverlayPayload drains once.
 */
package com.ixraro.crmmobileapp.callassistant

import android.Manifest
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.provider.Settings
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixraro.crmmobileapp.BuildConfig
import com.ixraro.crmmobileapp.MainActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Registers itself as a lifecycle listener at construction, so onHostResume, onHostPause and
 * onHostDestroy drive the switch between receiver and monitor service for as long as the React
 * context lives.
 */
class CRMPhoneCallAssistantModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  companion object {
    private const val MODULE_NAME = "CRMPhoneCallAssistant"
    private const val EVENT_NAME = "CRMPhoneCallEvent"
    private const val STATE_PREFS = "crm_call_assistant_state"
    private const val APP_ACTIVE_KEY = "app_active"
    /**
     * Boolean extra that marks an activity intent as carrying overlay data;
     * extractLaunchOverlayPayload ignores intents without it, and consumeLaunchOverlayPayload
     * removes it so the same intent is not read twice.
     */
    internal const val EXTRA_OPEN_CALL_OVERLAY = "crmOpenCallOverlay"
    private const val EXTRA_TITLE = "crmOverlayTitle"
    private const val EXTRA_NAME = "crmOverlayName"
    private const val EXTRA_META = "crmOverlayMeta"
    private const val EXTRA_PHONE_LABEL = "crmOverlayPhoneLabel"
    private const val EXTRA_AVATAR_URL = "crmOverlayAvatarUrl"
    private const val EXTRA_SUBTITLE = "crmOverlaySubtitle"
    private const val EXTRA_NOTE = "crmOverlayNote"
    private const val EXTRA_BADGE_PRIMARY = "crmOverlayBadgePrimary"
    private const val EXTRA_BADGE_SECONDARY = "crmOverlayBadgeSecondary"
    private const val EXTRA_BADGE_TERTIARY = "crmOverlayBadgeTertiary"
    private const val EXTRA_ACTIVE_TAB = "crmOverlayActiveTab"
    private const val EXTRA_DIRECTION = "crmOverlayDirection"
    private const val EXTRA_CALL_TYPE = "crmOverlayCallType"
    private const val EXTRA_STARTED_AT = "crmOverlayStartedAt"
    private const val EXTRA_ENDED_AT = "crmOverlayEndedAt"
    private const val EXTRA_ENTITY_TYPE = "crmOverlayEntityType"
    private const val EXTRA_ENTITY_ID = "crmOverlayEntityId"
    private const val EXTRA_COMPANY = "crmOverlayCompany"
    private const val EXTRA_SOURCE = "crmOverlaySource"
    private const val EXTRA_STATUS = "crmOverlayStatus"
    private const val EXTRA_STATUS_TRAIL = "crmOverlayStatusTrail"
    private const val EXTRA_PRIORITY = "crmOverlayPriority"
    private const val EXTRA_ASSIGNED_NAME = "crmOverlayAssignedName"
    private const val TAG = "CRMPhoneCallAssistant"

    @Volatile
    private var pendingLaunchOverlayPayload: HashMap<String, Any?>? = null

    /**
     * Stores a shallow copy, so later changes to the caller's map do not alter the cached payload;
     * a second call replaces the first payload entirely.
     */
    fun cacheLaunchOverlayPayload(payload: HashMap<String, Any?>) {
      pendingLaunchOverlayPayload = HashMap(payload)
    }
  }

  private var receiver: BroadcastReceiver? = null
  /**
   * True only between a startListening that found READ_PHONE_STATE granted and the next
   * stopListening; the lifecycle callbacks and the delayed service start all check it before
   * acting.
   */
  private var isListening = false
  /**
   * Set by onHostResume and cleared by onHostPause and onHostDestroy; while true, the in-process
   * receiver does the tracking and the monitor service is kept stopped.
   */
  private var isHostActive = false
  /**
   * Last state handled by handleStateTransition, as a TelephonyManager.CALL_STATE_* value; it
   * starts at IDLE, so the first RINGING or OFFHOOK counts as a real transition.
   */
  internal var previousState = TelephonyManager.CALL_STATE_IDLE
  private var currentDirection: String = ""
  internal var currentPhoneNumber: String = ""
  internal var currentStartedAt: String = ""
  /**
   * Number dialed through placeCall, placeCallWithMode or the NEW_OUTGOING_CALL broadcast; an
   * OFFHOOK without a known number borrows it, and IDLE clears it.
   */
  private var pendingOutgoingNumber: String = ""
  /**
   * Created lazily on the first startListening and reused across stop/start cycles; only
   * onHostDestroy closes it and drops the reference.
   */
  private var callLogWatcher: CallLogWatcher? = null
  /**
   * Becomes true at OFFHOOK; at IDLE it separates a missed incoming call from an answered one and
   * decides whether a duration is computed.
   */
  private var currentCallAnswered = false
  /**
   * Pending delayed service start from scheduleBackgroundMonitorStart, kept so a resume, stop or
   * destroy can cancel it before it fires.
   */
  private var delayedMonitorStartRunnable: Runnable? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Delay between onHostPause and starting the monitor service, so a quick return to the app
   * within 1.4 s cancels the start and never runs the service.
   */
  private val backgroundMonitorStartDelayMs = 1400L

  init {
    reactContext.addLifecycleEventListener(this)
  }

  /**
   * Used only in debug logs. The number is first normalized and then reduced to its digits, and at
   * most the last four digits are shown: "+1 (555) 123-4567" becomes "***4567", "12" becomes
   * "***12", and a value without digits becomes "unknown".
   */
  private fun maskPhone(value: String?): String {
    val raw = normalizePhone(value)
    val digits = raw.filter { it.isDigit() }
    if (digits.isBlank()) {
      return "unknown"
    }
    if (digits.length <= 4) {
      return "***$digits"
    }
    return "***${digits.takeLast(4)}"
  }

  override fun getName(): String = MODULE_NAME

  private fun hasPhoneStatePermission(): Boolean {
    return ContextCompat.checkSelfPermission(
      reactContext,
      Manifest.permission.READ_PHONE_STATE
    ) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Any disable also cancels a pending delayed start, so a start that was scheduled cannot fire
   * after the stop. Start and stop use the same intent action; errors from the service calls are
   * swallowed, and the monitor service may then simply not be running.
   */
  private fun setCallMonitorServiceEnabled(enabled: Boolean) {
    if (!enabled) {
      delayedMonitorStartRunnable?.let { mainHandler.removeCallbacks(it) }
      delayedMonitorStartRunnable = null
    }
    try {
      val intent = Intent(reactContext, CRMCallMonitorService::class.java).apply {
        action = CRMCallMonitorService.ACTION_START
      }
      if (enabled) {
        ContextCompat.startForegroundService(reactContext, intent)
        debugCall("monitor_service enabled=true")
      } else {
        reactContext.stopService(intent)
        debugCall("monitor_service enabled=false")
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Replaces any earlier pending start instead of stacking a second one. The runnable checks its
   * conditions again when it fires, because the user may have resumed the app, stopped listening
   * or revoked the permission during the delay.
   */
  private fun scheduleBackgroundMonitorStart() {
    delayedMonitorStartRunnable?.let { mainHandler.removeCallbacks(it) }
    val runnable = Runnable {
      delayedMonitorStartRunnable = null
      if (isListening && !isHostActive && hasPhoneStatePermission()) {
        setCallMonitorServiceEnabled(true)
      }
    }
    delayedMonitorStartRunnable = runnable
    mainHandler.postDelayed(runnable, backgroundMonitorStartDelayMs)
    debugCall("monitor_service scheduled background start delayMs=$backgroundMonitorStartDelayMs")
  }

  /**
   * Without READ_PHONE_STATE this does nothing beyond clearing isListening, so JS gets no call
   * events until permission is granted and startListening is called again.
   */
  @ReactMethod
  fun startListening() {
    if (!hasPhoneStatePermission()) {
      isListening = false
      return
    }
    isListening = true
    registerReceiverIfNeeded()
    if (callLogWatcher == null) {
      callLogWatcher = CallLogWatcher(reactContext) { line ->
        debugCall(line)
      }
    }
    // In the foreground this passes false and stops any running service, since the receiver alone
    // tracks calls; in the background the service starts at once, with no delay.
    setCallMonitorServiceEnabled(!isHostActive)
  }

  @ReactMethod
  fun stopListening() {
    isListening = false
    unregisterReceiverIfNeeded()
    // The watcher is only stopped, not closed, so a later startListening reuses the same instance.
    callLogWatcher?.stop()
    setCallMonitorServiceEnabled(false)
  }

  @ReactMethod
  fun dismissOverlay() {
    CRMCallOverlayService.hide(reactContext)
  }

  /**
   * Returns without drawing while the app is in the foreground with an active React instance,
   * because the app's own UI covers that case, and also when the draw-over-apps permission is
   * missing.
   */
  @ReactMethod
  fun updateOverlay(details: ReadableMap) {
    if (isHostActive && reactContext.hasActiveReactInstance()) {
      return
    }
    if (!Settings.canDrawOverlays(reactContext)) {
      return
    }
    // Each string field is trimmed, and a missing field becomes empty; only title and name get
    // visible defaults, "Call" and "Unknown Caller", so the overlay never shows a blank heading.
    val title = details.getString("title")?.trim().orEmpty().ifBlank { "Call" }
    val name = details.getString("name")?.trim().orEmpty().ifBlank { "Unknown Caller" }
    val meta = details.getString("meta")?.trim().orEmpty()
    val avatarMeta = details.getString("avatarMeta")?.trim().orEmpty()
    val phoneLabel = details.getString("phoneLabel")?.trim().orEmpty()
    val avatarUrl = details.getString("avatarUrl")?.trim().orEmpty()
    val subtitle = details.getString("subtitle")?.trim().orEmpty()
    val note = details.getString("note")?.trim().orEmpty()
    val badgePrimary = details.getString("badgePrimary")?.trim().orEmpty()
    val badgeSecondary = details.getString("badgeSecondary")?.trim().orEmpty()
    val badgeTertiary = details.getString("badgeTertiary")?.trim().orEmpty()
    val activeTab = details.getString("activeTab")?.trim().orEmpty()
    val direction = details.getString("direction")?.trim().orEmpty()
    val callType = details.getString("callType")?.trim().orEmpty()
    val startedAt = details.getString("startedAt")?.trim().orEmpty()
    val endedAt = details.getString("endedAt")?.trim().orEmpty()
    val entityType = details.getString("entityType")?.trim().orEmpty()
    // entityId falls back to 0 when the key is absent or null, the same default
    // extractLaunchOverlayPayload uses for the intent extra.
    val entityId = if (details.hasKey("entityId") && !details.isNull("entityId")) {
      details.getInt("entityId")
    } else {
      0
    }
    val company = details.getString("company")?.trim().orEmpty()
    val source = details.getString("source")?.trim().orEmpty()
    val sourceColor = details.getString("sourceColor")?.trim().orEmpty()
    val status = details.getString("status")?.trim().orEmpty()
    val statusTrail = details.getString("statusTrail")?.trim().orEmpty()
    val statusColor = details.getString("statusColor")?.trim().orEmpty()
    val priority = details.getString("priority")?.trim().orEmpty()
    val priorityColor = details.getString("priorityColor")?.trim().orEmpty()
    val assignedName = details.getString("assignedName")?.trim().orEmpty()
    CRMCallOverlayService.show(
      context = reactContext,
      title = title,
      name = name,
      meta = meta,
      phoneLabel = phoneLabel,
      avatarUrl = avatarUrl,
      avatarMeta = avatarMeta,
      subtitle = subtitle,
      note = note,
      badgePrimary = badgePrimary,
      badgeSecondary = badgeSecondary,
      badgeTertiary = badgeTertiary,
      activeTab = activeTab,
      direction = direction,
      callType = callType,
      startedAt = startedAt,
      endedAt = endedAt,
      entityType = entityType,
      entityId = entityId,
      company = company,
      source = source,
      sourceColor = sourceColor,
      status = status,
      statusTrail = statusTrail,
      statusColor = statusColor,
      priority = priority,
      priorityColor = priorityColor,
      assignedName = assignedName
    )
  }

  /**
   * Resolves true once an activity has been started, whether a direct call or just the dialer, and
   * not when a call connects; resolves false for a number that is blank after normalization or
   * when every launch fails.
   */
  @ReactMethod
  fun placeCall(phoneNumber: String?, promise: Promise) {
    val normalized = normalizePhone(phoneNumber)
    if (normalized.isBlank()) {
      promise.resolve(false)
      return
    }
    // Stored before launching, so the OFFHOOK that follows can name the call even if the
    // NEW_OUTGOING_CALL broadcast never brings the number.
    pendingOutgoingNumber = normalized
    // State -1 is not a TelephonyManager state; it reports the outgoing intent to
    // TelecomEventRouter before the system reports any real state.
    TelecomEventRouter.onTelephonyState(
      state = -1,
      direction = "outgoing",
      phoneNumber = normalized,
      callType = "outgoing",
      timestampMs = System.currentTimeMillis()
    )
    val canCallDirect = ContextCompat.checkSelfPermission(
      reactContext,
      Manifest.permission.CALL_PHONE
    ) == PackageManager.PERMISSION_GRANTED
    // Prefer an external dialer package, never this app itself.
    val preferredDialerPackage = resolvePreferredPhoneAppPackage()

    try {
      // With CALL_PHONE granted the call starts directly; without it the dialer only opens with
      // the number filled in and the user must press call.
      val action = if (canCallDirect) Intent.ACTION_CALL else Intent.ACTION_DIAL
      val intent = Intent(action, Uri.parse("tel:$normalized")).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (preferredDialerPackage.isNotBlank()) {
          setPackage(preferredDialerPackage)
        }
      }
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (error: Exception) {
      // Only a failed direct call gets a second try, as ACTION_DIAL pinned to the same package; a
      // failed ACTION_DIAL is not retried, because that same launch has already failed.
      if (canCallDirect) {
        try {
          val fallback = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$normalized")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (preferredDialerPackage.isNotBlank()) {
              setPackage(preferredDialerPackage)
            }
          }
          reactContext.startActivity(fallback)
          promise.resolve(true)
          return
        } catch (_: Exception) {
          // Continue to final fallback below.
        }
      }
      promise.resolve(false)
    }
  }

  /**
   * Works like placeCall but can target a SIM. Mode is trimmed and lowercased, so " SIM2 " selects
   * slot 1; any other value, including null, falls back to slot 0 and adds no SIM extras at all.
   */
  @ReactMethod
  fun placeCallWithMode(phoneNumber: String?, mode: String?, promise: Promise) {
    val normalized = normalizePhone(phoneNumber)
    if (normalized.isBlank()) {
      promise.resolve(false)
      return
    }
    pendingOutgoingNumber = normalized
    TelecomEventRouter.onTelephonyState(
      state = -1,
      direction = "outgoing",
      phoneNumber = normalized,
      callType = "outgoing",
      timestampMs = System.currentTimeMillis()
    )

    val normalizedMode = mode?.trim()?.lowercase(Locale.US).orEmpty()
    val targetSimSlot = when (normalizedMode) {
      "sim2" -> 1
      "sim1" -> 0
      else -> 0
    }
    // Records whether the caller really asked for a SIM, since slot 0 is also the fallback value
    // and must not by itself trigger the extras.
    val hasTargetSimSelection = normalizedMode == "sim1" || normalizedMode == "sim2"
    val canCallDirect = ContextCompat.checkSelfPermission(
      reactContext,
      Manifest.permission.CALL_PHONE
    ) == PackageManager.PERMISSION_GRANTED
    val preferredDialerPackage = resolvePreferredPhoneAppPackage()

    // Local builder shared by the first attempt and the dial fallback, so both intents carry the
    // same target package and SIM extras.
    fun buildIntent(action: String): Intent {
      return Intent(action, Uri.parse("tel:$normalized")).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (preferredDialerPackage.isNotBlank()) {
          setPackage(preferredDialerPackage)
        }
        // The same slot index is written under many extra keys; the dialer that receives the
        // intent decides which of them, if any, it reads.
        if (hasTargetSimSelection) {
          putExtra("com.android.phone.force.slot", true)
          putExtra("Cdma_Supp", true)
          putExtra("com.android.phone.extra.slot", targetSimSlot)
          putExtra("slot", targetSimSlot)
          putExtra("simSlot", targetSimSlot)
          putExtra("simslot", targetSimSlot)
          putExtra("sim_slot", targetSimSlot)
          putExtra("sim_id", targetSimSlot)
          putExtra("slot_id", targetSimSlot)
          putExtra("slot_id_2", targetSimSlot)
          putExtra("android.telecom.extra.SIM_SLOT_INDEX", targetSimSlot)
          putExtra("phone_type", 1)
        }
      }
    }

    // Same fallback order as placeCall: ACTION_CALL or ACTION_DIAL first, then ACTION_DIAL when a
    // direct call failed, and false only when nothing could start.
    try {
      val action = if (canCallDirect) Intent.ACTION_CALL else Intent.ACTION_DIAL
      val intent = buildIntent(action)
      reactContext.startActivity(intent)
      promise.resolve(true)
      return
    } catch (_: Exception) {
      if (canCallDirect) {
        try {
          reactContext.startActivity(buildIntent(Intent.ACTION_DIAL))
          promise.resolve(true)
          return
        } catch (_: Exception) {
          // Fall through.
        }
      }
    }
    promise.resolve(false)
  }

  /**
   * Returns an empty string when no candidate is left or anything throws; callers then leave the
   * intent unpinned and the system picks the dialer.
   */
  private fun resolvePreferredPhoneAppPackage(): String {
    return try {
      // The number in this query only makes the tel: URI valid for matching; no call is made with
      // it.
      val query = Intent(Intent.ACTION_DIAL, Uri.parse("tel:123"))
      val resolved = reactContext.packageManager.queryIntentActivities(query, 0).orEmpty()
      if (resolved.isEmpty()) return ""

      // Drops blank names and this app's own package, and removes duplicates, since one package
      // can register several matching activities.
      val packages = resolved
        .mapNotNull { it?.activityInfo?.packageName?.trim() }
        .filter { it.isNotBlank() && it != reactContext.packageName }
        .distinct()

      val excludedPrefixes = listOf("com.truecaller", "com.whatsapp", "com.facebook")
      val preferredPrefixes = listOf(
        "com.google.android.dialer",
        "com.samsung.android.dialer",
        "com.android.dialer",
        "com.coloros.dialer",
        "com.oplus.dialer",
        "com.miui",
        "com.android.phone"
      )

      // Removes packages that start with any of the three excluded prefixes before preferences are
      // applied, so they can be chosen by no rule.
      val filtered = packages.filterNot { pkg ->
        excludedPrefixes.any { prefix -> pkg.startsWith(prefix) }
      }

      // Preference follows the list order, not the order of the query result: if packages matching
      // both the first and the third prefix are installed, the first prefix wins. Because matching
      // is by prefix, one entry can cover several packages.
      for (prefix in preferredPrefixes) {
        val match = filtered.firstOrNull { pkg -> pkg.startsWith(prefix) }
        if (!match.isNullOrBlank()) return match
      }
      filtered.firstOrNull().orEmpty()
    } catch (_: Exception) {
      ""
    }
  }

  /**
   * Needs SEND_SMS and a non-blank normalized number; otherwise it resolves false without sending.
   * A true result means the message was handed to SmsManager, not that it was delivered, since no
   * sent or delivery intents are passed.
   */
  @ReactMethod
  fun sendSmsDirect(phoneNumber: String?, message: String?, simMode: String?, promise: Promise) {
    val normalized = normalizePhone(phoneNumber)
    if (normalized.isBlank()) {
      promise.resolve(false)
      return
    }
    val body = message?.trim().orEmpty()
    val hasSmsPermission = ContextCompat.checkSelfPermission(
      reactContext,
      Manifest.permission.SEND_SMS
    ) == PackageManager.PERMISSION_GRANTED
    
    if (!hasSmsPermission) {
      promise.resolve(false)
      return
    }
    
    try {
      // Only "sim2" selects slot 1; "sim1", null and any other value use slot 0.
      val normalizedSimMode = simMode?.trim()?.lowercase(Locale.US).orEmpty()
      val targetSlotIndex = when (normalizedSimMode) {
        "sim2" -> 1
        else -> 0
      }
      // When no active subscription sits in the wanted slot, or the lookup fails, the message goes
      // through the default SmsManager instead of failing.
      val manager = resolveSmsManagerForSlot(targetSlotIndex) ?: SmsManager.getDefault()
      // A blank body is replaced by one space, so divideMessage gets non-empty text and at least
      // one part is sent. Long text is split into several parts and sent as one multipart message.
      val parts = manager.divideMessage(if (body.isBlank()) " " else body)
      manager.sendMultipartTextMessage(normalized, null, parts, null, null)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * Maps a physical slot index to that slot's subscription. It returns null on no match or on any
   * error, including a SecurityException when the needed permission is missing.
   */
  private fun resolveSmsManagerForSlot(slotIndex: Int): SmsManager? {
    return try {
      val manager =
        reactContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
      val subscriptionInfos = manager?.activeSubscriptionInfoList.orEmpty()
      val selected = subscriptionInfos.firstOrNull { it.simSlotIndex == slotIndex } ?: return null
      SmsManager.getSmsManagerForSubscriptionId(selected.subscriptionId)
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Compares the telecom default dialer package with this app's package; a missing TelecomManager
   * yields an empty string and therefore false.
   */
  @ReactMethod
  fun isDefaultDialerApp(promise: Promise) {
    try {
      val telecom = reactContext.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
      val defaultDialer = telecom?.defaultDialerPackage.orEmpty()
      promise.resolve(defaultDialer == reactContext.packageName)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * Tries in order: already the default, which resolves true; the dialer role prompt on Android Q
   * and newer; the change-default-dialer intent; and finally the settings screens. true means the
   * app already is the default or a screen was opened, not that the user agreed.
   */
  @ReactMethod
  fun requestSetAsDefaultDialer(promise: Promise) {
    try {
      val telecom = reactContext.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
      val defaultDialer = telecom?.defaultDialerPackage?.trim().orEmpty()
      if (defaultDialer == reactContext.packageName) {
        promise.resolve(true)
        return
      }
    } catch (_: Exception) {
    }

    var launched = false

    // Best experience for modern Android: role manager prompt.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // If the role is already held, this resolves true early; if the role is not available,
      // launched stays false and the older intent is tried.
      try {
        val roleManager = reactContext.getSystemService(Context.ROLE_SERVICE) as? RoleManager
        if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_DIALER)) {
          if (roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
            promise.resolve(true)
            return
          }
          val roleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
          reactContext.startActivity(roleIntent)
          launched = true
        }
      } catch (_: Exception) {
        // Silent fallback below.
      }
    }

    // Also reached on Q and newer when the role prompt could not start, so every version gets at
    // least this attempt.
    if (!launched) {
      // Native default-dialer picker.
      try {
        val intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).apply {
          putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, reactContext.packageName)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        reactContext.startActivity(intent)
        launched = true
      } catch (_: Exception) {
      }
    }

    // If nothing could be launched, try the settings screens instead.
    promise.resolve(if (launched) true else openDefaultDialerSettingsFallback())
  }

  @ReactMethod
  fun isCallScreeningRoleAvailable(promise: Promise) {
    promise.resolve(CallScreeningRoleHelper.isAvailable(reactContext))
  }

  @ReactMethod
  fun isCallScreeningRoleHeld(promise: Promise) {
    promise.resolve(CallScreeningRoleHelper.isHeld(reactContext))
  }

  /**
   * The promise is not resolved here on the success path: it is handed to
   * CallScreeningRoleCallback, which MainActivity calls with the activity result later.
   */
  @ReactMethod
  fun requestCallScreeningRole(promise: Promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      promise.resolve(false)
      return
    }
    try {
      if (!CallScreeningRoleHelper.isAvailable(reactContext)) {
        promise.resolve(false)
        return
      }
      if (CallScreeningRoleHelper.isHeld(reactContext)) {
        promise.resolve(true)
        return
      }
      // Only works while MainActivity is in the foreground, because that activity both starts the
      // request and receives its result.
      val currentActivity = currentActivity as? MainActivity
      if (currentActivity == null) {
        promise.resolve(false)
        return
      }
      // The listener must be set before the request starts, so a result that comes back quickly
      // still finds the callback waiting for it.
      currentActivity.setCallScreeningRoleResultListener(CallScreeningRoleCallback(promise))
      val intent = CallScreeningRoleHelper.createRequestIntent(reactContext)
      if (intent == null) {
        promise.resolve(false)
        return
      }
      currentActivity.startActivityForResult(
        intent,
        MainActivity.CALL_SCREENING_ROLE_REQUEST_CODE
      )
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * resolveActivity returning null means no app handles the intent; it returns false without
   * trying to start it, so the caller can move on to the next candidate.
   */
  private fun startIntentIfResolvable(intent: Intent): Boolean {
    return try {
      // The flag is needed because the start runs from the application context, not from an
      // activity.
      intent.resolveActivity(reactContext.packageManager) ?: return false
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactContext.startActivity(intent)
      true
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Builds a list of settings intents and opens the first one that resolves and starts, returning
   * false when none does.
   */
  private fun openDefaultDialerSettingsFallback(): Boolean {
    val pkg = reactContext.packageName
    val manufacturer = Build.MANUFACTURER?.trim()?.lowercase(Locale.US).orEmpty()
    val candidates = ArrayList<Intent>()

    // The generic screens come first, so the manufacturer screens added below are reached only if
    // all of these fail to resolve or to start.
    candidates.add(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
    candidates.add(
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", pkg, null)
      }
    )
    candidates.add(Intent(Settings.ACTION_SETTINGS))

    // Build.MANUFACTURER is trimmed and lowercased and matched by substring, so any spelling
    // variant that contains the name also matches.
    if (manufacturer.contains("samsung")) {
      candidates.add(
        Intent().setClassName(
          "com.samsung.android.settings",
          "com.samsung.android.settings.applications.DefaultAppsSettings"
        )
      )
    }
    if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco")) {
      candidates.add(
        Intent().setClassName(
          "com.android.settings",
          "com.android.settings.Settings\$ManageDefaultAppsActivity"
        )
      )
      candidates.add(
        Intent("miui.intent.action.APP_PERM_EDITOR").apply {
          putExtra("extra_pkgname", pkg)
        }
      )
    }
    if (manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus")) {
      candidates.add(
        Intent().setClassName(
          "com.android.settings",
          "com.android.settings.Settings\$ManageDefaultAppsActivity"
        )
      )
    }
    if (manufacturer.contains("vivo") || manufacturer.contains("iqoo")) {
      candidates.add(
        Intent().setClassName(
          "com.android.settings",
          "com.android.settings.Settings\$ManageDefaultAppsActivity"
        )
      )
    }

    // Stops at the first success, so in most cases only one screen opens.
    for (intent in candidates) {
      if (startIntentIfResolvable(intent)) return true
    }
    return false
  }

  /**
   * Delivers the overlay payload to JS at most once: the activity intent payload wins over the
   * cached one, the cache is always cleared, and the marker extra is removed, so a second call
   * resolves null unless new data arrives.
   */
  @ReactMethod
  fun consumeLaunchOverlayPayload(promise: Promise) {
    val activityIntentPayload = extractLaunchOverlayPayload(currentActivity?.intent)
    val basePayload = activityIntentPayload ?: pendingLaunchOverlayPayload
    pendingLaunchOverlayPayload = null
    // Removing only the marker is enough, because extractLaunchOverlayPayload returns null without
    // it, even though the other extras stay on the intent.
    currentActivity?.intent?.removeExtra(EXTRA_OPEN_CALL_OVERLAY)
    if (basePayload.isNullOrEmpty()) {
      promise.resolve(null)
      return
    }
    val payload = Arguments.createMap()
    // Each value is converted by its runtime type: 42 as an Int stays a number, a Float becomes a
    // Double, and a Long or any other object is sent as its toString() text.
    basePayload.forEach { (key, value) ->
      when (value) {
        null -> payload.putNull(key)
        is Boolean -> payload.putBoolean(key, value)
        is Int -> payload.putInt(key, value)
        is Double -> payload.putDouble(key, value)
        is Float -> payload.putDouble(key, value.toDouble())
        else -> payload.putString(key, value.toString())
      }
    }
    promise.resolve(payload)
  }

  /**
   * Resolves an array of SIM entries, with real subscriptions first and placeholders after them,
   * and never more than two placeholder slots; any failure resolves an empty array instead of
   * rejecting.
   */
  @ReactMethod
  fun getAvailableSimOptions(promise: Promise) {
    val result = Arguments.createArray()
    val seen = HashSet<Int>()
    var discovered = 0

    // The label prefers the carrier name, then the display name, then the network operator name:
    // slot 2 with only a display name "X" gives "SIM 2 • X", and with no names it gives "SIM 2".
    fun simDisplayName(index: Int, carrierName: String, displayName: String, networkOperatorName: String): String {
      val base = when {
        carrierName.isNotBlank() -> carrierName
        displayName.isNotBlank() -> displayName
        networkOperatorName.isNotBlank() -> networkOperatorName
        else -> ""
      }
      return if (base.isBlank()) {
        "SIM $index"
      } else {
        "SIM $index • $base"
      }
    }

    try {
      val hasPermission = ContextCompat.checkSelfPermission(
        reactContext,
        Manifest.permission.READ_PHONE_STATE
      ) == PackageManager.PERMISSION_GRANTED

      if (hasPermission) {
        val manager =
          reactContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
        val subscriptions = manager?.activeSubscriptionInfoList.orEmpty()
        // Skipped entirely without READ_PHONE_STATE, in which case only the placeholder entries
        // below can appear.
        for (subscription in subscriptions) {
          val slotIndex = subscription.simSlotIndex
          // A negative slot index means the subscription has no physical slot, so it is left out.
          if (slotIndex < 0) continue
          val simNo = slotIndex + 1
          val carrierName = subscription.carrierName?.toString()?.trim().orEmpty()
          val displayName = subscription.displayName?.toString()?.trim().orEmpty()
          val operatorName = try {
            val telephony = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val perSimTelephony = telephony?.createForSubscriptionId(subscription.subscriptionId)
            perSimTelephony?.networkOperatorName?.trim().orEmpty()
          } catch (_: Exception) {
            ""
          }
          val map = Arguments.createMap().apply {
            putString("mode", if (simNo == 2) "sim2" else "sim1")
            putString("label", simDisplayName(simNo, carrierName, displayName, operatorName))
            putInt("simNo", simNo)
            putInt("slotIndex", slotIndex)
            putInt("subscriptionId", subscription.subscriptionId)
            putString("carrierName", carrierName)
            putString("displayName", displayName)
            putString("networkOperatorName", operatorName)
          }
          result.pushMap(map)
          seen.add(simNo)
          discovered += 1
        }
      }

      // Three independent hints about how many SIM slots exist; each falls back to 0 when
      // unavailable, and activeModemCount is only asked on Android R and newer.
      val telephony = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
      val telephonyPhoneCount = try {
        telephony?.phoneCount ?: 0
      } catch (_: Exception) {
        0
      }
      val telephonyActiveModem = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try {
          telephony?.activeModemCount ?: 0
        } catch (_: Exception) {
          0
        }
      } else {
        0
      }
      val subscriptionMax = try {
        val subscriptionManager =
          reactContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
        subscriptionManager?.activeSubscriptionInfoCountMax ?: 0
      } catch (_: Exception) {
        0
      }
      // The largest hint is clamped to 1..2: a device reporting 0 still gets one slot, and one
      // reporting 3 gets two.
      val hintedCount = maxOf(telephonyPhoneCount, maxOf(telephonyActiveModem, subscriptionMax))
      val targetCount = hintedCount.coerceIn(1, 2)

      // Placeholders are added only when nothing was found, or when one SIM was found on a
      // two-slot device. Example: one subscription in slot 0 and phoneCount 2 gives discovered 1
      // and targetCount 2, so "SIM 2" is added with subscriptionId -1; two real SIMs add nothing.
      if (discovered <= 0 || (discovered == 1 && targetCount >= 2)) {
        for (index in 1..targetCount) {
          if (seen.contains(index)) continue
          val map = Arguments.createMap().apply {
            putString("mode", if (index == 2) "sim2" else "sim1")
            putString("label", "SIM $index")
            putInt("simNo", index)
            putInt("slotIndex", index - 1)
            putInt("subscriptionId", -1)
            putString("carrierName", "")
            putString("displayName", "")
            putString("networkOperatorName", "")
          }
          result.pushMap(map)
          seen.add(index)
        }
      }

      promise.resolve(result)
    } catch (_: Exception) {
      promise.resolve(Arguments.createArray())
    }
  }

  /**
   * Without READ_CALL_LOG, and on any query error, this resolves an empty array instead of
   * rejecting, so JS cannot tell "no calls" apart from "no access".
   */
  @ReactMethod
  fun getRecentCallLogs(limit: Int, maxAgeHours: Int, promise: Promise) {
    val hasPermission = ContextCompat.checkSelfPermission(
      reactContext,
      Manifest.permission.READ_CALL_LOG
    ) == PackageManager.PERMISSION_GRANTED
    if (!hasPermission) {
      promise.resolve(Arguments.createArray())
      return
    }
    // Limits are clamped rather than rejected: limit 0 becomes 1 and 1000 becomes 400; maxAgeHours
    // 0 becomes 1 and the cap is one year of hours.
    val safeLimit = limit.coerceIn(1, 400)
    val safeHours = maxAgeHours.coerceIn(1, 24 * 365)
    // Example: maxAgeHours 48 gives 48 × 3,600,000 = 172,800,000 ms before now as the lower bound
    // on DATE; the multiplication runs in Long, so it cannot overflow Int.
    val minTimestamp = System.currentTimeMillis() - (safeHours.toLong() * 60L * 60L * 1000L)
    val rows = Arguments.createArray()
    try {
      val projection = arrayOf(
        CallLog.Calls._ID,
        CallLog.Calls.NUMBER,
        CallLog.Calls.TYPE,
        CallLog.Calls.DATE,
        CallLog.Calls.DURATION,
        CallLog.Calls.PHONE_ACCOUNT_ID,
        CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME
      )
      reactContext.contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        projection,
        "${CallLog.Calls.DATE} >= ?",
        arrayOf(minTimestamp.toString()),
        "${CallLog.Calls.DATE} DESC"
      ).use { cursor ->
        if (cursor == null) {
          promise.resolve(rows)
          return
        }
        val idIndex = cursor.getColumnIndex(CallLog.Calls._ID)
        val numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER)
        val typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE)
        val dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE)
        val durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION)
        val accountIdIndex = cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID)
        val accountComponentIndex = cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME)
        var emitted = 0
        // Rows come newest first; the loop stops once safeLimit rows are emitted, and rows skipped
        // below do not count toward the limit.
        while (emitted < safeLimit && cursor.moveToNext()) {
          val timestampMs = if (dateIndex >= 0) cursor.getLong(dateIndex) else 0L
          // Rows without a positive DATE are skipped, since the row id fallback, the age filter
          // and all time fields depend on it.
          if (timestampMs <= 0L) continue
          val rawNumber = if (numberIndex >= 0) (cursor.getString(numberIndex) ?: "") else ""
          // Keeps the trimmed raw value when normalization leaves nothing, so a number without
          // digits is passed through as text instead of becoming empty.
          val phoneNumber = normalizePhone(rawNumber).ifBlank { rawNumber.trim() }
          val typeValue = if (typeIndex >= 0) cursor.getInt(typeIndex) else 0
          // Maps the call-log type to a (callType, direction) pair; rejected calls are reported as
          // missed, voicemail as incoming, and an unknown type as "call" with an empty direction.
          val callTypeAndDirection = when (typeValue) {
            CallLog.Calls.INCOMING_TYPE -> "incoming" to "incoming"
            CallLog.Calls.OUTGOING_TYPE -> "outgoing" to "outgoing"
            CallLog.Calls.MISSED_TYPE -> "missed" to "incoming"
            CallLog.Calls.REJECTED_TYPE -> "missed" to "incoming"
            CallLog.Calls.BLOCKED_TYPE -> "blocked" to "incoming"
            CallLog.Calls.VOICEMAIL_TYPE -> "incoming" to "incoming"
            else -> "call" to ""
          }
          val callType = callTypeAndDirection.first
          val inferredDirection = callTypeAndDirection.second
          val durationSeconds = (if (durationIndex >= 0) cursor.getLong(durationIndex) else 0L).coerceAtLeast(0L)
          // DATE is treated as the end time and the duration is subtracted from it: DATE 1,000,000
          // ms with 30 s gives a startedAt of 970,000 ms; with 0 s both times are equal.
          val startedAtTs = if (durationSeconds > 0L) {
            timestampMs - (durationSeconds * 1000L)
          } else {
            timestampMs
          }
          val accountId = if (accountIdIndex >= 0) (cursor.getString(accountIdIndex) ?: "") else ""
          val accountComponent = if (accountComponentIndex >= 0) (cursor.getString(accountComponentIndex) ?: "") else ""
          val simLabel = resolveSimLabelFromAccount(accountId, accountComponent)
          val row = Arguments.createMap().apply {
            // The id is normally the row _ID, which deleteCallLogsByIds takes back; the
            // timestamp-index form is used only when the _ID column is missing.
            putString("id", if (idIndex >= 0) (cursor.getString(idIndex) ?: "") else "$timestampMs-$emitted")
            putString("phoneNumber", phoneNumber)
            putString("callType", callType)
            putString("direction", inferredDirection)
            putString("simLabel", simLabel)
            putInt("durationSeconds", durationSeconds.toInt())
            putString("startedAt", isoFromMillis(startedAtTs))
            putString("endedAt", isoFromMillis(timestampMs))
            putString("createdAt", isoFromMillis(timestampMs))
            putDouble("timestamp", timestampMs.toDouble())
          }
          rows.pushMap(row)
          emitted += 1
        }
      }
      promise.resolve(rows)
    } catch (_: Exception) {
      promise.resolve(Arguments.createArray())
    }
  }

  /**
   * Resolves the number of rows deleted, 0 when no valid id was given or nothing matched, and -1
   * when WRITE_CALL_LOG is missing or the delete throws.
   */
  @ReactMethod
  fun deleteCallLogsByIds(callLogIds: ReadableArray, promise: Promise) {
    val hasWritePermission = ContextCompat.checkSelfPermission(
      reactContext,
      Manifest.permission.WRITE_CALL_LOG
    ) == PackageManager.PERMISSION_GRANTED
    if (!hasWritePermission) {
      promise.resolve(-1)
      return
    }

    try {
      val safeIds = mutableListOf<String>()
      val total = callLogIds.size()
      for (index in 0 until total) {
        // Only ids made entirely of digits survive: [" 7 ", "12", "a1", ""] keeps "7" and "12".
        // Non-digit values never reach the query.
        val raw = callLogIds.getString(index)?.trim().orEmpty()
        if (raw.isNotBlank() && raw.all { it.isDigit() }) {
          safeIds.add(raw)
        }
      }
      if (safeIds.isEmpty()) {
        promise.resolve(0)
        return
      }

      // One placeholder per id is joined with commas, and the ids themselves are bound as
      // selection arguments in the same order.
      val placeholders = safeIds.joinToString(",", transform = CallLogPlaceholder)
      val where = "${CallLog.Calls._ID} IN ($placeholders)"
      val deleted = reactContext.contentResolver.delete(
        CallLog.Calls.CONTENT_URI,
        where,
        safeIds.toTypedArray()
      )
      promise.resolve(if (deleted > 0) deleted else 0)
    } catch (_: SecurityException) {
      promise.resolve(-1)
    } catch (_: Exception) {
      promise.resolve(-1)
    }
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Event listeners are managed in JS. Required by NativeEventEmitter contract.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Required by NativeEventEmitter contract.
  }

  /**
   * The foreground state is also saved in shared preferences, so code outside this module, such as
   * the monitor service, can read it.
   */
  override fun onHostResume() {
    isHostActive = true
    try {
      reactContext.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(APP_ACTIVE_KEY, true)
        .apply()
    } catch (_: Exception) {
    }
    if (isListening) {
      if (hasPhoneStatePermission()) {
        registerReceiverIfNeeded()
      }
      // Stopping the service here also cancels a delayed start still pending from the last pause,
      // through setCallMonitorServiceEnabled(false).
      setCallMonitorServiceEnabled(false)
    }
  }

  /**
   * The receiver is left registered when the app goes to the background; only the monitor service
   * start is scheduled, and it comes after the delay.
   */
  override fun onHostPause() {
    isHostActive = false
    try {
      reactContext.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(APP_ACTIVE_KEY, false)
        .apply()
    } catch (_: Exception) {
    }
    if (isListening) {
      scheduleBackgroundMonitorStart()
    }
  }

  /**
   * Full teardown: the pending start, the receiver, the call-log watcher and the service are all
   * released, and the module stops getting lifecycle callbacks.
   */
  override fun onHostDestroy() {
    isHostActive = false
    delayedMonitorStartRunnable?.let { mainHandler.removeCallbacks(it) }
    delayedMonitorStartRunnable = null
    unregisterReceiverIfNeeded()
    callLogWatcher?.close()
    callLogWatcher = null
    setCallMonitorServiceEnabled(false)
    reactContext.removeLifecycleEventListener(this)
  }

  // Synchronized: startListening runs on the native-modules thread and the host callbacks on the UI
  // thread, and only one receiver may be registered.
  @Synchronized
  private fun registerReceiverIfNeeded() {
    if (receiver != null) {
      return
    }
    // Assigned before registering, so a registration failure below can reset it to null and a
    // later call tries again.
    receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
          // Only records the dialed number; call-state events come from the PHONE_STATE_CHANGED
          // branch, and OFFHOOK reads this value.
          Intent.ACTION_NEW_OUTGOING_CALL -> {
            pendingOutgoingNumber = normalizePhone(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER))
          }
          // A missing or unknown state extra maps to IDLE in toCallState, so it can end a call in
          // progress.
          TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
            val stateExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
            val incomingNumber = normalizePhone(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER))
            val nextState = toCallState(stateExtra)
            handleStateTransition(nextState, incomingNumber)
          }
        }
      }
    }

    // Both actions share one receiver, so the number broadcast and the state broadcasts update the
    // same fields.
    val filter = IntentFilter().apply {
      addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
      addAction(Intent.ACTION_NEW_OUTGOING_CALL)
    }

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On Android 13 and newer a runtime receiver must declare whether it is exported;
        // NOT_EXPORTED is chosen here.
        reactContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("DEPRECATION")
        reactContext.registerReceiver(receiver, filter)
      }
    } catch (_: Exception) {
      receiver = null
    }
  }

  @Synchronized
  private fun unregisterReceiverIfNeeded() {
    val currentReceiver = receiver ?: return
    try {
      reactContext.unregisterReceiver(currentReceiver)
    } catch (_: Exception) {
      // Receiver might already be unregistered; ignore.
    }
    receiver = null
  }

  /**
   * Any value other than the RINGING or OFFHOOK names, null included, counts as IDLE.
   */
  private fun toCallState(stateName: String?): Int {
    return when (stateName) {
      TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
      TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
      else -> TelephonyManager.CALL_STATE_IDLE
    }
  }

  /**
   * Turns the RINGING, OFFHOOK and IDLE broadcasts into JS events. A repeat of the current state
   * is dropped, because the same state can be broadcast more than once, except a ringing copy that
   * brings the number first: an app that may read the call log gets each broadcast twice, and only
   * one copy carries the number. previousState changes only at the end, so each branch below still
   * sees the state it came from.
   */
  private fun handleStateTransition(nextState: Int, incomingNumber: String) {
    // Example: a first RINGING broadcast arrives without a number, and then a second RINGING
    // brings "+15550100"; the second is processed even though the state did not change, and it
    // fills in the number.
    val numberArrived = nextState == TelephonyManager.CALL_STATE_RINGING &&
      currentPhoneNumber.isBlank() && incomingNumber.isNotBlank()
    if (nextState == previousState && !numberArrived) {
      return
    }

    when (nextState) {
      TelephonyManager.CALL_STATE_RINGING -> {
        currentDirection = "incoming"
        currentPhoneNumber = incomingNumber
        currentStartedAt = isoNow()
        currentCallAnswered = false
        // Reported to TelecomEventRouter before the JS event, on every RINGING that gets this far,
        // including the repeat that only adds the number.
        TelecomEventRouter.onTelephonyState(
          state = nextState,
          direction = currentDirection,
          phoneNumber = currentPhoneNumber,
          callType = "incoming",
          timestampMs = System.currentTimeMillis()
        )
        emitCallEvent(
          type = "incoming",
          direction = currentDirection,
          phoneNumber = currentPhoneNumber,
          startedAt = currentStartedAt,
          endedAt = "",
          numberSource = "telephony_incoming",
          nativeStateFrom = previousState,
          nativeStateTo = nextState
        )
      }

      TelephonyManager.CALL_STATE_OFFHOOK -> {
        currentCallAnswered = true
        // Coming from RINGING means an incoming call was answered; the start time is reset to the
        // moment of answering, so the duration counts talk time and not ringing.
        if (previousState == TelephonyManager.CALL_STATE_RINGING) {
          currentDirection = "incoming"
          currentStartedAt = isoNow()
        } else {
          currentDirection = "outgoing"
          // Any OFFHOOK that does not come from RINGING is treated as outgoing; the number comes
          // from placeCall or the broadcast, if one was recorded.
          if (currentPhoneNumber.isBlank()) {
            currentPhoneNumber = pendingOutgoingNumber
          }
          if (currentStartedAt.isBlank()) {
            currentStartedAt = isoNow()
          }
          val nowMs = System.currentTimeMillis()
          // The session returned here supplies the id for the call-log window below; a null
          // session or a blank id means no window is opened.
          val outgoingSession = TelecomEventRouter.onTelephonyState(
            state = nextState,
            direction = currentDirection,
            phoneNumber = currentPhoneNumber,
            callType = "outgoing",
            timestampMs = nowMs
          )
          if (currentPhoneNumber.isBlank()) {
            val sessionId = outgoingSession?.sessionId.orEmpty()
            if (sessionId.isNotBlank()) {
              // For 5 s from going off-hook, the watcher looks for the number in the call log. The
              // callback reads the module fields when it runs, so by then previousState already
              // holds the OFFHOOK value set at the end of this method.
              callLogWatcher?.startWindow(
                sessionId = sessionId,
                direction = "outgoing",
                startTimeMs = nowMs,
                durationMs = 5_000L,
                onNumberResolved = { resolvedNumber ->
                  TelecomEventRouter.onNumberResolved(sessionId, resolvedNumber)
                  val stillSameSession = CallSessionManager.isSessionActive(sessionId) &&
                    currentPhoneNumber.isBlank()
                  if (!stillSameSession) {
                    // The number came too late: the session has ended or another source already
                    // set the number, so no event is emitted, though TelecomEventRouter was still
                    // told.
                    debugCall("callsession ignored stale resolved session=$sessionId")
                    return@startWindow
                  }
                  if (resolvedNumber.isNotBlank()) {
                    currentPhoneNumber = resolvedNumber
                    emitCallEvent(
                      type = "call-started",
                      direction = currentDirection,
                      phoneNumber = currentPhoneNumber,
                      startedAt = currentStartedAt,
                      endedAt = "",
                      numberSource = "calllog_resolved_session_window",
                      nativeStateFrom = previousState,
                      nativeStateTo = nextState
                    )
                  }
                }
              )
            }
          }
          // Outgoing calls get an "outgoing" event and then the shared "call-started" event below,
          // while answered incoming calls get only "call-started".
          emitCallEvent(
            type = "outgoing",
            direction = currentDirection,
            phoneNumber = currentPhoneNumber,
            startedAt = currentStartedAt,
            endedAt = "",
            numberSource = if (currentPhoneNumber.isNotBlank()) "new_outgoing_broadcast" else "unknown_live",
            nativeStateFrom = previousState,
            nativeStateTo = nextState
          )
        }
        // Direction and start time get fallbacks, so JS never receives blank values here even if
        // state was lost.
        emitCallEvent(
          type = "call-started",
          direction = currentDirection.ifBlank { "unknown" },
          phoneNumber = currentPhoneNumber,
          startedAt = currentStartedAt.ifBlank { isoNow() },
          endedAt = "",
          numberSource = when {
            currentDirection == "incoming" -> "telephony_incoming"
            currentPhoneNumber.isNotBlank() -> "new_outgoing_broadcast"
            else -> "unknown_live"
          },
          nativeStateFrom = previousState,
          nativeStateTo = nextState
        )
      }

      TelephonyManager.CALL_STATE_IDLE -> {
        if (previousState != TelephonyManager.CALL_STATE_IDLE) {
          callLogWatcher?.stop()
          val endedAt = isoNow()
          // The ISO string is parsed back to milliseconds, so the end used for duration and
          // call-log matching matches the emitted endedAt; if parsing fails, the current clock is
          // used.
          val endedAtTs = parseIsoTime(endedAt).takeIf { it > 0L } ?: System.currentTimeMillis()
          // Reads the call log within 45 s of the end, preferring rows in the current direction,
          // to fill in a missing number, direction or SIM label.
          val latestSnapshot = latestCallSnapshot(
            aroundTimestamp = endedAtTs,
            maxAgeMs = 45_000L,
            directionHint = currentDirection
          )
          val resolvedDirection = currentDirection.ifBlank { latestSnapshot.direction }
          val resolvedByRuntime = currentPhoneNumber.isNotBlank()
          val resolvedFromLatest = !resolvedByRuntime && latestSnapshot.number.isNotBlank()
          val resolvedPhone = currentPhoneNumber.ifBlank { latestSnapshot.number }
          // Example: RINGING → IDLE with no OFFHOOK leaves currentCallAnswered false, so the call
          // is "missed"; RINGING → OFFHOOK → IDLE gives "incoming"; everything else, including an
          // unknown direction, is reported as "outgoing".
          val type = when {
            resolvedDirection == "incoming" && !currentCallAnswered -> "missed"
            resolvedDirection == "incoming" -> "incoming"
            else -> "outgoing"
          }
          val simLabel = latestSnapshot.simLabel
          // Duration is counted only for answered calls: a start of 12:00:00.000 and an end of
          // 12:01:30.500 differ by 90,500 ms, which gives 90 s. Integer division drops the
          // remainder.
          val startedTsForDuration = if (currentCallAnswered && currentStartedAt.isNotBlank()) {
            parseIsoTime(currentStartedAt)
          } else {
            0L
          }
          val durationSeconds = if (startedTsForDuration > 0L && endedAtTs > startedTsForDuration) {
            ((endedAtTs - startedTsForDuration) / 1000L).toInt()
          } else {
            0
          }
          // Used only in the debug log; -1 means no call-log row was matched.
          val calllogDeltaMs = if (latestSnapshot.timestampMs > 0L) {
            abs(endedAtTs - latestSnapshot.timestampMs)
          } else {
            -1L
          }
          // calllog_fallback is reported only when the live number was blank and the snapshot
          // supplied one.
          val numberSource = when {
            resolvedFromLatest -> "calllog_fallback"
            resolvedDirection == "incoming" -> "telephony_incoming"
            else -> "new_outgoing_broadcast"
          }
          debugCall(
            "call-ended resolve source=$numberSource " +
              "direction=${resolvedDirection.ifBlank { "unknown" }} " +
              "resolved=${maskPhone(resolvedPhone)} " +
              "current=${maskPhone(currentPhoneNumber)} " +
              "snapshot=${maskPhone(latestSnapshot.number)} " +
              "snapshotTs=${latestSnapshot.timestampMs} diffMs=$calllogDeltaMs " +
              "startedAt=$currentStartedAt endedAt=$endedAt answered=$currentCallAnswered"
          )
          emitCallEvent(
            type = "call-ended",
            direction = resolvedDirection.ifBlank { "unknown" },
            phoneNumber = resolvedPhone,
            startedAt = currentStartedAt,
            endedAt = endedAt,
            callType = type,
            durationSeconds = durationSeconds,
            simLabel = simLabel,
            numberSource = numberSource,
            nativeStateFrom = previousState,
            nativeStateTo = nextState
          )
        }
        // Runs on every IDLE transition that reaches this branch, before the per-call fields are
        // cleared for the next call.
        TelecomEventRouter.onCallEnded(System.currentTimeMillis())
        currentDirection = ""
        currentPhoneNumber = ""
        currentStartedAt = ""
        pendingOutgoingNumber = ""
        currentCallAnswered = false
      }
    }

    // Updated last, so every branch above and the stale check in the resolver callback compare
    // against the state before this transition.
    previousState = nextState
  }

  /**
   * Every JS call event passes through here; defaults let the RINGING and OFFHOOK callers leave
   * out callType, duration and SIM label, and -1 marks native states that were not given.
   */
  internal fun emitCallEvent(
    type: String,
    direction: String,
    phoneNumber: String,
    startedAt: String,
    endedAt: String,
    callType: String = "",
    durationSeconds: Int = 0,
    simLabel: String = "",
    numberSource: String = "",
    nativeStateFrom: Int = -1,
    nativeStateTo: Int = -1
  ) {
    // CallSessionManager decides on type, direction, number and time whether the event goes out; a
    // false result only adds a debug line and no event is sent.
    val shouldEmit = CallSessionManager.shouldEmitEvent(
      type,
      direction,
      phoneNumber,
      System.currentTimeMillis()
    )
    if (!shouldEmit) {
      debugCall("emit_suppressed type=$type direction=$direction phone=${maskPhone(phoneNumber)}")
      return
    }
    // Without a running React instance the event is dropped, not queued, so events from the time
    // JS was not running are lost.
    if (!reactContext.hasActiveReactInstance()) {
      return
    }
    val nativeEmittedAtMs = System.currentTimeMillis()

    val payload = Arguments.createMap().apply {
      putString("type", type)
      putString("direction", direction)
      putString("phoneNumber", phoneNumber)
      putString("startedAt", startedAt)
      putString("endedAt", endedAt)
      putString("callType", callType)
      putInt("durationSeconds", durationSeconds)
      putString("simLabel", simLabel)
      // The SIM label is sent under two keys, simLabel and sim_slot, with the same value.
      putString("sim_slot", simLabel)
      putString("timestamp", isoNow())
      putDouble("nativeEmittedAtMs", nativeEmittedAtMs.toDouble())
      putString("numberSource", numberSource)
      putInt("nativeStateFrom", nativeStateFrom)
      putInt("nativeStateTo", nativeStateTo)
    }

    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_NAME, payload)
  }

  /**
   * Returns null unless the marker extra is true; otherwise it returns all keys, with missing
   * strings as "" and a missing entityId as 0, so JS always sees the full set of fields.
   */
  private fun extractLaunchOverlayPayload(intent: Intent?): HashMap<String, Any?>? {
    if (intent == null || !intent.getBooleanExtra(EXTRA_OPEN_CALL_OVERLAY, false)) {
      return null
    }
    return hashMapOf(
      "title" to (intent.getStringExtra(EXTRA_TITLE) ?: ""),
      "name" to (intent.getStringExtra(EXTRA_NAME) ?: ""),
      "meta" to (intent.getStringExtra(EXTRA_META) ?: ""),
      "phoneLabel" to (intent.getStringExtra(EXTRA_PHONE_LABEL) ?: ""),
      "avatarUrl" to (intent.getStringExtra(EXTRA_AVATAR_URL) ?: ""),
      "subtitle" to (intent.getStringExtra(EXTRA_SUBTITLE) ?: ""),
      "note" to (intent.getStringExtra(EXTRA_NOTE) ?: ""),
      "badgePrimary" to (intent.getStringExtra(EXTRA_BADGE_PRIMARY) ?: ""),
      "badgeSecondary" to (intent.getStringExtra(EXTRA_BADGE_SECONDARY) ?: ""),
      "badgeTertiary" to (intent.getStringExtra(EXTRA_BADGE_TERTIARY) ?: ""),
      "activeTab" to (intent.getStringExtra(EXTRA_ACTIVE_TAB) ?: ""),
      "direction" to (intent.getStringExtra(EXTRA_DIRECTION) ?: ""),
      "callType" to (intent.getStringExtra(EXTRA_CALL_TYPE) ?: ""),
      "startedAt" to (intent.getStringExtra(EXTRA_STARTED_AT) ?: ""),
      "endedAt" to (intent.getStringExtra(EXTRA_ENDED_AT) ?: ""),
      "entityType" to (intent.getStringExtra(EXTRA_ENTITY_TYPE) ?: ""),
      "entityId" to intent.getIntExtra(EXTRA_ENTITY_ID, 0),
      "company" to (intent.getStringExtra(EXTRA_COMPANY) ?: ""),
      "source" to (intent.getStringExtra(EXTRA_SOURCE) ?: ""),
      "sourceColor" to (intent.getStringExtra("crmOverlaySourceColor") ?: ""),
      "status" to (intent.getStringExtra(EXTRA_STATUS) ?: ""),
      "statusTrail" to (intent.getStringExtra(EXTRA_STATUS_TRAIL) ?: ""),
      "statusColor" to (intent.getStringExtra("crmOverlayStatusColor") ?: ""),
      "priority" to (intent.getStringExtra(EXTRA_PRIORITY) ?: ""),
      "priorityColor" to (intent.getStringExtra("crmOverlayPriorityColor") ?: ""),
      "assignedName" to (intent.getStringExtra(EXTRA_ASSIGNED_NAME) ?: ""),
      "openTarget" to (intent.getStringExtra("crmOverlayOpenTarget") ?: ""),
      "focusSection" to (intent.getStringExtra("crmOverlayFocusSection") ?: ""),
      "createMode" to (intent.getStringExtra("crmOverlayCreateMode") ?: ""),
      "initialPhone" to (intent.getStringExtra("crmOverlayInitialPhone") ?: "")
    )
  }

  /**
   * Keeps only digits, plus a '+' in the first position of the trimmed text: " +1 (555) 010-0 "
   * becomes "+15550100", and "00+44" becomes "0044" because that '+' is not first. Null or blank
   * input returns "".
   */
  private fun normalizePhone(value: String?): String {
    val raw = value?.trim().orEmpty()
    if (raw.isBlank()) {
      return ""
    }

    val out = StringBuilder()
    raw.forEachIndexed { index, char ->
      if (char.isDigit()) {
        out.append(char)
      } else if (char == '+' && index == 0) {
        out.append(char)
      }
    }
    return out.toString()
  }

  /**
   * A new formatter is built on every call, so no SimpleDateFormat instance is shared between the
   * threads that call this; the output is UTC with milliseconds.
   */
  private fun isoNow(): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(Date())
  }

  private fun isoFromMillis(value: Long): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(Date(value))
  }

  /**
   * Accepts only the exact pattern that isoNow writes; null, blank or malformed text returns 0,
   * which callers treat as "unknown".
   */
  private fun parseIsoTime(value: String?): Long {
    return try {
      val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
      formatter.timeZone = TimeZone.getTimeZone("UTC")
      formatter.parse(value?.trim().orEmpty())?.time ?: 0L
    } catch (_: Exception) {
      0L
    }
  }

  /**
   * The all-default instance means no match: an empty number, no direction and a timestamp of 0.
   */
  private data class CallLogSnapshot(
    val number: String = "",
    val direction: String = "",
    val simLabel: String = "",
    val timestampMs: Long = 0L
  )

  /**
   * Returns the call-log row closest in time to aroundTimestamp within maxAgeMs, using direction
   * as a tiebreaker penalty; without READ_CALL_LOG, and on any error, it returns an empty
   * snapshot.
   */
  private fun latestCallSnapshot(
    aroundTimestamp: Long = System.currentTimeMillis(),
    maxAgeMs: Long = 120_000L,
    directionHint: String = ""
  ): CallLogSnapshot {
    val hasPermission = ContextCompat.checkSelfPermission(
      reactContext,
      Manifest.permission.READ_CALL_LOG
    ) == PackageManager.PERMISSION_GRANTED
    if (!hasPermission) {
      return CallLogSnapshot()
    }
    val targetTimestamp = if (aroundTimestamp > 0L) aroundTimestamp else System.currentTimeMillis()
    try {
      val hintedDirection = directionHint.trim().lowercase(Locale.US)
      val projection = arrayOf(
        CallLog.Calls.NUMBER,
        CallLog.Calls.DATE,
        CallLog.Calls.TYPE,
        CallLog.Calls.PHONE_ACCOUNT_ID,
        CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME
      )
      // The query only bounds rows from below; rows newer than the target are kept too and are
      // filtered by absolute distance in the loop.
      val minTimestamp = (targetTimestamp - maxAgeMs).coerceAtLeast(0L)
      reactContext.contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        projection,
        "${CallLog.Calls.DATE} >= ?",
        arrayOf(minTimestamp.toString()),
        "${CallLog.Calls.DATE} DESC"
      )?.use { cursor ->
        val numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER)
        val dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE)
        val typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE)
        val accountIndex = cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID)
        val accountComponentIndex = cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME)

        var best: CallLogSnapshot? = null
        var bestDistance = Long.MAX_VALUE
        while (cursor.moveToNext()) {
          val timestamp = if (dateIndex >= 0) cursor.getLong(dateIndex) else 0L
          if (timestamp <= 0L) continue
          val distance = abs(targetTimestamp - timestamp)
          if (distance > maxAgeMs) continue

          val typeValue = if (typeIndex >= 0) cursor.getInt(typeIndex) else -1
          val candidateDirection = when (typeValue) {
            CallLog.Calls.INCOMING_TYPE,
            CallLog.Calls.MISSED_TYPE,
            CallLog.Calls.REJECTED_TYPE,
            CallLog.Calls.BLOCKED_TYPE,
            CallLog.Calls.VOICEMAIL_TYPE -> "incoming"
            CallLog.Calls.OUTGOING_TYPE -> "outgoing"
            else -> ""
          }

          // A row with a known direction that contradicts the hint is skipped outright, so it can
          // never be chosen.
          if (hintedDirection.isNotBlank() &&
            candidateDirection.isNotBlank() &&
            hintedDirection != candidateDirection
          ) {
            continue
          }

          val rawNumber = if (numberIndex >= 0) cursor.getString(numberIndex) else ""
          val number = normalizePhone(rawNumber)
          if (number.isBlank()) continue

          val accountId = if (accountIndex >= 0) cursor.getString(accountIndex).orEmpty() else ""
          val accountComponentName = if (accountComponentIndex >= 0) {
            cursor.getString(accountComponentIndex).orEmpty()
          } else {
            ""
          }
          val simLabel = resolveSimLabelFromAccount(accountId, accountComponentName)
          // The penalty therefore hits only rows of unknown direction when a hint is given.
          // Example: with hint "outgoing", an unknown-type row 2 s away scores 12,000, which loses
          // to an outgoing row 8 s away scoring 8,000.
          val directionPenalty = if (
            hintedDirection.isNotBlank() &&
            candidateDirection != hintedDirection
          ) {
            10_000L
          } else {
            0L
          }

          val score = distance + directionPenalty
          // A strict less-than keeps the earlier row on a tie; since rows come newest first, ties
          // go to the newer row.
          if (best == null || score < bestDistance) {
            bestDistance = score
            best = CallLogSnapshot(
              number = number,
              direction = candidateDirection,
              simLabel = simLabel,
              timestampMs = timestamp
            )
          }
        }
        val matched = best ?: CallLogSnapshot()
        if (matched.number.isBlank()) {
          debugCall(
            "calllog snapshot miss targetMs=$targetTimestamp hint=$hintedDirection windowMs=$maxAgeMs"
          )
        } else {
          val diffMs = abs(targetTimestamp - matched.timestampMs)
          debugCall(
            "calllog snapshot hit number=${maskPhone(matched.number)} dir=${matched.direction.ifBlank { "unknown" }} " +
              "ts=${matched.timestampMs} diffMs=$diffMs hint=$hintedDirection"
          )
        }
        return matched
      }
    } catch (_: Exception) {
    }
    return CallLogSnapshot()
  }

  /**
   * Text markers are checked before numeric ids, and SIM 2 before SIM 1, so an id containing both
   * "sim1" and "slot2" is labelled SIM 2.
   */
  private fun resolveSimLabelFromAccount(accountId: String?, accountComponentName: String?): String {
    val normalizedId = accountId?.trim().orEmpty()
    val normalizedComponent = accountComponentName?.trim().orEmpty()
    val combined = "$normalizedId $normalizedComponent".lowercase(Locale.US)
    if (combined.contains("sim2") || combined.contains("slot2") || combined.contains("sim 2") || combined.contains("slot 2")) {
      return "SIM 2"
    }
    if (combined.contains("sim1") || combined.contains("slot1") || combined.contains("sim 1") || combined.contains("slot 1")) {
      return "SIM 1"
    }

    // Strips everything but digits and '-' and parses the rest as Int: "sub12" gives 12, while a
    // 20-digit id overflows Int and gives null, so it skips the lookup and returns "".
    val knownSubscriptionId = normalizedId
      .replace(Regex("[^0-9-]"), "")
      .takeIf { it.isNotBlank() }
      ?.toIntOrNull()
    // With READ_PHONE_STATE, the id is looked up among active subscriptions and that
    // subscription's slot is used; only when that fails do the small-number rules below apply.
    if (knownSubscriptionId != null) {
      if (ContextCompat.checkSelfPermission(
          reactContext,
          Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
      ) {
        try {
          val manager =
            reactContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
          val subscriptionInfos = manager?.activeSubscriptionInfoList.orEmpty()
          val selected = subscriptionInfos.firstOrNull { it.subscriptionId == knownSubscriptionId }
          val slotIndex = selected?.simSlotIndex ?: -1
          if (slotIndex >= 0) {
            return "SIM ${slotIndex + 1}"
          }
        } catch (_: Exception) {
          // ignore and fallback to numeric hint
        }
      }

      // Treat small ids as slot hints.
      if (knownSubscriptionId == 1 || knownSubscriptionId == 0) return "SIM 1"
      if (knownSubscriptionId == 2) return "SIM 2"
    }

    return ""
  }

  /**
   * Logs only in debug builds, and the callers mask phone numbers with maskPhone before logging.
   */
  private fun debugCall(message: String) {
    if (BuildConfig.DEBUG) {
      Log.d(TAG, message)
    }
  }
}
