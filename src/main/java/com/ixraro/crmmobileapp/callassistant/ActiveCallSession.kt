package com.ixraro.crmmobileapp.callassistant

/**
 * One call as CallSessionManager follows it. Numbers are normalized; direction is "incoming",
 * "outgoing" or "unknown"; source names the event that last updated it.
 */
data class ActiveCallSession(
  val sessionId: String,
  val phoneNumber: String,
  val direction: String,
  val callType: String,
  val simLabel: String,
  val startedAtMs: Long,
  val updatedAtMs: Long,
  val source: String,
  val ended: Boolean,
)
