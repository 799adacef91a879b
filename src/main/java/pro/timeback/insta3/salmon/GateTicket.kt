/*
 * Immutable record of one issued question: page, media, source, prompt and expected answer.
 */
package pro.timeback.insta3.salmon

data class GateTicket(
    val id: String,
    val page: String,
    val media: String,
    val source: String,
    val question: String,
    val answer: Int,
)
