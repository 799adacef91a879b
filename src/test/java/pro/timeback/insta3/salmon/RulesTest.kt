/*
 * Plain JVM tests of the pure rules: RoutePolicy's handle normalisation and URL decisions, and
 * Gatekeeper's tickets and answers. The fixed now and seed arguments make every generated question
 * repeatable, so exact texts and answers can be asserted. Gatekeeper needs enter for a page before
 * it issues a ticket for it.
 */
package pro.timeback.insta3.salmon

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pro.timeback.insta3.salmon.RoutePolicy.Decision.ALLOW
import pro.timeback.insta3.salmon.RoutePolicy.Decision.BLOCK
import pro.timeback.insta3.salmon.RoutePolicy.Decision.HOME

class RulesTest {
    @Test
    fun profileHandlesAreNormalisedOrRefused() {
        // Trimmed, "@" dropped, lowercased; 30 characters pass but 31 do not, and reserved words,
        // edge or doubled dots and hyphens are refused.
        assertEquals("some.user", RoutePolicy.profile(" @Some.User "))
        assertEquals("a".repeat(30), RoutePolicy.profile("a".repeat(30)))
        for (bad in listOf("", "a".repeat(31), "explore", "a..b", ".ab", "ab.", "a-b")) {
            assertNull(bad, RoutePolicy.profile(bad))
        }
    }

    @Test
    fun routesAreAllowedSentHomeOrBlocked() {
        val site = "https://www.instagram.com"
        // Only https on www or bare instagram.com with no user info or port passes; path handles
        // are not lowercased, so /Ana/ is blocked, and the bare root maps to HOME.
        val expected = mapOf(
            "$site/direct/inbox/" to ALLOW, "https://instagram.com/ana/" to ALLOW, "$site/stories/ana/" to ALLOW,
            "$site/p/Ab_1-x/" to ALLOW, "$site/accounts/login/" to ALLOW, "$site/create/story/" to ALLOW,
            "$site/" to HOME, "$site/reels/" to BLOCK, "$site/explore/" to BLOCK, "$site/Ana/" to BLOCK,
            "$site/stories/Ana/" to BLOCK, "$site/direct/other/" to BLOCK, "$site/ana/tagged/" to BLOCK,
            "http://www.instagram.com/ana/" to BLOCK, "https://evil.com/ana/" to BLOCK,
            "https://x@www.instagram.com/ana/" to BLOCK, "$site:8443/ana/" to BLOCK, "$site/a b" to BLOCK,
        )
        expected.forEach { (url, decision) -> assertEquals(url, decision, RoutePolicy.decide(url)) }
    }

    @Test
    fun challengesGrowHarderWithRecentSuccesses() {
        val now = 100_000_000L
        fun question(successes: List<Long>, gentle: Boolean = false) =
            Gatekeeper(successes).apply { enter("page") }.request("page", "m", "s", gentle, now, 100)!!.run { question to answer }
        assertEquals("27 + 16" to 43, question(emptyList()))
        assertEquals("27 × 7" to 189, question(listOf(now - 1)))
        assertEquals("(27 × 16) − 12" to 420, question(listOf(now - 3, now - 2, now - 1)))
        assertEquals("27 + 16" to 43, question(listOf(now - 3, now - 2, now - 1), gentle = true))
        // Successes older than 30 minutes, or in the future, no longer count.
        assertEquals("27 + 16" to 43, question(listOf(now - 30 * 60_000, now + 1)))
        // A seed 10_000 lower gives the same question as seed 100.
        assertEquals(question(emptyList()), Gatekeeper().apply { enter("page") }.request("page", "m", "s", false, now, 100 - 10_000)!!.run { question to answer })
    }

    @Test
    fun onlyOneTicketForTheEnteredPageAndBoundedMedia() {
        val gate = Gatekeeper()
        assertNull(gate.request("page", "m", "s"))
        gate.enter("page")
        // Tickets are issued only for the entered page, with a non-empty media id and a
        // fingerprint of at most 4096 characters.
        assertNull(gate.request("other", "m", "s"))
        assertNull(gate.request("page", "", "s"))
        assertNull(gate.request("page", "m", "s".repeat(4097)))
        val ticket = gate.request("page", "m".repeat(100), "s".repeat(4096))!!
        // Only one ticket is live: a second request is refused until cancel, and the earlier
        // ticket object still keeps its page.
        assertNull(gate.request("page", "m", "s"))
        gate.cancel()
        assertEquals("page", gate.request("page", "m", "s")!!.page)
        assertEquals("page", ticket.page)
    }

    @Test
    fun answersCountOnceForTheLiveTicket() {
        val gate = Gatekeeper()
        gate.enter("page")
        val ticket = gate.request("page", "m", "s", now = 5_000, seed = 100)!!
        assertNull(gate.submit("other-id", "43", 6_000))
        assertNull(gate.submit(ticket.id, "42", 6_000))
        assertNull(gate.submit(ticket.id, "quarenta", 6_000))
        // Wrong ids, wrong numbers and non-numbers are rejected; " 043 " is trimmed and read as
        // 43.
        assertEquals(ticket, gate.submit(ticket.id, " 043 ", 6_000))
        // An accepted ticket cannot be answered twice, and the success is recorded at the submit
        // time, 6_000.
        assertNull(gate.submit(ticket.id, "43", 7_000))
        assertEquals(listOf(6_000L), gate.successes)

        val stale = gate.request("page", "m", "s", now = 8_000, seed = 100)!!
        gate.enter("next")
        // Entering another page voids the live ticket, even with its correct answer.
        assertNull(gate.submit(stale.id, stale.answer.toString(), 9_000))
        assertEquals(listOf(6_000L), gate.successes)
    }
}
