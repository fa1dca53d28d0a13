/*
 * Applies a call-log match to CRMPhoneCallAssistantModule, but only while the session it was made
 * for is still current and not ended. TelecomEventRouter turns the match into a session, and the
 * module's number is updated when that session has one. An outgoing call event carrying nextState
 * is then emitted if the session has a SIM label.
 */
package com.ixraro.crmmobileapp.callassistant

internal class StateTransitionCallback(
  private val sessionId: String,
  private val module: CRMPhoneCallAssistantModule,
  private val nextState: Int,
) : (CallLogMatch) -> Unit {
  override fun invoke(match: CallLogMatch) {
    val active = CallSessionManager.getCurrent() ?: return
    // A late match for a replaced or ended session is dropped without touching the module.
    if (active.sessionId != sessionId || active.ended) return
    val session = TelecomEventRouter.onCallLogResolved(
      direction = match.direction,
      phoneNumber = match.phoneNumber,
      simLabel = match.simLabel,
      timestampMs = match.timestampMs,
    ) ?: return
    // A blank session number keeps the number the module already holds.
    module.currentPhoneNumber = if (session.phoneNumber.isNotBlank()) {
      session.phoneNumber
    } else {
      module.currentPhoneNumber
    }
    // No event is sent without a SIM label, and the event is always typed outgoing, whatever
    // match.direction says.
    if (session.simLabel.isNotBlank()) {
      module.emitCallEvent(
        type = "outgoing",
        direction = "outgoing",
        phoneNumber = module.currentPhoneNumber,
        startedAt = module.currentStartedAt,
        endedAt = "",
        simLabel = session.simLabel,
        numberSource = "calllog_live",
        nativeStateFrom = module.previousState,
        nativeStateTo = nextState,
      )
    }
  }
}
