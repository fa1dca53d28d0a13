/*
 * Keeps one in-memory call session, built up from events that several sources report, plus a small
 * table of recent event keys, all guarded by one lock. upsert normalizes its inputs and then does
 * one of two things. It merges them into the current session if that session is open, has a
 * matching direction and was updated within 20 s; otherwise it replaces the session with a new
 * one. markEnded flags the session as ended but keeps it, so the next upsert starts a fresh
 * session. clear drops the session. shouldEmitEvent works apart from the session and suppresses
 * repeats of the same event, direction and number that arrive within 1.8 s.
 */
package com.ixraro.crmmobileapp.callassistant

object CallSessionManager {
    /**
     * This is the largest gap, in either direction of time, between the session's last update and
     * a new event that still continues the session.
     */
    private const val SESSION_CONTINUE_WINDOW_MS = 20_000L
    private const val EVENT_DEDUPE_WINDOW_MS = 1_800L

    private val lock = Any()
    private var current: ActiveCallSession? = null
    /**
     * Insertion order makes the first entry the key inserted earliest, and that entry is the one
     * evicted. Rewriting an existing key keeps its place in that order.
     */
    private val recentEventAtByKey = LinkedHashMap<String, Long>()

    private fun normalizePhone(value: String?): String {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return ""
        val builder = StringBuilder()
        // Keeps digits, plus a '+' only when it comes first after trimming. For example, " +1
        // (555) 010-2233" becomes "+15550102233" and "1+2" becomes "12"; null or blank input gives
        // "".
        raw.forEachIndexed { index, ch ->
            if (ch.isDigit()) {
                builder.append(ch)
            } else if (ch == '+' && index == 0) {
                builder.append(ch)
            }
        }
        return builder.toString()
    }

    private fun normalizeDirection(value: String?): String {
        val normalized = value?.trim()?.lowercase().orEmpty()
        // Input is trimmed and lowercased first, so "Incoming " maps to "incoming". Null, blank or
        // any other value maps to "unknown".
        return when (normalized) {
            "incoming", "outgoing" -> normalized
            else -> "unknown"
        }
    }

    private fun normalizeCallType(direction: String, callType: String?): String {
        val explicit = callType?.trim()?.lowercase().orEmpty()
        // A non-blank explicit type wins after lowercasing. Without one, the direction is used, or
        // "call" when the direction is unknown.
        if (explicit.isNotBlank()) return explicit
        return when (direction) {
            "incoming", "outgoing" -> direction
            else -> "call"
        }
    }

    private fun shouldContinueExistingSession(existing: ActiveCallSession?, direction: String, nowMs: Long): Boolean {
        if (existing == null) return false
        if (existing.ended) return false
        // An "unknown" direction may join any open session. A known direction that differs, such
        // as "outgoing" against an incoming session, forces a new session.
        if (existing.direction != direction && direction != "unknown") return false
        // For example, if the session was updated at 100_000 ms, an event at 115_000 continues it
        // (15_000 ≤ 20_000), while one at 125_000 starts a new session.
        return kotlin.math.abs(nowMs - existing.updatedAtMs) <= SESSION_CONTINUE_WINDOW_MS
    }

    fun upsert(
        source: String,
        directionInput: String?,
        callTypeInput: String?,
        phoneNumberInput: String?,
        simLabelInput: String?,
        timestampMsInput: Long = System.currentTimeMillis(),
        startIfMissing: Boolean = true
    ): ActiveCallSession? {
        // A zero or negative timestamp is replaced with the current time.
        val timestampMs = if (timestampMsInput <= 0L) System.currentTimeMillis() else timestampMsInput
        val direction = normalizeDirection(directionInput)
        val callType = normalizeCallType(direction, callTypeInput)
        val normalizedPhone = normalizePhone(phoneNumberInput)
        val normalizedSim = simLabelInput?.trim().orEmpty()

        synchronized(lock) {
            val existing = current
            // When startIfMissing is false, null is returned only if there is no current session.
            // An ended or stale session still gets replaced by a fresh one.
            val shouldCreate = startIfMissing || existing != null
            if (!shouldCreate) return null

            // Continuing keeps sessionId, startedAtMs and direction. A blank phone number or SIM
            // label leaves the stored value in place.
            val next = if (shouldContinueExistingSession(existing, direction, timestampMs)) {
                val base = existing!!
                base.copy(
                    phoneNumber = when {
                        normalizedPhone.isNotBlank() -> normalizedPhone
                        else -> base.phoneNumber
                    },
                    callType = when {
                        callType.isNotBlank() -> callType
                        else -> base.callType
                    },
                    simLabel = when {
                        normalizedSim.isNotBlank() -> normalizedSim
                        else -> base.simLabel
                    },
                    updatedAtMs = timestampMs,
                    source = source,
                    ended = false
                )
            } else {
                // The id joins the timestamp with a random four-digit number, for example
                // "call-5000-1234".
                ActiveCallSession(
                    sessionId = "call-$timestampMs-${(1000..9999).random()}",
                    phoneNumber = normalizedPhone,
                    direction = direction,
                    callType = callType,
                    simLabel = normalizedSim,
                    startedAtMs = timestampMs,
                    updatedAtMs = timestampMs,
                    source = source,
                    ended = false
                )
            }
            current = next
            return next
        }
    }

    fun markEnded(timestampMsInput: Long = System.currentTimeMillis()): ActiveCallSession? {
        val timestampMs = if (timestampMsInput > 0L) timestampMsInput else System.currentTimeMillis()
        synchronized(lock) {
            val existing = current ?: return null
            // The ended session stays current, so getCurrent still returns it. Any later upsert
            // fails shouldContinueExistingSession and starts a new session.
            current = existing.copy(updatedAtMs = timestampMs, ended = true)
            return current
        }
    }

    fun clear() {
        synchronized(lock) {
            current = null
        }
    }

    fun getCurrent(): ActiveCallSession? = synchronized(lock) { current }

    /**
     * True while the current session has this id and has not ended.
     */
    fun isSessionActive(sessionId: String): Boolean = synchronized(lock) {
        current?.let { it.sessionId == sessionId && !it.ended } == true
    }

    fun shouldEmitEvent(
        eventType: String,
        direction: String?,
        phoneNumber: String?,
        timestampMsInput: Long = System.currentTimeMillis()
    ): Boolean {
        val timestampMs = if (timestampMsInput <= 0L) System.currentTimeMillis() else timestampMsInput
        // The key looks like "ringing|incoming|+15550102233". The event type is only trimmed and
        // lowercased.
        val dedupeKey = listOf(
            eventType.trim().lowercase(),
            normalizeDirection(direction),
            normalizePhone(phoneNumber)
        ).joinToString("|")
        synchronized(lock) {
            val lastAt = recentEventAtByKey[dedupeKey]
            // For example, with a stored time of 10_000, an event at 11_500 is suppressed (1_500 ≤
            // 1_800), while one at 11_900 is emitted.
            if (lastAt != null && lastAt > 0L && kotlin.math.abs(timestampMs - lastAt) <= EVENT_DEDUPE_WINDOW_MS) {
                return false
            }
            // Only emitted events refresh the stored time. Repeats at 0, 1_000 and 2_000 ms
            // therefore emit at 0, suppress at 1_000 and emit again at 2_000.
            recentEventAtByKey[dedupeKey] = timestampMs
            // Each call adds at most one key, so removing the oldest single entry keeps the table
            // at no more than 120 keys.
            if (recentEventAtByKey.size > 120) {
                val firstKey = recentEventAtByKey.entries.firstOrNull()?.key
                if (firstKey != null) {
                    recentEventAtByKey.remove(firstKey)
                }
            }
            return true
        }
    }
}
