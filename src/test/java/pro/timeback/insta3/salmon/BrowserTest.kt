/*
 * Drives the browser screen under Robolectric, with StubWebView recording what the controller
 * gives the WebView. Page launches the activity, clicks one of home's buttons and finds the
 * resulting WebView, its shadow and the spinner. Its post method builds the JSON messages the
 * injected page script would send and hands them to the registered listener. ready plays a full
 * page arrival: commit, a ready message, then the answer to the controller's document id query.
 * Tests cover link filtering, document matching, the video gate, failure messages and lifecycle
 * forwarding.
 */
package pro.timeback.insta3.salmon

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import pro.timeback.insta3.salmon.stubs.StubWebView

/**
 * Both the base of every URL built here and the source origin given to the message listener.
 */
private const val SITE = "https://www.instagram.com"

/** The browser screen opened from home, with the page's side played by the test. */
private class Page(opening: String = "Mensagens", before: (ProfileStore) -> Unit = {}) {
    init {
        // Runs on a separate store before launch; what it writes is persisted, so the activity's
        // own store reads it in onCreate.
        before(ProfileStore(RuntimeEnvironment.getApplication()))
    }

    val controller = launch()
    val activity = controller.get().apply { click(opening) }
    val web = activity.views().filterIsInstance<WebView>().single()
    // Seeds the recorded history with the opened URL, so back and later pushes have a first entry.
    val shadow = Shadow.extract<StubWebView>(web).apply { pushEntryToHistory(web.url) }
    val progress = activity.views().filterIsInstance<ProgressBar>().single()

    fun post(type: String, vararg extra: Pair<String, Any>, page: String = "p1", document: String = "d1") {
        // extra is appended last, so a pair that repeats a standard key replaces it; url is always
        // the WebView's current URL.
        val body = JSONObject(mapOf("version" to 1, "type" to type, "pageID" to page, "url" to web.url, "androidDocument" to document) + extra)
        val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) = Unit
            override fun postMessage(message: ByteArray) = Unit
        }
        shadow.listener!!.onPostMessage(web, WebMessageCompat(body.toString()), Uri.parse(SITE), true, proxy)
    }

    /** The page at url is shown and says ready; its document id is confirmed as answered. */
    fun ready(url: String = web.url!!, page: String = "p1", document: String = "d1", answered: String = document) {
        // Only a different URL adds a history entry, so ready() with defaults keeps the history as
        // it is.
        if (url != web.url) shadow.pushEntryToHistory(url)
        shadow.webViewClient.onPageCommitVisible(web, url)
        post("ready", page = page, document = document)
        // After ready the controller asks the page for its document id; answering with a different
        // id imitates a stale document still reporting.
        assertEquals("window.__insta3AndroidDocument", shadow.lastEvaluatedJavascript)
        // quote produces the JSON string literal that evaluateJavascript would hand back, e.g.
        // "d1" in quotes.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(answered))
    }

    // True means the controller refused the navigation and the WebView must not load it.
    fun link(url: String) = shadow.webViewClient.shouldOverrideUrlLoading(web, request(url))

    fun loading() = progress.visibility == View.VISIBLE

    // The status TextView sits beside the spinner in the same row, at index 1.
    fun status() = ((progress.parent as ViewGroup).getChildAt(1) as TextView).text.toString()

    // The Mensagens button exists only on home, so its visible label tells the two screens apart.
    fun home() = "Mensagens" in activity.texts()

    fun question() = activity.texts().single { it.startsWith("Para ver o vídeo") }
}

private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @Test
    fun openShowsTheInboxAndSavedProfilesWithTheAdapter() {
        val inbox = Page()
        assertEquals("$SITE/direct/inbox/", inbox.web.url)
        assertTrue(inbox.loading())
        val script = inbox.shadow.script!!
        // The adapter code runs only in the top frame, and the shipped adapter.js follows that
        // guard unchanged.
        assertTrue(script.startsWith("if (window.top === window) {"))
        assertTrue(script.endsWith("}\n" + File("src/main/assets/adapter.js").readText()))

        // Each home button opens the saved handle's profile or stories page.
        for ((label, url) in listOf("Perfil" to "$SITE/ana/", "Stories" to "$SITE/stories/ana/")) {
            assertEquals(url, Page(label) { it.add("ana") }.web.url)
        }
    }

    @Test
    fun navigationIsFiltered() {
        val page = Page()
        page.ready()
        page.post("blockedLink")
        assertEquals("Stories, mensagens e posts ficam disponíveis. Explorar e Reels ficam fora do Insta3.0.", ShadowToast.getTextOfLatestToast())
        for (refused in listOf("$SITE/reels/", "$SITE/explore/", "https://example.com/")) {
            ShadowToast.reset()
            // Reels, explore and foreign hosts are all refused with the same toast.
            assertTrue(page.link(refused))
            assertEquals("Esse caminho fica fora do Insta3.0.", ShadowToast.getTextOfLatestToast())
        }
        // The page's own route into a conversation; a link to a profile; a reel sequence there goes
        // back to the conversation.
        page.shadow.pushEntryToHistory("$SITE/direct/t/42/")
        // A route message with a new page id for a conversation entry, then a profile link the
        // controller lets load.
        page.post("route", page = "p2")
        assertFalse(page.link("$SITE/ana/"))
        page.ready("$SITE/ana/", document = "d2")
        // A reelSequence block on the profile returns to the conversation, and the reload shows
        // the spinner again.
        page.post("blocked", "reason" to "reelSequence", document = "d2")
        assertEquals("$SITE/direct/t/42/", page.web.url)
        assertTrue(page.loading())
        page.ready(document = "d3")
        // A refusedPath block leaves the browser for home.
        page.post("blocked", "reason" to "refusedPath", document = "d3")
        assertTrue(page.home())

        val back = Page()
        back.ready()
        back.ready("$SITE/ana/", document = "d2")
        // First back returns to the inbox; Recarregar reloads it; back from the first entry closes
        // the browser.
        back.activity.onBackPressed()
        assertEquals("$SITE/direct/inbox/", back.web.url)
        back.activity.click("Recarregar")
        assertEquals("$SITE/direct/inbox/", back.shadow.lastLoadedUrl)
        assertTrue(back.loading())
        back.activity.onBackPressed()
        assertTrue(back.home())

        val bare = Page()
        // The bare site root is HOME, so the link is refused and home shown.
        assertTrue(bare.link("$SITE/"))
        assertTrue(bare.home())
        val homeButton = Page()
        homeButton.activity.click("Início")
        assertTrue(homeButton.home() && homeButton.shadow.wasDestroyCalled())
    }

    @Test
    fun readyIsAcceptedOnlyForTheLoadedDocument() {
        val page = Page { it.hideAds = false }
        // A mismatched id keeps the spinner; the matching d2 ends loading and sends the stored ads
        // setting, false here.
        page.ready(answered = "other")
        assertTrue(page.loading())
        page.ready(document = "d2")
        assertFalse(page.loading())
        assertEquals("window.__insta3?.setAds(false)", page.shadow.lastEvaluatedJavascript)
    }

    @Test
    fun theVideoGateAsksAndRecordsRightAnswers() {
        val page = Page()
        page.ready()
        page.post("gate", "mediaID" to "m", "fingerprint" to "f")
        assertEquals("window.__insta3?.pause()", page.shadow.lastEvaluatedJavascript)
        // Operands are read from the shown question so the test stays independent of how they are
        // chosen.
        val (first, second) = Regex("(\\d+) \\+ (\\d+)").find(page.question())!!.destructured
        page.activity.type("1")
        page.activity.click("Confirmar")
        assertEquals("Resposta errada.", page.activity.views().filterIsInstance<EditText>().single().error)
        page.activity.type("${first.toInt() + second.toInt()}")
        page.activity.click("Confirmar")
        // resolve receives pageID, mediaID, fingerprint and whether the gate passed.
        assertEquals("window.__insta3?.resolve(...[\"p1\",\"m\",\"f\",true])", page.shadow.lastEvaluatedJavascript)
        assertFalse(page.activity.texts().any { it.startsWith("Para ver o vídeo") })
        // A right answer is stored as one success, which makes the next question harder.
        assertEquals(1, ProfileStore(page.activity).getVideoSuccesses().size)

        page.post("gate", "mediaID" to "m2", "fingerprint" to "f2")
        // With one recent success the second gate multiplies; cancelling resolves it as failed.
        assertTrue("×" in page.question())
        page.activity.click("Cancelar")
        assertEquals("window.__insta3?.resolve(...[\"p1\",\"m2\",\"f2\",false])", page.shadow.lastEvaluatedJavascript)

        val gentle = Page { it.gentle = true }
        gentle.ready()
        gentle.post("gate", "mediaID" to "m", "fingerprint" to "f")
        // Gentle mode keeps addition even though the earlier tests stored successes in a separate
        // app run.
        assertTrue("+" in gentle.question())
    }

    @Test
    fun failuresShowTheirMessages() {
        val page = Page()
        // 28 seconds without ready trigger the load timeout; after ready, 12 silent seconds
        // trigger the filter message.
        ShadowLooper.idleMainLooper(28, TimeUnit.SECONDS)
        assertEquals("O Instagram demorou para responder. Verifique a conexão e tente novamente.", page.status())
        page.ready()
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
        assertEquals("O filtro parou de responder. Recarregue para continuar.", page.status())
        val client = page.shadow.webViewClient
        client.onReceivedError(page.web, request(page.web.url!!), object : WebResourceError() {
            // A host lookup failure, an HTTP 503 and a crashed renderer each replace the status
            // with their own message.
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        assertEquals("Não foi possível abrir o Instagram. Verifique sua conexão e tente novamente.", page.status())
        client.onReceivedHttpError(page.web, request(page.web.url!!), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null))
        assertEquals("O Instagram não respondeu corretamente. Tente novamente em alguns minutos.", page.status())
        client.onRenderProcessGone(page.web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertEquals("O navegador foi interrompido. Volte ao início e abra novamente.", page.status())
    }

    @Test
    fun lifecycleReachesTheBrowser() {
        val page = Page()
        page.ready()
        page.post("gate", "mediaID" to "m", "fingerprint" to "f")
        // Pausing pauses the WebView and the page's video and hides the open gate; destroy
        // suspends the page script before the WebView is destroyed.
        page.controller.pause()
        assertTrue(page.shadow.wasOnPauseCalled())
        assertEquals("window.__insta3?.pause()", page.shadow.lastEvaluatedJavascript)
        assertFalse(page.activity.texts().any { it.startsWith("Para ver o vídeo") })
        page.controller.resume()
        assertTrue(page.shadow.wasOnResumeCalled())
        page.controller.destroy()
        assertEquals("window.__insta3?.suspend()", page.shadow.lastEvaluatedJavascript)
        assertTrue(page.shadow.wasDestroyCalled())
    }
}
