/*
 * Runs as a sticky foreground service that watches the phone's call state and drives the native
 * call overlay with the number and contact name of the call in progress. Call-state changes arrive
 * through a TelephonyCallback on Android 12 and later, or a PhoneStateListener before that. Both
 * feed handleStateTransition, which keeps the call's direction, number, start time and answered
 * flag in fields that the outgoing-call receiver and the delayed retry tasks also read and write.
 * A missing number is filled in turn from the dialed-number broadcast, the current call session or
 * the call log, and one delayed Runnable per direction retries after a short wait. Contact names
 * are looked up on a worker thread, cached, and pushed into the overlay already shown. Overlays
 * are not shown while the app itself is in front, and blocked numbers get none.
 */
package com.ixraro.crmmobileapp.callassistant

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

class CRMCallMonitorService : Service() {
  private var phoneStateListener: PhoneStateListener? = null
  private var telephonyManager: TelephonyManager? = null
  /**
   * Last call state seen. It is used to drop repeated states and to tell an answered incoming call
   * (RINGING then OFFHOOK) from an outgoing one (IDLE then OFFHOOK). It starts at IDLE, so the
   * first OFFHOOK after creation counts as outgoing.
   */
  private var previousState: Int = TelephonyManager.CALL_STATE_IDLE
  /**
   * Holds "incoming", "outgoing" or empty between calls. The delayed tasks and the outgoing
   * receiver check it before acting.
   */
  private var currentDirection: String = ""
  /**
   * Normalized number of the call in progress. It stays empty until known and is reset to empty on
   * IDLE.
   */
  private var currentPhoneNumber: String = ""
  /**
   * UTC timestamp from isoNow. parseIsoTime reads it back to centre the call-log searches on the
   * call's start.
   */
  private var currentStartedAt: String = ""
  /**
   * Set on OFFHOOK. An incoming call that reaches IDLE with this still false is reported as
   * missed.
   */
  private var currentCallAnswered: Boolean = false
  /**
   * Number from the last ACTION_NEW_OUTGOING_CALL broadcast. It is used when OFFHOOK arrives with
   * no number and is cleared on IDLE.
   */
  private var pendingOutgoingNumber: String = ""
  private var outgoingReceiver: BroadcastReceiver? = null
  /**
   * At most one delayed retry per direction is pending. The clear methods cancel it on every state
   * change and before a new one is posted.
   */
  private var pendingOutgoingOverlayTask: Runnable? = null
  private var pendingIncomingOverlayTask: Runnable? = null
  /**
   * Maps a normalized number to its contact display name, and only non-blank names are stored.
   * This map and contactLookupInFlight are both guarded by locking this map, because the lookup
   * thread writes them.
   */
  private val contactNameCache = HashMap<String, String>()
  /**
   * Numbers whose lookup thread is still running, so a second request for the same number starts
   * no extra thread.
   */
  private val contactLookupInFlight = HashSet<String>()
  /**
   * Delayed retries and the lookup thread's result post run on the main looper, where the
   * call-state callbacks also arrive, so they do not race with each other.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private var telephonyCallback: TelephonyCallback? = null

  companion object {
    private const val TAG = "CRMCallMonitorService"
    private const val CHANNEL_ID = "crm_call_monitor"
    private const val CHANNEL_NAME = "CRM Call Monitor"
    private const val NOTIFICATION_ID = 41421
    private const val STATE_PREFS = "crm_call_assistant_state"
    private const val APP_ACTIVE_KEY = "app_active"
    const val ACTION_START = "crm.call.monitor.START"
    /**
     * Session data updated more than 15 s ago is ignored by hydratePhoneFromSessionIfMissing.
     */
    private const val SESSION_MAX_AGE_MS = 15000L
    /**
     * Call-log rows count only within 25 s either side of the call's start.
     */
    private const val OUTGOING_LOG_FALLBACK_WINDOW_MS = 25000L
    /**
     * Wait before the single retry for an outgoing call with no number (1.4 s) and for a ringing
     * call with no number (0.32 s).
     */
    private const val OUTGOING_HYDRATION_WAIT_MS = 1400L
    private const val SCREENING_HYDRATION_WAIT_MS = 320L
    private const val USE_REACT_COMPONENT_UI = false
  }

  override fun onCreate() {
    super.onCreate()
    // The channel must exist before startForeground posts its notification on Android 8 and later.
    ensureChannel()
    telephonyManager = getSystemService(TELEPHONY_SERVICE) as? TelephonyManager
  }

  /**
   * Every start command repeats all three steps. The register methods return early when already
   * registered, so repeated starts add no second listener or receiver. START_STICKY asks the
   * system to recreate the service after it is killed.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    startForegroundSafely()
    registerPhoneListener()
    registerOutgoingReceiver()
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Pending retries are cancelled first, so no delayed Runnable touches the overlay after the
   * listeners are gone.
   */
  override fun onDestroy() {
    clearPendingIncomingOverlayTask()
    clearPendingOutgoingOverlayTask()
    unregisterPhoneListener()
    unregisterOutgoingReceiver()
    super.onDestroy()
  }

  private fun ensureChannel() {
    // Channels exist only from Android 8; earlier versions rely on the notification's own
    // priority.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    // Minimal importance, with no sound, lights, vibration or badge, and hidden on the lock
    // screen, so the ongoing notification stays out of the way.
    val channel = NotificationChannel(
      CHANNEL_ID,
      CHANNEL_NAME,
      NotificationManager.IMPORTANCE_MIN
    ).apply {
      description = "Keeps CRM call overlay available during phone calls"
      setShowBadge(false)
      enableLights(false)
      enableVibration(false)
      setSound(null, AudioAttributes.Builder().build())
      lockscreenVisibility = Notification.VISIBILITY_SECRET
    }

    manager.createNotificationChannel(channel)
  }

  /**
   * Builds the ongoing, silent notification that keeps the service in the foreground; on Android 8
   * and later the channel settings apply to it.
   */
  private fun buildNotification(): Notification {
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_phone_call)
      .setContentTitle("CRM Call Assistant")
      .setContentText("Call overlay is active")
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setShowWhen(false)
      .setOngoing(true)
      .build()
  }

  /**
   * If startForeground throws, onStartCommand still goes on to register the phone listener and the
   * outgoing receiver.
   */
  private fun startForegroundSafely() {
    try {
      startForeground(NOTIFICATION_ID, buildNotification())
    } catch (_: Exception) {
      // Ignore foreground start failures.
    }
  }

  private fun hasPhoneStatePermission(): Boolean {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Two checks must both pass: the app_active flag in shared preferences, and a process of this
   * package at foreground or visible importance. If reading either source fails, the app counts as
   * not active, so overlays are shown.
   */
  private fun isAppActive(): Boolean {
    val flagActive = try {
      getSharedPreferences(STATE_PREFS, MODE_PRIVATE).getBoolean(APP_ACTIVE_KEY, false)
    } catch (_: Exception) {
      false
    }
    if (!flagActive) return false

    return try {
      val manager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager ?: return false
      val processes = manager.runningAppProcesses ?: return false
      val pkg = packageName
      processes.any {
        it.processName == pkg &&
          (it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
      }
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Trims the input, then keeps digits, and keeps a plus sign only as the first character. For
   * example, "+1 (555) 123-4567" becomes "+15551234567", and a plus later in the string is
   * dropped.
   */
  private fun normalizePhone(value: String?): String {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isBlank()) return ""

    val out = StringBuilder()
    trimmed.forEachIndexed { index, char ->
      if (char.isDigit()) {
        out.append(char)
      } else if (char == '+' && index == 0) {
        out.append(char)
      }
    }

    return out.toString()
  }

  /**
   * Log form of a number that shows only its last four digits. "+15551234567" gives "***4567",
   * "12" gives "***12", and blank input gives "unknown".
   */
  private fun maskPhone(value: String?): String {
    val normalized = normalizePhone(value)
    if (normalized.isBlank()) return "unknown"
    val digits = normalized.filter { it.isDigit() }
    if (digits.length <= 4) return "***$digits"
    return "***${digits.takeLast(4)}"
  }

  /**
   * Creates a new formatter on each call because SimpleDateFormat is not thread-safe. It writes
   * UTC with milliseconds, in the same pattern parseIsoTime reads.
   */
  private fun isoNow(): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    return fmt.format(Date())
  }

  private fun hasContactsPermission(): Boolean {
    return ContextCompat.checkSelfPermission(
      this,
      Manifest.permission.READ_CONTACTS
    ) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Runs a blocking ContactsContract PhoneLookup query and returns the first match's display name.
   * No permission, a blank number, no match or any exception all give an empty string. It is
   * called only from the worker thread in warmContactNameAsync.
   */
  private fun resolveContactName(phoneNumber: String): String {
    if (!hasContactsPermission()) return ""

    val normalized = normalizePhone(phoneNumber)
    if (normalized.isBlank()) return ""

    return try {
      val lookupUri = Uri.withAppendedPath(
        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
        Uri.encode(normalized)
      )
      contentResolver.query(
        lookupUri,
        arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
        null,
        null,
        null
      )?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0)?.trim().orEmpty() else ""
      } ?: ""
    } catch (_: Exception) {
      ""
    }
  }

  /**
   * Starts at most one lookup thread per number. The cache check and the in-flight mark happen
   * under one lock, so two callers for the same number cannot both get past them.
   */
  private fun warmContactNameAsync(phoneNumber: String) {
    val normalized = normalizePhone(phoneNumber)
    if (normalized.isBlank() || !hasContactsPermission()) return

    synchronized(contactNameCache) {
      val cached = contactNameCache[normalized].orEmpty()
      if (cached.isNotBlank()) return
      if (contactLookupInFlight.contains(normalized)) return
      contactLookupInFlight.add(normalized)
    }

    // The contact query runs off the main thread. The in-flight mark is removed even when no name
    // is found, so a later request may try that number again.
    Thread {
      val resolved = resolveContactName(normalized)
      synchronized(contactNameCache) {
        if (resolved.isNotBlank()) {
          contactNameCache[normalized] = resolved
        }
        contactLookupInFlight.remove(normalized)
      }

      // The overlay is refreshed only if the call still shows the number that was looked up. The
      // check and the refresh run on the main thread, in turn with the call-state changes.
      if (resolved.isNotBlank()) {
        mainHandler.post {
          if (currentPhoneNumber == normalized) runCatching { updateActiveOverlayIdentityIfNeeded() }
        }
      }
    }.start()
  }

  /**
   * Returns a cached name at once. On a cache miss it starts a lookup and returns the normalized
   * number, and a blank number gives "Unknown Caller".
   */
  private fun overlayNameFor(phoneNumber: String): String {
    val normalized = normalizePhone(phoneNumber)
    if (normalized.isBlank()) return "Unknown Caller"

    val cached = synchronized(contactNameCache) {
      contactNameCache[normalized].orEmpty()
    }
    if (cached.isNotBlank()) return cached

    warmContactNameAsync(normalized)

    // Show the normalized number until the contact lookup has a name.
    return normalized
  }

  /**
   * Inverse of isoNow. Null, blank or malformed input gives 0, which callers treat as missing and
   * replace with the current time.
   */
  private fun parseIsoTime(value: String?): Long {
    return try {
      val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
      fmt.timeZone = TimeZone.getTimeZone("UTC")
      fmt.parse(value?.trim().orEmpty())?.time ?: 0L
    } catch (_: Exception) {
      0L
    }
  }

  /**
   * Registers only once: the early return on an existing listener or callback stops repeated start
   * commands from adding duplicates. Without READ_PHONE_STATE nothing is registered and no call
   * states arrive.
   */
  private fun registerPhoneListener() {
    if (!hasPhoneStatePermission()) return
    if (phoneStateListener != null || telephonyCallback != null) return

    val manager = telephonyManager ?: return

    try {
      // From Android 12 the callback passes no number, so numbers must come from the broadcast,
      // the session or the call log. The older listener passes the number, normalized.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
          override fun onCallStateChanged(state: Int) {
            handleStateTransition(state, "")
          }
        }
        telephonyCallback = callback
        // mainExecutor delivers the callback on the main thread, in turn with the handler tasks.
        manager.registerTelephonyCallback(mainExecutor, callback)
      } else {
        val legacyListener = object : PhoneStateListener() {
          override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            handleStateTransition(state, normalizePhone(phoneNumber))
          }
        }
        phoneStateListener = legacyListener
        manager.listen(legacyListener, PhoneStateListener.LISTEN_CALL_STATE)
      }
    } catch (_: Exception) {
      // A failed registration leaves both fields null, so a later start command tries again.
      phoneStateListener = null
      telephonyCallback = null
    }
  }

  private fun unregisterPhoneListener() {
    val manager = telephonyManager ?: return

    // The callback is only ever created on Android 12 and later, so the version check matches how
    // it was registered.
    if (telephonyCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        manager.unregisterTelephonyCallback(telephonyCallback!!)
      } catch (_: Exception) {
        // Ignore cleanup failures.
      }
      telephonyCallback = null
    }

    val legacy = phoneStateListener
    if (legacy != null) {
      try {
        manager.listen(legacy, PhoneStateListener.LISTEN_NONE)
      } catch (_: Exception) {
        // Ignore cleanup failures.
      }
    }
    phoneStateListener = null
  }

  /**
   * Captures the dialed number from the outgoing-call broadcast. If OFFHOOK has already marked the
   * call outgoing without a number, the number is filled in and the overlay updated at once;
   * otherwise it waits in pendingOutgoingNumber.
   */
  private fun registerOutgoingReceiver() {
    if (outgoingReceiver != null) return

    outgoingReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_NEW_OUTGOING_CALL) return
        pendingOutgoingNumber = normalizePhone(
          intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
        )
        if (
          currentDirection == "outgoing" &&
          currentPhoneNumber.isBlank() &&
          pendingOutgoingNumber.isNotBlank()
        ) {
          currentPhoneNumber = pendingOutgoingNumber
          updateActiveOverlayIdentityIfNeeded()
        }
      }
    }

    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_NEW_OUTGOING_CALL)
    }

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(outgoingReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        registerReceiver(outgoingReceiver, filter)
      }
    } catch (_: Exception) {
      // A failed registration leaves outgoingReceiver null, so the next start command tries again.
      outgoingReceiver = null
    }
  }

  private fun unregisterOutgoingReceiver() {
    val receiver = outgoingReceiver ?: return
    try {
      unregisterReceiver(receiver)
    } catch (_: Exception) {
      // Ignore cleanup failures.
    }
    outgoingReceiver = null
  }

  /**
   * Common path for new overlay content from the state handlers and retries; the log line masks
   * the number.
   */
  private fun showCallOverlay(
    title: String,
    name: String,
    meta: String,
    phoneLabel: String,
    direction: String,
    callType: String,
    startedAt: String,
    endedAt: String
  ) {
    // The app's own screen shows the call while it is in front.
    if (isAppActive()) return
    Log.d(TAG, "overlay_path=native title=$title direction=$direction callType=$callType phone=${maskPhone(phoneLabel)}")
    CRMCallOverlayService.show(
      context = this,
      title = title,
      name = name,
      meta = meta,
      phoneLabel = phoneLabel,
      direction = direction,
      callType = callType,
      startedAt = startedAt,
      endedAt = endedAt,
      sourcePhoneLabel = phoneLabel
    )
  }

  /**
   * Refreshes the name and labels of the overlay for the call in progress, for when a number or
   * contact name arrives after the overlay was first shown. It calls the overlay service directly,
   * with an empty end time.
   */
  private fun updateActiveOverlayIdentityIfNeeded() {
    // Needs both a direction and a number, and the app out of sight. Blocked numbers never get an
    // identity update.
    if (currentDirection.isBlank() || currentPhoneNumber.isBlank() || isAppActive()) return
    if (CRMCallOverlayBlocklist.isBlocked(this, currentPhoneNumber)) return
    val isIncoming = currentDirection == "incoming"
    val nextTitle = if (isIncoming) "Incoming Call" else "Outgoing Call"
    val nextName = overlayNameFor(currentPhoneNumber)
    val nextMeta = if (isIncoming) {
      "Incoming • ${if (currentPhoneNumber.isBlank()) "Unknown Number" else currentPhoneNumber}"
    } else {
      "Outgoing • ${if (currentPhoneNumber.isBlank()) "Unknown Number" else currentPhoneNumber}"
    }
    CRMCallOverlayService.show(
      context = this,
      title = nextTitle,
      name = nextName,
      meta = nextMeta,
      phoneLabel = currentPhoneNumber,
      direction = currentDirection,
      callType = if (isIncoming) "incoming" else "outgoing",
      startedAt = currentStartedAt,
      endedAt = "",
      sourcePhoneLabel = currentPhoneNumber
    )
  }

  /**
   * Cancels the pending incoming retry if one is posted and forgets it; does nothing when none is
   * pending.
   */
  private fun clearPendingIncomingOverlayTask() {
    val task = pendingIncomingOverlayTask ?: return
    pendingIncomingOverlayTask = null
    runCatching { mainHandler.removeCallbacks(task) }
  }

  private fun clearPendingOutgoingOverlayTask() {
    val task = pendingOutgoingOverlayTask ?: return
    pendingOutgoingOverlayTask = null
    runCatching { mainHandler.removeCallbacks(task) }
  }

  /**
   * Used both on RINGING with a known number and by the delayed retry. A blank number yields
   * "Unknown Caller" and "Unknown Number".
   */
  private fun showIncomingOverlayWithCurrentPhone() {
    val name = overlayNameFor(currentPhoneNumber)
    showCallOverlay(
      title = "Incoming Call",
      name = name,
      meta = "Incoming • ${if (currentPhoneNumber.isBlank()) "Unknown Number" else currentPhoneNumber}",
      phoneLabel = currentPhoneNumber,
      direction = currentDirection,
      callType = "incoming",
      startedAt = currentStartedAt,
      endedAt = ""
    )
  }

  /**
   * Runs one retry 320 ms after a ringing call with no number. It acts only if the phone is still
   * ringing on an incoming call. After trying the session it shows the overlay even when the
   * number is still blank, unless that number is blocked.
   */
  private fun scheduleIncomingOverlayHydrationAttempt() {
    clearPendingIncomingOverlayTask()
    val task = Runnable {
      pendingIncomingOverlayTask = null
      if (previousState != TelephonyManager.CALL_STATE_RINGING || currentDirection != "incoming") return@Runnable

      if (currentPhoneNumber.isBlank()) {
        hydratePhoneFromSessionIfMissing(expectedDirection = "incoming")
      }

      if (CRMCallOverlayBlocklist.isBlocked(this, currentPhoneNumber)) return@Runnable
      showIncomingOverlayWithCurrentPhone()
    }
    pendingIncomingOverlayTask = task
    mainHandler.postDelayed(task, SCREENING_HYDRATION_WAIT_MS)
  }

  /**
   * Returns the normalized number of the newest outgoing call-log row within windowMs of
   * aroundTimestampMs. It returns empty without READ_CALL_LOG, when nothing matches, or on error.
   * Example: with a start of 100000 ms and the 25000 ms window, the query asks for DATE >= 75000,
   * and the loop skips rows after 125000.
   */
  private fun resolveLatestOutgoingNumberFallback(
    aroundTimestampMs: Long = System.currentTimeMillis(),
    windowMs: Long = OUTGOING_LOG_FALLBACK_WINDOW_MS
  ): String {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
      return ""
    }
    return try {
      val selection = "${CallLog.Calls.DATE} >= ?"
      // coerceAtLeast keeps the lower bound from going negative when the timestamp is smaller than
      // the window.
      val selectionArgs = arrayOf((aroundTimestampMs - windowMs).coerceAtLeast(0L).toString())
      contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE),
        selection,
        selectionArgs,
        "${CallLog.Calls.DATE} DESC"
      )?.use { cursor ->
        val numberIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER)
        val dateIdx = cursor.getColumnIndex(CallLog.Calls.DATE)
        val typeIdx = cursor.getColumnIndex(CallLog.Calls.TYPE)
        // Rows come newest first, so the first outgoing row with a usable number wins. A missing
        // column gives index -1, and that row is skipped or read as having no number.
        while (cursor.moveToNext()) {
          val callDate = if (dateIdx >= 0) cursor.getLong(dateIdx) else 0L
          val callType = if (typeIdx >= 0) cursor.getInt(typeIdx) else -1
          if (callDate <= 0L) continue
          if (abs(callDate - aroundTimestampMs) > windowMs) continue
          if (callType != CallLog.Calls.OUTGOING_TYPE) continue
          val raw = if (numberIdx >= 0) cursor.getString(numberIdx) else null
          val normalized = normalizePhone(raw)
          if (normalized.isNotBlank()) return normalized
        }
        ""
      } ?: ""
    } catch (_: Exception) {
      ""
    }
  }

  /**
   * Runs one retry 1.4 s after an outgoing OFFHOOK with no number, trying the session and then the
   * call log around the call's start. Unlike the incoming retry, it shows nothing if the number is
   * still blank.
   */
  private fun scheduleOutgoingOverlayHydrationAttempt() {
    clearPendingOutgoingOverlayTask()
    val task = Runnable {
      pendingOutgoingOverlayTask = null
      if (previousState != TelephonyManager.CALL_STATE_OFFHOOK || currentDirection != "outgoing") return@Runnable

      if (currentPhoneNumber.isBlank()) {
        hydratePhoneFromSessionIfMissing(expectedDirection = "outgoing")
      }

      if (currentPhoneNumber.isBlank()) {
        // Falls back to now when currentStartedAt is empty or cannot be parsed.
        val startedAtMs = parseIsoTime(currentStartedAt).takeIf { it > 0L } ?: System.currentTimeMillis()
        val callLogFallback = resolveLatestOutgoingNumberFallback(startedAtMs)
        if (callLogFallback.isNotBlank()) {
          currentPhoneNumber = callLogFallback
          Log.d(TAG, "outgoing_calllog_fallback phone=${maskPhone(callLogFallback)}")
        }
      }

      if (currentPhoneNumber.isBlank()) {
        Log.d(TAG, "outgoing_number_pending unresolved_after_hydration")
        return@Runnable
      }
      if (CRMCallOverlayBlocklist.isBlocked(this, currentPhoneNumber)) return@Runnable

      showCallOverlay(
        title = "Outgoing Call",
        name = overlayNameFor(currentPhoneNumber),
        meta = "Outgoing • $currentPhoneNumber",
        phoneLabel = currentPhoneNumber,
        direction = currentDirection,
        callType = "outgoing",
        startedAt = currentStartedAt,
        endedAt = ""
      )
      updateActiveOverlayIdentityIfNeeded()
    }
    pendingOutgoingOverlayTask = task
    mainHandler.postDelayed(task, OUTGOING_HYDRATION_WAIT_MS)
  }

  /**
   * Fills currentPhoneNumber from the current call session only when the number is empty, the
   * session has not ended, it was updated within 15 s either way in time, and it has a number. A
   * direction mismatch rejects it only when both sides name a real direction: "incoming" against
   * "outgoing" fails, while blank or "unknown" on either side passes. Returns true only when it
   * set the number.
   */
  private fun hydratePhoneFromSessionIfMissing(expectedDirection: String): Boolean {
    if (currentPhoneNumber.isNotBlank()) return false
    val session = CallSessionManager.getCurrent() ?: return false
    if (session.ended) return false

    val sessionAge = abs(System.currentTimeMillis() - session.updatedAtMs)
    if (sessionAge > SESSION_MAX_AGE_MS) return false

    val normalized = normalizePhone(session.phoneNumber)
    if (normalized.isBlank()) return false

    val expected = expectedDirection.trim().lowercase(Locale.ROOT)
    val sessionDirection = session.direction.trim().lowercase(Locale.ROOT)
    if (expected.isNotBlank() && expected != "unknown" && sessionDirection.isNotBlank() && sessionDirection != "unknown" && sessionDirection != expected) {
      return false
    }

    currentPhoneNumber = normalized
    Log.d(TAG, "session_phone_fallback direction=$expected phone=${maskPhone(normalized)} source=${session.source}")
    return true
  }

  /**
   * Drives the whole call lifecycle from telephony states and drops repeated identical states.
   * Every path stores nextState in previousState, including the early returns for blocked numbers,
   * so the next transition is judged from the right state.
   */
  private fun handleStateTransition(nextState: Int, incomingNumber: String) {
    if (nextState == previousState) return
    Log.d(TAG, "state_transition from=$previousState to=$nextState incoming=${maskPhone(incomingNumber)} currentDirection=$currentDirection")

    when (nextState) {
      TelephonyManager.CALL_STATE_RINGING -> {
        // A new ring cancels any retry left from the previous call, so it cannot show stale data.
        clearPendingOutgoingOverlayTask()
        clearPendingIncomingOverlayTask()
        currentDirection = "incoming"
        currentPhoneNumber = incomingNumber
        if (currentPhoneNumber.isBlank()) {
          hydratePhoneFromSessionIfMissing(expectedDirection = "incoming")
        }
        currentStartedAt = isoNow()
        currentCallAnswered = false
        // Reported before the blocklist check, so ringing from a blocked number still reaches
        // TelecomEventRouter.
        TelecomEventRouter.onTelephonyState(
          state = nextState,
          direction = currentDirection,
          phoneNumber = currentPhoneNumber,
          callType = "incoming",
          timestampMs = System.currentTimeMillis()
        )
        // A blocked number keeps its call state but gets no overlay and no retry.
        if (CRMCallOverlayBlocklist.isBlocked(this, currentPhoneNumber)) {
          previousState = nextState
          return
        }
        if (currentPhoneNumber.isNotBlank()) {
          showIncomingOverlayWithCurrentPhone()
        } else {
          Log.d(TAG, "ringing_number_pending waiting_for_screening_hydration")
          scheduleIncomingOverlayHydrationAttempt()
        }
      }

      TelephonyManager.CALL_STATE_OFFHOOK -> {
        clearPendingIncomingOverlayTask()
        clearPendingOutgoingOverlayTask()
        currentCallAnswered = true
        // RINGING then OFFHOOK is an answered incoming call. Only a missing number is filled, from
        // the listener's number or the session, and the shown overlay is updated; the direction
        // and start time set on ringing are kept.
        if (previousState == TelephonyManager.CALL_STATE_RINGING) {
          if (currentPhoneNumber.isBlank()) {
            if (incomingNumber.isNotBlank()) {
              currentPhoneNumber = incomingNumber
            } else {
              hydratePhoneFromSessionIfMissing(expectedDirection = "incoming")
            }
            if (currentPhoneNumber.isNotBlank()) {
              updateActiveOverlayIdentityIfNeeded()
            }
          }
        } else {
          // Any other path to OFFHOOK is treated as an outgoing call. The dialed number from the
          // broadcast is tried before the session.
          currentDirection = "outgoing"
          if (currentStartedAt.isBlank()) currentStartedAt = isoNow()
          if (currentPhoneNumber.isBlank()) {
            currentPhoneNumber = pendingOutgoingNumber
            if (currentPhoneNumber.isBlank()) {
              hydratePhoneFromSessionIfMissing(expectedDirection = "outgoing")
            }
          }

          if (CRMCallOverlayBlocklist.isBlocked(this, currentPhoneNumber)) {
            previousState = nextState
            return
          }
          if (currentPhoneNumber.isNotBlank()) {
            showCallOverlay(
              title = "Outgoing Call",
              name = overlayNameFor(currentPhoneNumber),
              meta = "Outgoing • $currentPhoneNumber",
              phoneLabel = currentPhoneNumber,
              direction = currentDirection,
              callType = "outgoing",
              startedAt = currentStartedAt,
              endedAt = ""
            )
            updateActiveOverlayIdentityIfNeeded()
          } else {
            Log.d(TAG, "outgoing_number_pending waiting_for_hydration")
            scheduleOutgoingOverlayHydrationAttempt()
          }
        }
        // Reported after the number fill, so the event carries the best number known at that
        // point. For a blocked outgoing number, the early return above skips this report.
        TelecomEventRouter.onTelephonyState(
          state = nextState,
          direction = if (currentDirection.isBlank()) "unknown" else currentDirection,
          phoneNumber = currentPhoneNumber,
          callType = if (currentDirection == "incoming") "incoming" else "outgoing",
          timestampMs = System.currentTimeMillis()
        )
      }

      TelephonyManager.CALL_STATE_IDLE -> {
        clearPendingOutgoingOverlayTask()
        clearPendingIncomingOverlayTask()
        if (previousState != TelephonyManager.CALL_STATE_IDLE) {
          val endedAt = isoNow()
          val direction = if (currentDirection.isBlank()) "unknown" else currentDirection
          // Classifies the ended call: incoming and never answered is missed, incoming and
          // answered stays incoming, and anything else, including an unknown direction, is
          // outgoing.
          val disconnectType = if (direction == "incoming" && !currentCallAnswered) {
            "missed"
          } else if (direction == "incoming") {
            "incoming"
          } else {
            "outgoing"
          }

          // At hang-up a missing number is filled in order: first the session, then for outgoing
          // calls the call-log search, and for incoming calls the screening service's incoming
          // lookup with a 20000 ms window.
          if (currentPhoneNumber.isBlank()) {
            hydratePhoneFromSessionIfMissing(expectedDirection = direction)
          }
          if (direction == "outgoing" && currentPhoneNumber.isBlank()) {
            val startedAtMs = parseIsoTime(currentStartedAt).takeIf { it > 0L } ?: System.currentTimeMillis()
            val outgoingFallback = resolveLatestOutgoingNumberFallback(startedAtMs)
            if (outgoingFallback.isNotBlank()) {
              currentPhoneNumber = outgoingFallback
            }
          }
          if (direction == "incoming" && currentPhoneNumber.isBlank()) {
            val startedAtMs = parseIsoTime(currentStartedAt).takeIf { it > 0L } ?: System.currentTimeMillis()
            val incomingFallback = CRMCallScreeningService.resolveLatestIncomingNumberFallback(this, startedAtMs, 20000L)
            if (incomingFallback.isNotBlank()) {
              currentPhoneNumber = incomingFallback
            }
          }

          // A blocked number hides any overlay, clears the call fields and returns early, so
          // TelecomEventRouter.onCallEnded is not called for it.
          if (CRMCallOverlayBlocklist.isBlocked(this, currentPhoneNumber)) {
            CRMCallOverlayService.hide(this)
            currentDirection = ""
            currentPhoneNumber = ""
            currentStartedAt = ""
            currentCallAnswered = false
            pendingOutgoingNumber = ""
            previousState = nextState
            return
          }

          // Example meta text: an unanswered incoming call from +15551234567 gives "Missed •
          // +15551234567".
          val name = overlayNameFor(currentPhoneNumber)
          showCallOverlay(
            title = "Call Disconnected",
            name = name,
            meta = "${disconnectType.replaceFirstChar { it.uppercase(Locale.ROOT) }} • ${if (currentPhoneNumber.isBlank()) "Unknown Number" else currentPhoneNumber}",
            phoneLabel = currentPhoneNumber,
            direction = direction,
            callType = disconnectType,
            startedAt = currentStartedAt,
            endedAt = endedAt
          )
        }

        // The end event and the field reset run on each transition into IDLE that is not blocked.
        // Clearing pendingOutgoingNumber stops a later call from reusing the dialed number.
        TelecomEventRouter.onCallEnded(System.currentTimeMillis())
        currentDirection = ""
        currentPhoneNumber = ""
        currentStartedAt = ""
        currentCallAnswered = false
        pendingOutgoingNumber = ""
      }
    }

    previousState = nextState
  }

  private fun launchReactOverlayUI(
    title: String,
    name: String,
    meta: String,
    phoneLabel: String,
    direction: String,
    callType: String,
    startedAt: String,
    endedAt: String
  ) {
    // The React overlay UI is switched off; the native overlay is used instead.
    if (!USE_REACT_COMPONENT_UI) return
  }
}
