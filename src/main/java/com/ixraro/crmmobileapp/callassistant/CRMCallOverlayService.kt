/*
 * Draws one call card in a window over other apps. The companion's show() checks the overlay
 * permission and packs each field into a start intent. onStartCommand adds the window once, keeps
 * it in overlayRoot and rebuilds its content from the extras on each later start, so the same
 * window is updated in place. hide() and the Close button end the service, and onDestroy removes
 * the window. openApp caches the payload with CRMPhoneCallAssistantModule, opens MainActivity with
 * the same fields as prefixed extras and stops the service.
 */
package com.ixraro.crmmobileapp.callassistant

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ixraro.crmmobileapp.MainActivity

/**
 * Draws the call overlay: one window over other apps, updated in place by each show() and removed
 * by hide(). It shows the fields that are given, in the colours CRMOverlayAppearanceModule stores,
 * with buttons that open the app and close the overlay.
 */
class CRMCallOverlayService : Service() {
  /**
   * Lazy, so the system service is looked up only after the service is attached to its context,
   * which a plain initializer would run before.
   */
  private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
  /**
   * Null before the first draw, after onDestroy, and when adding the window failed, so the next
   * start tries to add it again.
   */
  private var overlayRoot: FrameLayout? = null

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * START_NOT_STICKY: if Android kills the service it is not recreated with a null intent.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val fields = intent?.extras ?: return START_NOT_STICKY
    try {
      // overlayRoot is set only after addView returns, so a failed add leaves no root that later
      // starts would reuse.
      val root = overlayRoot ?: FrameLayout(this).also {
        windowManager.addView(it, overlayLayoutParams())
        overlayRoot = it
      }
      // Old content goes first, so each start shows only its own fields; a field left blank now
      // disappears rather than keeping an earlier value.
      root.removeAllViews()
      root.addView(buildOverlayView(fields))
    } catch (e: Exception) {
      Log.w(TAG, "overlay draw failed", e)
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // runCatching keeps a failing removeView from skipping the reset of overlayRoot and the call
    // to super.
    overlayRoot?.let { root -> runCatching { windowManager.removeView(root) } }
    overlayRoot = null
    super.onDestroy()
  }

  private fun overlayLayoutParams(): WindowManager.LayoutParams {
    // Android 8 and later take TYPE_APPLICATION_OVERLAY, which AppHost.overlayWindows filters on;
    // older versions take TYPE_PHONE.
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      @Suppress("DEPRECATION")
      WindowManager.LayoutParams.TYPE_PHONE
    }
    // Full width, as tall as its content, pinned to the top; FLAG_NOT_FOCUSABLE leaves key input
    // with the app underneath.
    return WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP }
  }

  /**
   * Builds a fresh card each time: a header with the title and Close, then a sheet of identity,
   * detail rows, badges and launch buttons.
   */
  private fun buildOverlayView(fields: Bundle): View {
    // A theme key that is missing or does not parse falls back to the default given here; with no
    // headerBackground stored, the header is #1F3A5F.
    val theme = CRMOverlayAppearanceModule.prefs(this)
    fun themeColor(key: String, default: String) = parseColor(theme.getString(key, null), Color.parseColor(default))
    val headerBackground = themeColor("headerBackground", "#1F3A5F")
    val accent = themeColor("accent", "#2563EB")
    val primaryText = themeColor("primaryText", "#111827")
    val secondaryText = themeColor("secondaryText", "#4B5563")
    // A missing key reads as the empty string, which the row helpers treat as absent.
    fun field(key: String) = fields.getString(key).orEmpty()

    val header = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setBackgroundColor(headerBackground)
      setPadding(dp(16), dp(8), dp(8), dp(8))
      // Width 0 with weight 1 gives the title all the room Close leaves; a blank title shows as
      // Call.
      addView(text(field("title").ifBlank { "Call" }, Color.WHITE, 15f, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      // stopSelf leads to onDestroy, which removes the window.
      addView(button("Close", Color.WHITE, headerBackground) { stopSelf() })
    }
    // The first two words of the name, split on spaces and tabs, go through InitialsCapitalizer;
    // the tests expect AC for Ada Contact, and a blank name shows ?.
    val initials = field("name").split(' ', '\t').filter { it.isNotBlank() }.take(2)
      .joinToString("", transform = InitialsCapitalizer).ifBlank { "?" }
    val identity = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      addView(text(initials, Color.WHITE, 18f, bold = true).apply {
        gravity = Gravity.CENTER
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(accent) }
      }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(12) })
      addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(text(field("name"), primaryText, 18f, bold = true))
        addText(this, field("meta"), secondaryText)
        addText(this, field("avatarMeta"), secondaryText)
      })
    }
    val sheet = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(themeColor("sheetBackground", "#FFFFFF"))
      setPadding(dp(16), dp(12), dp(16), dp(12))
      addView(identity)
      addText(this, field("phoneLabel"), primaryText)
      addText(this, field("subtitle"), secondaryText)
      addText(this, field("company"), primaryText)
      // Source, status and priority take their colour from their own field, falling back to the
      // secondary text colour when it is blank or does not parse.
      addText(this, labelled("Source", field("source")), parseColor(field("sourceColor"), secondaryText))
      // A blank part drops out before joining: status Open with trail Won gives Status: Open ›
      // Won, status Open alone gives Status: Open, and both blank give no row.
      addText(this, labelled("Status", listOf(field("status"), field("statusTrail")).filter { it.isNotBlank() }.joinToString(" › ")), parseColor(field("statusColor"), secondaryText))
      addText(this, labelled("Priority", field("priority")), parseColor(field("priorityColor"), secondaryText))
      addText(this, labelled("Assigned", field("assignedName")), secondaryText)
      addText(this, field("note"), secondaryText)
      // Each non-blank badge becomes a chip: badgePrimary in badgeClient, badgeSecondary in
      // badgeVip, badgeTertiary in the accent colour.
      val badges = LinearLayout(context).apply {
        listOf(
          field("badgePrimary") to themeColor("badgeClient", "#047857"),
          field("badgeSecondary") to themeColor("badgeVip", "#B45309"),
          field("badgeTertiary") to accent,
        ).filter { it.first.isNotBlank() }.forEach { (badge, color) ->
          addView(text(badge, Color.WHITE, 12f, bold = true).apply {
            setBackgroundColor(color)
            setPadding(dp(8), dp(2), dp(8), dp(2))
          }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) })
        }
      }
      // The badge row is added only when at least one chip was made, so no empty row takes space.
      if (badges.childCount > 0) addView(badges)
      addView(LinearLayout(context).apply {
        // Each action is built from openApp and its own intent: Open passes openTarget tab with
        // the activeTab field; the other two pass create with customers/customer and leads/lead.
        addView(button("Open", Color.WHITE, accent, OpenTabIntent(::openApp, launchIntent(fields, "tab", field("activeTab"), ""))))
        addView(button("Add customer", Color.WHITE, accent, OpenAddCustomerIntent(::openApp, launchIntent(fields, "create", "customers", "customer"))))
        addView(button("Add lead", Color.WHITE, accent, OpenAddLeadIntent(::openApp, launchIntent(fields, "create", "leads", "lead"))))
      })
    }
    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(header)
      addView(sheet)
    }
  }

  /**
   * MainActivity opens with the overlay's payload in its extras, the same keys that
   * CRMPhoneCallAssistantModule.extractLaunchOverlayPayload reads.
   */
  private fun launchIntent(fields: Bundle, openTarget: String, focusSection: String, createMode: String): Intent {
    // Copies every extra except the overlay-only ones, then the four launch keys are set,
    // overwriting any extra of the same name.
    val payload = HashMap<String, Any?>()
    fields.keySet().filter { it !in OVERLAY_ONLY_FIELDS }.forEach { key -> payload[key] = fields.get(key) }
    payload["openTarget"] = openTarget
    payload["focusSection"] = focusSection
    payload["createMode"] = createMode
    // Falls back to sourcePhoneLabel when phoneLabel is blank, so that field reaches the app
    // although the copy above leaves it out.
    payload["initialPhone"] = fields.getString("phoneLabel").orEmpty().ifBlank { fields.getString("sourcePhoneLabel").orEmpty() }
    return Intent(this, MainActivity::class.java).apply {
      // NEW_TASK because a service, not an activity, starts it; SINGLE_TOP reuses an instance
      // already on top instead of stacking another.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      putExtra(CRMPhoneCallAssistantModule.EXTRA_OPEN_CALL_OVERLAY, true)
      payload.forEach { (key, value) ->
        val extra = EXTRA_PREFIX + key.replaceFirstChar { it.uppercase() }
        // The key gains the prefix and a capital first letter, so phoneLabel becomes
        // crmOverlayPhoneLabel; an Int such as entityId stays an Int, anything else becomes text,
        // and null becomes the empty string.
        if (value is Int) putExtra(extra, value) else putExtra(extra, value?.toString().orEmpty())
      }
    }
  }

  /**
   * An app that is already running does not read the new intent, so the payload is also cached
   * for consumeLaunchOverlayPayload. The app's own screen then shows the call.
   */
  private fun openApp(intent: Intent) {
    // Reverses launchIntent's naming: crmOverlayPhoneLabel loses the prefix and its first letter
    // is lowered, giving phoneLabel again.
    val payload = HashMap<String, Any?>()
    intent.extras?.keySet()?.filter { it.startsWith(EXTRA_PREFIX) }?.forEach { extra ->
      payload[extra.removePrefix(EXTRA_PREFIX).replaceFirstChar { it.lowercase() }] = intent.extras?.get(extra)
    }
    // Cached before the start, so the payload is there even if the running app does not read the
    // new intent.
    CRMPhoneCallAssistantModule.cacheLaunchOverlayPayload(payload)
    try {
      startActivity(intent)
    } catch (e: Exception) {
      Log.w(TAG, "open app failed", e)
    }
    // Runs whether or not the app opened, so the card closes once the launch attempt is over.
    stopSelf()
  }

  private fun addText(parent: LinearLayout, value: String, color: Int) {
    // A blank value adds no view, which is how each optional row disappears.
    if (value.isNotBlank()) parent.addView(text(value, color, 14f))
  }

  /**
   * A blank value stays blank instead of becoming a bare Label:, so addText drops the row.
   */
  private fun labelled(label: String, value: String) = if (value.isBlank()) "" else "$label: $value"

  private fun text(value: String, color: Int, sizeSp: Float, bold: Boolean = false) = TextView(this).apply {
    text = value
    setTextColor(color)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    if (bold) setTypeface(typeface, Typeface.BOLD)
  }

  private fun button(label: String, textColor: Int, backgroundColor: Int, action: () -> Unit) = Button(this).apply {
    text = label
    isAllCaps = false
    setTextColor(textColor)
    setBackgroundColor(backgroundColor)
    setOnClickListener { action() }
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) }
  }

  /**
   * Truncates: at density 1.5, dp(16) is 24 and dp(3) is 4, from 4.5.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  companion object {
    private const val TAG = "CRMCallOverlayService"
    // openApp picks out the launch intent's payload extras by this prefix.
    private const val EXTRA_PREFIX = "crmOverlay"
    /** Fields the overlay shows or uses that the launch payload leaves out. */
    private val OVERLAY_ONLY_FIELDS = setOf("avatarMeta", "sourcePhoneLabel")

    /** A colour that is blank or does not parse leaves the default. */
    private fun parseColor(value: String?, default: Int): Int = try {
      // Color.parseColor throws IllegalArgumentException on text it cannot read; the catch turns
      // that into the default.
      if (value.isNullOrBlank()) default else Color.parseColor(value.trim())
    } catch (_: IllegalArgumentException) {
      default
    }

    /**
     * Draws the overlay, or updates the one that is drawn. Without the overlay permission nothing
     * is drawn.
     */
    fun show(
      context: Context,
      title: String = "",
      name: String = "",
      meta: String = "",
      phoneLabel: String = "",
      avatarUrl: String = "",
      avatarMeta: String = "",
      subtitle: String = "",
      note: String = "",
      badgePrimary: String = "",
      badgeSecondary: String = "",
      badgeTertiary: String = "",
      activeTab: String = "",
      direction: String = "",
      callType: String = "",
      startedAt: String = "",
      endedAt: String = "",
      entityType: String = "",
      entityId: Int = 0,
      company: String = "",
      source: String = "",
      sourceColor: String = "",
      status: String = "",
      statusTrail: String = "",
      statusColor: String = "",
      priority: String = "",
      priorityColor: String = "",
      assignedName: String = "",
      sourcePhoneLabel: String = "",
    ) {
      // Without the permission, show() returns at once: no intent is sent and the caller is not
      // told.
      if (!Settings.canDrawOverlays(context)) return
      val intent = Intent(context, CRMCallOverlayService::class.java).apply {
        listOf(
          "title" to title, "name" to name, "meta" to meta, "phoneLabel" to phoneLabel,
          "avatarUrl" to avatarUrl, "avatarMeta" to avatarMeta, "subtitle" to subtitle, "note" to note,
          "badgePrimary" to badgePrimary, "badgeSecondary" to badgeSecondary, "badgeTertiary" to badgeTertiary,
          "activeTab" to activeTab, "direction" to direction, "callType" to callType,
          "startedAt" to startedAt, "endedAt" to endedAt, "entityType" to entityType, "company" to company,
          "source" to source, "sourceColor" to sourceColor, "status" to status, "statusTrail" to statusTrail,
          "statusColor" to statusColor, "priority" to priority, "priorityColor" to priorityColor,
          "assignedName" to assignedName, "sourcePhoneLabel" to sourcePhoneLabel,
        ).forEach { (key, value) -> putExtra(key, value) }
        // entityId stays an Int through to the launch intent; fields the card does not draw, such
        // as direction and startedAt, still reach the launch payload.
        putExtra("entityId", entityId)
      }
      try {
        // A refused start is logged, not thrown to the caller.
        context.startService(intent)
      } catch (e: Exception) {
        Log.w(TAG, "overlay start failed", e)
      }
    }

    // Stopping the service runs onDestroy, which removes the window; exceptions are swallowed, so
    // callers need not know whether an overlay is shown.
    fun hide(context: Context) {
      try {
        context.stopService(Intent(context, CRMCallOverlayService::class.java))
      } catch (_: Exception) {
      }
    }
  }
}
