/*
 * Tests CallSessionManager's timing rules with explicit millisecond timestamps, clearing its
 * shared singleton state before each test. upsert continues the current session when an event
 * comes within 20 seconds in the same or an unknown direction, and starts a new session otherwise
 * or once the session has ended. shouldEmitEvent drops a repeat of the same event, direction and
 * number within 1.8 seconds, comparing the event name without case and the number after
 * normalising.
 */
package com.ixraro.crmmobileapp.callassistant

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: Kotlin's Random looks for Android's Build class, which only the sandbox can load.
@RunWith(RobolectricTestRunner::class)
class CallSessionManagerTest {
  /**
   * CallSessionManager is a singleton shared by all tests, so it is cleared before each one.
   */
  @Before
  fun clear() = CallSessionManager.clear()

  /**
   * Fills the remaining fields with "test" and empty strings. start = false asks upsert not to
   * open a session.
   */
  private fun event(direction: String?, number: String?, at: Long, start: Boolean = true) =
    CallSessionManager.upsert("test", direction, "", number, "", at, start)

  @Test
  fun sessionsContinueWithinTwentySecondsInTheSameDirectionAndOtherwiseStartAnew() {
    // With no current session and start false, upsert returns null.
    assertNull(event("incoming", "5550105001", 1_000_000, start = false))
    val first = event("incoming", "+1 555 010 5001", 1_000_000)!!
    // An "unknown" direction and an empty number 20,000 ms later join the session and keep its
    // direction and normalised number.
    val sameCall = event("unknown", "", 1_020_000)!!
    assertEquals(first.sessionId, sameCall.sessionId)
    assertEquals("+15550105001", sameCall.phoneNumber)
    assertEquals("incoming", sameCall.direction)
    assertTrue(CallSessionManager.isSessionActive(first.sessionId))

    // 20,001 ms after the previous event, the same direction starts a new session.
    assertNotEquals(first.sessionId, event("incoming", "5550105001", 1_040_001)!!.sessionId)
    val outgoing = event("outgoing", "5550105002", 1_040_002)!!
    assertEquals("outgoing", outgoing.callType)

    // markEnded closes the session, so an event only 1 ms later starts a new one.
    CallSessionManager.markEnded(1_040_003)
    assertFalse(CallSessionManager.isSessionActive(outgoing.sessionId))
    assertNotEquals(outgoing.sessionId, event("outgoing", "5550105002", 1_040_004)!!.sessionId)
  }

  @Test
  fun repeatedEventsAreSuppressedWithinOnePointEightSeconds() {
    assertTrue(CallSessionManager.shouldEmitEvent("ringing", "incoming", "+1 555 010 5003", 2_000_000))
    // This is a repeat at exactly 1,800 ms, differing only in the case of "Ringing" and in how the
    // number is written.
    assertFalse(CallSessionManager.shouldEmitEvent("Ringing", "incoming", "+1 (555) 010-5003", 2_001_800))
    // The same number in another direction is not a repeat.
    assertTrue(CallSessionManager.shouldEmitEvent("ringing", "outgoing", "+15550105003", 2_001_800))
    // This comes 3,601 ms after the first emit and 1,801 ms after the last repeat, so it is
    // emitted.
    assertTrue(CallSessionManager.shouldEmitEvent("ringing", "incoming", "+15550105003", 2_003_601))
  }
}
