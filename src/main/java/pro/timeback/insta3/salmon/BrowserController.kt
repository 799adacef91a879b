/*
 * Runs an Instagram WebView limited to the two Instagram origins, injects an adapter script at
 * document start, and exchanges JSON messages with it through a web message listener. Each
 * accepted navigation calls invalidate, which bumps a generation counter and clears readiness. A
 * page counts as ready only after its commit is visible and its injected document id is read back.
 * After that, route, gate, heartbeat and cancel messages are honoured only from that document.
 * Gate messages hand a ticket to the host through ticketChanged, and the host answers with submit
 * or cancelGate. A main-looper watchdog turns stalled heartbeats or slow loads into failure
 * states.
 */
package pro.timeback.insta3.salmon

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import org.json.JSONArray
import org.json.JSONObject

internal class BrowserController(
    val web: WebView,
    private val store: ProfileStore,
    private val state: (String?, Boolean) -> Unit,
    private val home: () -> Unit,
    private val notice: (String) -> Unit,
    private val ticketChanged: (GateTicket?) -> Unit,
) {
    /**
     * Every WebView callback and the watchdog run on this main-thread handler, so the mutable
     * fields below are touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Seeded with the stored success count; submit writes the updated count back to the store.
     */
    private val gate = Gatekeeper(store.getVideoSuccesses())
    /**
     * Used to scope both the listener and the injected script, and again to check each message's
     * origin after trimming a trailing slash.
     */
    private val origins = setOf("https://www.instagram.com", "https://instagram.com")
    private var supported: Boolean
    private var active = true
    private var foreground = true
    private var ready = false
    private var committed = false
    /**
     * Captured before the asynchronous document-id read, so a navigation that happens in between
     * discards the stale result.
     */
    private var generation = 0
    /**
     * Document id accepted at ready; every later non-ready message must carry the same id.
     */
    private var document: String? = null
    private var heartbeat = 0L
    /**
     * Zero means no load is being timed; otherwise it is the elapsed time at which the current
     * load began.
     */
    private var started = 0L
    private var conversation: String? = null
    private var requested = ""
    /**
     * A ready message that arrives before the page commit is visible is parked here and replayed
     * from onPageCommitVisible.
     */
    private var pendingReady: String? = null
    private var rendererLost = false

    /**
     * Polls every 3 s. For example, if the last heartbeat was at 10 s, a check at 19.5 s sees 9.5
     * s > 9 s and fails. fail clears ready and started, so neither branch repeats until a new load
     * or ready.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            if (!active) return
            val elapsed = SystemClock.elapsedRealtime()
            if (foreground && ready && elapsed - heartbeat > 9_000) {
                fail("O filtro parou de responder. Recarregue para continuar.")
            } else if (foreground && !ready && started > 0 && elapsed - started > 25_000) {
                started = 0
                fail("O Instagram demorou para responder. Verifique a conexão e tente novamente.")
            }
            // Reschedules itself while active; close removes it with removeCallbacksAndMessages.
            handler.postDelayed(this, 3_000)
        }
    }

    init {
        WebView.setWebContentsDebuggingEnabled(false)
        web.settings.apply {
            @Suppress("SetJavaScriptEnabled")
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframe loads are allowed only for https, about, blob and data schemes;
                // returning true cancels any other scheme.
                if (!request.isForMainFrame) return request.url.scheme !in setOf("https", "about", "blob", "data")
                val url = request.url.toString()
                // For the main frame, only ALLOW lets the load proceed, after resetting
                // per-document state; HOME and BLOCK fall through to return true, which cancels
                // the navigation.
                when (RoutePolicy.decide(url)) {
                    RoutePolicy.Decision.ALLOW -> {
                        invalidate()
                        return false
                    }
                    RoutePolicy.Decision.HOME -> home()
                    RoutePolicy.Decision.BLOCK -> notice("Esse caminho fica fora do Insta3.0.")
                }
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, icon: Bitmap?) {
                if (!active) return
                // Second check for loads that reach the page without passing the override above; a
                // null or non-allowed URL is stopped and sent home.
                if (url == null || RoutePolicy.decide(url) != RoutePolicy.Decision.ALLOW) {
                    view.stopLoading()
                    home()
                    return
                }
                invalidate()
            }

            override fun onPageCommitVisible(view: WebView, url: String?) {
                // A commit for any URL other than the current one is ignored, so a parked ready
                // message cannot be released by an old page.
                if (!active || url != web.url) return
                committed = true
                pendingReady?.let {
                    pendingReady = null
                    receive(it)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) fail("Não foi possível abrir o Instagram. Verifique sua conexão e tente novamente.")
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                if (request.isForMainFrame && response.statusCode >= 400) fail("O Instagram não respondeu corretamente. Tente novamente em alguns minutos.")
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Returning true tells WebView the app handled the renderer loss; rendererLost
                // then blocks evaluate and reload.
                rendererLost = true
                fail("O navegador foi interrompido. Volte ao início e abra novamente.")
                return true
            }
        }

        // Both features are required. Without them, open reports an update message instead of
        // loading.
        supported = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        if (supported) {
            WebViewCompat.addWebMessageListener(web, "insta3Android", origins) { _, message, sourceOrigin, isMainFrame, _ ->
                if (!isMainFrame || sourceOrigin.toString().trimEnd('/') !in origins || message.type != WebMessageCompat.TYPE_STRING) return@addWebMessageListener
                message.data?.let(::receive)
            }
            val script = runCatching { web.context.assets.open("adapter.js").bufferedReader().use { it.readText() } }.getOrNull()
            // A missing or unreadable adapter asset disables the controller the same way missing
            // WebView features do.
            if (script == null) supported = false
            // The prelude routes the adapter's webkit-style messages to the Android listener, tagged with this document's id.
            else WebViewCompat.addDocumentStartJavaScript(web,
                "if (window.top === window) {\n" +
                    "  window.__insta3AndroidDocument = crypto.randomUUID();\n" +
                    "  window.webkit = window.webkit || {};\n" +
                    "  window.webkit.messageHandlers = window.webkit.messageHandlers || {};\n" +
                    "  window.webkit.messageHandlers.insta3 = {postMessage: body => {\n" +
                    "    body.androidDocument = window.__insta3AndroidDocument;\n" +
                    "    window.insta3Android.postMessage(JSON.stringify(body));\n" +
                    "  }};\n" +
                    "}\n" + script, origins)
        }
        handler.post(watchdog)
    }

    fun open(url: String) {
        // Non-allowed URLs are ignored silently; requested is kept as the fallback target for
        // reload and for the blocked handler.
        if (RoutePolicy.decide(url) != RoutePolicy.Decision.ALLOW) return
        requested = url
        if (!supported) {
            state("Atualize o Android System WebView e o Chrome para usar os filtros deste app.", false)
            return
        }
        invalidate()
        web.loadUrl(url)
    }

    fun reload() {
        if (!supported || rendererLost) {
            notice("Volte ao início e abra novamente após atualizar o WebView.")
            return
        }
        // Reloads the current URL if it is still allowed, otherwise the last URL passed to open.
        val target = web.url?.takeIf { RoutePolicy.decide(it) == RoutePolicy.Decision.ALLOW } ?: requested
        invalidate()
        web.loadUrl(target)
    }

    fun back() {
        val history = web.copyBackForwardList()
        // At the first history entry, index -1 is out of range and yields null, so the user is
        // sent home.
        val previous = history.getItemAtIndex(history.currentIndex - 1)?.url
        if (previous == null || RoutePolicy.decide(previous) != RoutePolicy.Decision.ALLOW) home()
        else {
            invalidate()
            web.goBack()
        }
    }

    /**
     * Resets all per-document state. Setting started arms the 25 s load watchdog, and state(null,
     * true) reports loading.
     */
    private fun invalidate() {
        generation += 1
        ready = false
        document = null
        committed = false
        pendingReady = null
        started = SystemClock.elapsedRealtime()
        gate.leave()
        ticketChanged(null)
        state(null, true)
    }

    /**
     * Clears ready and started, which stops both watchdog branches, drops any gate ticket, and
     * pauses the page script.
     */
    private fun fail(message: String) {
        if (!active) return
        ready = false
        started = 0
        gate.leave()
        ticketChanged(null)
        evaluate("window.__insta3?.pause()")
        state(message, false)
    }

    private fun receive(message: String) {
        // Rejects messages longer than 10,000 characters, non-JSON input, any version other than
        // 1, page or document ids outside 1..100 characters, and URLs that differ from the
        // WebView's current URL.
        if (!active || message.length > 10_000) return
        val event = runCatching { JSONObject(message) }.getOrNull() ?: return
        val type = event.optString("type")
        val page = event.optString("pageID")
        val androidDocument = event.optString("androidDocument")
        val url = event.optString("url")
        if (event.optInt("version") != 1 || page.length !in 1..100 || androidDocument.length !in 1..100 || url != web.url) return
        if (RoutePolicy.decide(url) != RoutePolicy.Decision.ALLOW) {
            home()
            return
        }
        if (type == "ready") {
            if (!committed) {
                pendingReady = message
                return
            }
            val activeGeneration = generation
            // Reads the id back from the page itself, so a ready message is trusted only if the
            // live document holds the same id.
            web.evaluateJavascript("window.__insta3AndroidDocument") { value ->
                if (!active || generation != activeGeneration || value != JSONObject.quote(androidDocument) || web.url != url) return@evaluateJavascript
                document = androidDocument
                gate.enter(page)
                heartbeat = SystemClock.elapsedRealtime()
                ready = true
                started = 0L
                rememberConversation(url)
                ticketChanged(null)
                state(null, false)
                evaluate("window.__insta3?.setAds(${store.hideAds})")
            }
            return
        }
        if (document != androidDocument) return
        when (type) {
            "route" -> {
                gate.enter(page)
                rememberConversation(url)
                ticketChanged(null)
                heartbeat = SystemClock.elapsedRealtime()
                ready = true
                state(null, false)
            }
            "gate" -> {
                // Gate requests count only while in the foreground, ready, and on the gate's
                // current page; a null ticket from the gate means no prompt.
                if (!foreground || !ready || gate.page != page) return
                val ticket = gate.request(page, event.optString("mediaID"), event.optString("fingerprint"), store.gentle) ?: return
                evaluate("window.__insta3?.pause()")
                ticketChanged(ticket)
            }
            "blockedLink" -> if (gate.page == page) notice("Stories, mensagens e posts ficam disponíveis. Explorar e Reels ficam fora do Insta3.0.")
            "blocked" -> {
                // For reelSequence, reloads the last direct-message URL (or the opened URL) unless
                // it is itself a /reel/ path; every other case goes home.
                val destination = conversation ?: requested
                if (event.optString("reason") == "reelSequence" && RoutePolicy.decide(destination) == RoutePolicy.Decision.ALLOW && !Uri.parse(destination).path.orEmpty().startsWith("/reel/")) {
                    invalidate()
                    web.loadUrl(destination)
                } else home()
            }
            "heartbeat" -> if (gate.page == page) heartbeat = SystemClock.elapsedRealtime()
            "cancel" -> if (gate.page == page) {
                gate.cancel()
                ticketChanged(null)
            }
        }
    }

    private fun rememberConversation(url: String) {
        // Only /direct/ paths are remembered, as a return point for the blocked handler.
        if (Uri.parse(url).path.orEmpty().startsWith("/direct/")) conversation = url
    }

    /**
     * Returns false when not ready, when in the background, or when the gate rejects the answer;
     * on success it persists the count and tells the page the media is allowed.
     */
    fun submit(id: String, answer: String): Boolean {
        if (!ready || !foreground) return false
        val ticket = gate.submit(id, answer) ?: return false
        store.setVideoSuccesses(gate.successes)
        resolve(ticket, true)
        ticketChanged(null)
        return true
    }

    fun cancelGate() {
        // Tells the page the pending ticket is denied before the gate forgets it.
        gate.pending?.let { resolve(it, false) }
        gate.cancel()
        ticketChanged(null)
    }

    private fun resolve(ticket: GateTicket, allowed: Boolean) {
        // Spreads a JSON array into the call arguments, e.g. resolve(...["p1","m1","src",true]).
        evaluate("window.__insta3?.resolve(...${JSONArray().put(ticket.page).put(ticket.media).put(ticket.source).put(allowed)})")
    }

    private fun evaluate(script: String) {
        // Fire-and-forget; a no-op after close or after the renderer is lost.
        if (active && !rendererLost) web.evaluateJavascript(script, null)
    }

    fun pause() {
        foreground = false
        // Any open gate is denied, so a ticket never survives going to the background.
        cancelGate()
        evaluate("window.__insta3?.pause()")
        web.onPause()
        CookieManager.getInstance().flush()
    }

    fun resume() {
        foreground = true
        val now = SystemClock.elapsedRealtime()
        // Restarts the heartbeat and load timers so time spent in the background does not trip the
        // watchdog.
        heartbeat = now
        if (started > 0) started = now
        web.onResume()
    }

    fun close() {
        // Runs before active is cleared, because evaluate does nothing once active is false.
        evaluate("window.__insta3?.suspend()")
        active = false
        gate.leave()
        ticketChanged(null)
        handler.removeCallbacksAndMessages(null)
        web.stopLoading()
        CookieManager.getInstance().flush()
        // After destroy the WebView cannot be reused, so this controller must not be called again.
        web.destroy()
    }
}
