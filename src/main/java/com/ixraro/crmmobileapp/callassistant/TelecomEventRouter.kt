/*
 * Turns telecom callbacks from different sources into CallSessionManager updates, tagging each
 * with a source label. Screening and telephony callbacks may open a new session. The call-log
 * paths pass startIfMissing false, so they do nothing when no session exists. onCallEnded only
 * flags the current session as ended.
 */
package com.ixraro.crmmobileapp.callassistant

object TelecomEventRouter {
    fun onScreeningIncoming(phoneNumber: String?, simLabel: String = "", timestampMs: Long = System.currentTimeMillis()): ActiveCallSession? {
        return CallSessionManager.upsert(
            source = "screening",
            directionInput = "incoming",
            callTypeInput = "incoming",
            phoneNumberInput = phoneNumber,
            simLabelInput = simLabel,
            timestampMsInput = timestampMs,
            startIfMissing = true
        )
    }

    fun onTelephonyState(
        state: Int,
        direction: String?,
        phoneNumber: String?,
        callType: String = "",
        simLabel: String = "",
        timestampMs: Long = System.currentTimeMillis()
    ): ActiveCallSession? {
        return CallSessionManager.upsert(
            source = "telephony:$state",
            directionInput = direction,
            callTypeInput = callType,
            phoneNumberInput = phoneNumber,
            simLabelInput = simLabel,
            timestampMsInput = timestampMs,
            startIfMissing = true
        )
    }

    fun onCallLogResolved(
        direction: String?,
        phoneNumber: String?,
        simLabel: String = "",
        timestampMs: Long = System.currentTimeMillis()
    ): ActiveCallSession? {
        return CallSessionManager.upsert(
            source = "calllog",
            directionInput = direction,
            callTypeInput = direction ?: "",
            phoneNumberInput = phoneNumber,
            simLabelInput = simLabel,
            timestampMsInput = timestampMs,
            startIfMissing = false
        )
    }

    /**
     * A number the call log resolved for sessionId goes into that session only while it is the
     * current, open one; its direction and call type stay as they are.
     */
    fun onNumberResolved(sessionId: String, phoneNumber: String?): ActiveCallSession? {
        // The session's own direction and type are passed back in. Within 20 s of its last update,
        // this continues the session and keeps its id; after that, upsert starts a new session
        // under a new id.
        if (!CallSessionManager.isSessionActive(sessionId)) return null
        val session = CallSessionManager.getCurrent() ?: return null
        return CallSessionManager.upsert(
            source = "calllog",
            directionInput = session.direction,
            callTypeInput = session.callType,
            phoneNumberInput = phoneNumber,
            simLabelInput = "",
            startIfMissing = false
        )
    }

    fun onCallEnded(timestampMs: Long = System.currentTimeMillis()): ActiveCallSession? {
        // Returns null when there is no current session.
        return CallSessionManager.markEnded(timestampMs)
    }
}
