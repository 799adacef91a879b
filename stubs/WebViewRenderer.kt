/*
 * A stand-in for the WebView renderer, which Robolectric lacks; it is no renderer and runs no
 * JavaScript. The two androidx.webkit features that BrowserController needs are reported, the
 * message listener and the document-start script are kept on the WebView's shadow, where a test
 * posts the page's messages and reads the script, and the back/forward list answers null out of
 * range, as a real WebView does. robolectric.properties turns it on for every run.
 */
package pro.timeback.insta3.salmon.stubs

import android.webkit.WebBackForwardList
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class StubWebView : ShadowWebView() {
    var listener: WebViewCompat.WebMessageListener? = null
    var script: String? = null

    @Implementation
    override fun copyBackForwardList(): WebBackForwardList {
        val list = super.copyBackForwardList()
        return object : WebBackForwardList() {
            override fun getCurrentItem() = list.currentItem
            override fun getCurrentIndex() = list.currentIndex
            override fun getItemAtIndex(index: Int) = if (index in 0 until list.size) list.getItemAtIndex(index) else null
            override fun getSize() = list.size
            override fun clone() = this
        }
    }
}

@Implements(WebViewFeature::class)
class StubWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String) =
            feature == WebViewFeature.DOCUMENT_START_SCRIPT || feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class StubWebViewCompat {
    companion object {
        @JvmStatic
        @Implementation
        fun addWebMessageListener(web: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            Shadow.extract<StubWebView>(web).listener = listener
        }

        @JvmStatic
        @Implementation
        fun addDocumentStartJavaScript(web: WebView, script: String, origins: Set<String>): ScriptHandler {
            // Here remove() on the handler does nothing; the library's removes the script.
            Shadow.extract<StubWebView>(web).script = script
            return ScriptHandler {}
        }
    }
}
