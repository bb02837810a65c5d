/*
 * Exercises CallPresentationPolicy without Android, passing both clocks as plain millisecond
 * numbers, so lease, hide and expiry limits can be checked down to the millisecond.
 */
package com.evtazo.android

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Who presents an incoming call, the page or the native alert: the hand-off's rules. */
class CallPresentationPolicyTest {
    /**
     * Bound to credentials in "device:secret" form. A fresh, unbound policy refuses every claim.
     */
    private val policy = CallPresentationPolicy().apply { bind("PD-1:secret") }
    /**
     * "PC-" followed by n as 32 zero-padded hex digits; the short "PC-1" is refused.
     */
    private fun call(n: Int) = "PC-%032x".format(n)

    @Test
    fun webClaimHoldsALeaseThatAnotherDocumentTakesOver() {
        assertFalse(CallPresentationPolicy().claimWeb(call(1), "a", 0, 0, 60_000))
        assertFalse(policy.claimWeb("PC-1", "a", 0, 0, 60_000))
        // A first time argument equal to the expiry is refused.
        assertFalse(policy.claimWeb(call(1), "a", 60_000, 0, 60_000))
        assertTrue(policy.claimWeb(call(1), "a", 0, 1_000, 60_000))
        // a's claim at 1_000 keeps b out until 9_000. a's renewal at 5_000 moves that to 13_000,
        // when b takes over and a can no longer renew.
        assertFalse(policy.claimWeb(call(1), "b", 0, 8_999, 60_000))
        assertTrue(policy.renewWeb(call(1), "a", 0, 5_000))
        assertFalse(policy.claimWeb(call(1), "b", 0, 12_999, 60_000))
        assertTrue(policy.claimWeb(call(1), "b", 0, 13_000, 60_000))
        assertFalse(policy.renewWeb(call(1), "a", 0, 13_000))
        policy.releaseWeb(call(1), "a", 0)
        // a's release leaves the call waiting for the web while b holds it. Releasing document b
        // ends the wait.
        assertTrue(policy.waitingForWeb(call(1), 0, 13_000, true))
        policy.releaseDocument("b")
        assertFalse(policy.waitingForWeb(call(1), 0, 13_000, true))
    }

    @Test
    fun nativeReservesUnlessTheLiveWebClaimIsShownOrAnswering() {
        assertTrue(policy.claimWeb(call(2), "a", 0, 0, 60_000))
        assertFalse(policy.reserveNative(call(2), 0, 100, 60_000, true))
        assertTrue(policy.answeringWeb(call(2), "a", 0, 100))
        policy.hideDocument("a")
        // Once a is hidden, native stays refused until 8_100, which is 8_000 after a was marked
        // answering at 100.
        assertFalse(policy.reserveNative(call(2), 0, 8_099, 60_000, false))
        assertTrue(policy.reserveNative(call(2), 0, 8_100, 60_000, false))
        // While native holds the call the web cannot claim it. releaseNative hands it back, and
        // completeWeb ends the call for both sides.
        assertFalse(policy.claimWeb(call(2), "a", 0, 9_000, 60_000))
        assertTrue(policy.openNative(call(2), 0, 9_000, 60_000, true))
        policy.releaseNative(call(2), 0)
        assertTrue(policy.claimWeb(call(2), "a", 0, 9_000, 60_000))
        assertTrue(policy.completeWeb(call(2), "a", 0))
        assertFalse(policy.openNative(call(2), 0, 9_000, 60_000, false))
        assertFalse(policy.claimWeb(call(2), "a", 0, 9_000, 60_000))
    }

    @Test
    fun callsExpireWithinTwoMinutesAndAtMost32AreHeld() {
        // 32 live calls fill the policy, so a 33rd is refused. At a first time argument of 120_000
        // those calls have lapsed and the 33rd fits.
        for (n in 1..32) assertTrue(policy.claimWeb(call(n), "a", 0, 0, 600_000))
        assertFalse(policy.reserveNative(call(33), 0, 0, 600_000, false))
        assertTrue(policy.renewWeb(call(1), "a", 119_999, 0))
        assertFalse(policy.renewWeb(call(1), "a", 120_000, 0))
        assertTrue(policy.reserveNative(call(33), 120_000, 0, 600_000, false))
        policy.bind("PD-2:secret")
        // After binding another device, the web claims call 33 although native had reserved it
        // under the previous binding.
        assertTrue(policy.claimWeb(call(33), "a", 120_000, 0, 600_000))
    }
}
