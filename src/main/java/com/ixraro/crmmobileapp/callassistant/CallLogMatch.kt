/*
 * One call-log hit: number, direction, SIM label and time in milliseconds, which
 * StateTransitionCallback reads.
 */
package com.ixraro.crmmobileapp.callassistant

data class CallLogMatch(
  val phoneNumber: String,
  val direction: String,
  val simLabel: String,
  val timestampMs: Long,
)
