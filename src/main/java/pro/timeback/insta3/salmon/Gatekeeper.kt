/*
 * Gates media on the entered page behind an arithmetic question, with at most one ticket pending
 * at a time. enter and leave set or clear the page and drop any pending ticket, and request only
 * issues a ticket for the page last entered. A correct submit consumes the ticket and records its
 * time, and the records from the last thirty minutes make later questions harder.
 */
package pro.timeback.insta3.salmon

import java.util.UUID
import kotlin.random.Random

class Gatekeeper(savedSuccesses: List<Long> = emptyList()) {
    var page: String? = null
        private set
    var pending: GateTicket? = null
        private set
    private val history = savedSuccesses.toMutableList()
    val successes: List<Long>
        get() = history.toList()

    fun enter(id: String) {
        page = id
        pending = null
    }

    fun leave() {
        page = null
        pending = null
    }

    fun cancel() {
        pending = null
    }

    fun request(
        page: String,
        media: String,
        source: String,
        gentle: Boolean = false,
        now: Long = System.currentTimeMillis(),
        seed: Int = Random.nextInt(10_000),
    ): GateTicket? {
        if (this.page != page || pending != null || media.length !in 1..100 || source.length !in 1..4096) {
            return null
        }
        // Drops times older than thirty minutes and any time later than now.
        history.removeAll { now - it !in 0 until WINDOW_MS }
        val choice = Math.floorMod(seed, 10_000)
        // first falls in 12..28 and second in 11..23; for seed 40, first = 18 and second = 13.
        val first = 12 + choice % 17
        val second = 11 + (choice / 17) % 13
        // The question gets harder the more successes fall inside the recent window.
        val (question, answer) = when {
            // Seed 40 gives 18 + 13 = 31. With one or two recent successes it gives 18 × 3 = 54,
            // and from three on it gives (18 × 13) − 15 = 219.
            gentle || history.isEmpty() -> Pair("$first + $second", first + second)
            history.size < 3 -> {
                val multiplier = 3 + choice % 8
                Pair("$first × $multiplier", first * multiplier)
            }
            else -> {
                val subtract = 11 + choice % 9
                Pair("($first × $second) − $subtract", first * second - subtract)
            }
        }
        return GateTicket(UUID.randomUUID().toString(), page, media, source, question, answer).also {
            pending = it
        }
    }

    fun submit(id: String, answer: String, now: Long = System.currentTimeMillis()): GateTicket? {
        val current = pending ?: return null
        // A wrong or non-numeric answer keeps the ticket pending for another try.
        if (current.id != id || current.page != page || answer.trim().toIntOrNull() != current.answer) {
            return null
        }
        pending = null
        history.removeAll { now - it !in 0 until WINDOW_MS }
        history.add(now)
        return current
    }

    private companion object {
        const val WINDOW_MS = 30L * 60L * 1000L
    }
}
