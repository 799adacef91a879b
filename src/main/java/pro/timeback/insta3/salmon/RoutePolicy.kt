/*
 * Decides whether an Instagram URL may open, goes home or is blocked, and validates the profile
 * handles that ProfileStore also uses. decide accepts only https on the two Instagram hosts at the
 * default port. It then classifies the path segments and blocks any path it does not recognize.
 */
package pro.timeback.insta3.salmon

import java.net.URI

object RoutePolicy {
    enum class Decision { ALLOW, HOME, BLOCK }

    private val reserved = setOf(
        "accounts", "challenge", "checkpoint", "direct", "explore", "reels", "reel",
        "stories", "create", "p", "about", "legal", "privacy", "developer", "api",
        "graphql", "web", "oauth",
    )

    fun profile(raw: String): String? {
        val handle = raw.trim().removePrefix("@").lowercase()
        // The handle is trimmed, loses one leading @ and is lowercased before these checks, so
        // "@Foo" becomes "foo".
        if (handle.length !in 1..30 || handle in reserved || ".." in handle) return null
        return handle.takeIf { Regex("[a-z0-9_](?:[a-z0-9._]*[a-z0-9_])?").matches(it) }
    }

    fun decide(raw: String): Decision {
        return try {
            val uri = URI(raw)
            val instagram = setOf("www.instagram.com", "instagram.com")
            if (uri.scheme != "https" || uri.host?.lowercase() !in instagram || uri.rawUserInfo != null || uri.port !in setOf(-1, 443)) {
                return Decision.BLOCK
            }
            // Empty segments are dropped, so a trailing slash is ignored and "/" means home; the
            // query and fragment are never examined.
            val parts = uri.path.orEmpty().split("/").filter(String::isNotEmpty)
            when {
                parts.isEmpty() -> Decision.HOME
                parts[0] in setOf("accounts", "challenge", "checkpoint") -> Decision.ALLOW
                parts[0] == "direct" && parts.getOrNull(1) in setOf("inbox", "t", "new", "requests") -> Decision.ALLOW
                parts[0] == "stories" && parts.size == 2 && profile(parts[1]) == parts[1] -> Decision.ALLOW
                parts[0] == "create" && parts.size in 1..3 && parts.drop(1).all { it.matches(Regex("[A-Za-z0-9_-]+")) } -> Decision.ALLOW
                parts[0] in setOf("reel", "reels") -> Decision.BLOCK
                parts[0] == "p" && parts.size == 2 && parts[1].matches(Regex("[A-Za-z0-9_-]+")) -> Decision.ALLOW
                // The segment must already be a valid lowercase handle: "/Foo" normalizes to
                // "foo", which differs from the segment, so it is blocked.
                parts.size == 1 && profile(parts[0]) == parts[0] -> Decision.ALLOW
                else -> Decision.BLOCK
            }
        } catch (_: Exception) {
            // A malformed URL is blocked.
            Decision.BLOCK
        }
    }
}
