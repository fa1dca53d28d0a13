/*
 * Checks the recorder module through its promise results. Without RECORD_AUDIO, starting a
 * recording is rejected. With it, each start returns its own token, and that token later finishes
 * that recording even after another start has replaced it. The start, stop and finish aliases
 * share one state. After the last finish, the module keeps that result and returns it again on
 * request. One CRMCallRecordingEvent is emitted per finished recording, in the order they finish.
 */
package com.ixraro.crmmobileapp.callassistant

import android.Manifest
import com.facebook.react.bridge.JavaOnlyMap
import com.ixraro.crmmobileapp.AppHost
import com.ixraro.crmmobileapp.TestPromise
import com.ixraro.crmmobileapp.asMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallRecorderTest {
  private val host = AppHost()
  private val recorder = host.module(CRMCallRecorderModule::class.java)

  private fun payload(vararg fields: Pair<String, Any>) = JavaOnlyMap(linkedMapOf(*fields))

  @Test
  fun recordingNeedsTheMicrophonePermission() {
    val promise = TestPromise()
    recorder.startCallRecording(payload("phoneNumber" to "5550106001"), promise)
    // The rejection carries the code "permission_denied" and no value.
    assertEquals("permission_denied", promise.rejectCode)
  }

  @Test
  fun recordingsStartAndFinishByTokenThroughEachAlias() {
    host.grant(Manifest.permission.RECORD_AUDIO)
    // The number is padded with spaces. The finished result later shows it trimmed, as
    // "5550106002".
    val first = TestPromise().also { recorder.startCallRecording(payload("phoneNumber" to " 5550106002 "), it) }.value.asMap()
    assertEquals("audio/mp4", first["mimeType"])
    // The token and the sessionId are the same value.
    assertEquals(first["token"], first["sessionId"])
    val second = TestPromise().also { recorder.startRecording(payload("phoneNumber" to "5550106003"), it) }.value.asMap()
    // The second start becomes the running recording, with a token different from the first.
    assertNotEquals(first["token"], second["token"])

    // The replaced recording still finishes by its token; the running one by no token at all.
    val finishedFirst = TestPromise().also { recorder.stopCallRecording(payload("token" to first["token"]!!), it) }.value.asMap()
    assertEquals("5550106002", finishedFirst["phoneNumber"])
    // A null payload finishes whichever recording is running.
    val finishedSecond = TestPromise().also { recorder.stopRecording(null, it) }.value.asMap()
    assertEquals("5550106003", finishedSecond["phoneNumber"])
    assertTrue((finishedSecond["uri"] as String).startsWith("file://"))

    // Finishing a token that has already finished returns the last finished recording, here the
    // second, not the first.
    val again = TestPromise().also { recorder.finishCallRecording(payload("token" to first["token"]!!), it) }.value.asMap()
    assertEquals(finishedSecond, again)
    // The last recording can be asked for again and again, by getLastRecording or a finish with nothing running.
    repeat(2) {
      assertEquals(finishedSecond, TestPromise().also { recorder.getLastRecording(null, it) }.value.asMap())
      assertEquals(finishedSecond, TestPromise().also { recorder.finishCallRecording(null, it) }.value.asMap())
    }
    // Only the two real finishes emit events. The repeated lookups above emit none.
    assertEquals(listOf("5550106002", "5550106003"),
      host.events.filter { it.first == "CRMCallRecordingEvent" }.map { it.second["phoneNumber"] })
  }
}
