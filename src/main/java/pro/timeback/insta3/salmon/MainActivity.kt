/*
 * Builds both screens as plain view trees and swaps them with setContentView, keeping at most one
 * BrowserController alive at a time. Home reads profiles and the two settings from ProfileStore,
 * and every edit writes to the store and then rebuilds home from it. Opening a link closes nothing
 * itself, because it is only reachable from home, where showHome has already closed any earlier
 * browser. The controller gets callbacks for its status line, for going home, for toasts and for
 * the gate panel. The activity's pause, resume, back and destroy events are forwarded to the
 * controller.
 */
package pro.timeback.insta3.salmon

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * The screens are built in code: home (saved profiles and settings) and the browser, with its gate
 * panel.
 */
class MainActivity : Activity() {
    /**
     * Created in onCreate before showHome; being lateinit, any use before that throws.
     */
    private lateinit var store: ProfileStore
    /**
     * Non-null only while the browser screen shows; closeBrowser clears it, so the forwarded
     * lifecycle calls become no-ops on home.
     */
    private var browser: BrowserController? = null
    /**
     * Panel of the current browser screen; showGate quietly does nothing while this is null.
     */
    private var gatePanel: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        store = ProfileStore(this)
        showHome()
    }

    fun showHome() {
        // Closing first stops an open controller and drops the old gate panel before the view tree
        // is replaced.
        closeBrowser()
        val handle = EditText(this).apply { hint = "@perfil" }
        val home = column(
            ImageView(this).apply { setImageResource(R.drawable.brand_icon) },
            row(handle, button("Adicionar") {
                // add returns false for handles it refuses (empty, "explore", "a..b" in HomeTest);
                // on success the rebuild also clears the field.
                if (store.add(handle.text.toString())) showHome() else handle.error = "Perfil inválido."
            }),
            button("Mensagens") { open("https://www.instagram.com/direct/inbox/") },
        )
        // Descending on a Boolean puts favorites first, and the sort is stable, so the stored
        // order holds within each group: stored [some.user, other_1(★)] shows other_1 first.
        store.profiles.sortedByDescending { it.favorite }.forEach { profile ->
            home.addView(row(
                TextView(this).apply { text = "@${profile.handle}" },
                button(if (profile.favorite) "★" else "☆") {
                    // Mutates the profile object held in store.profiles, so save() persists the
                    // toggle without any lookup by handle.
                    profile.favorite = !profile.favorite
                    store.save()
                    showHome()
                },
                button("Perfil") { open("https://www.instagram.com/${profile.handle}/") },
                button("Stories") { open("https://www.instagram.com/stories/${profile.handle}/") },
            ))
        }
        // Each toggle is written straight to the store; settingsSurviveARestart reads the new
        // values back from a fresh ProfileStore.
        home.addView(switch("Ocultar anúncios", store.hideAds) { store.hideAds = it })
        home.addView(switch("Desafios suaves", store.gentle) { store.gentle = it })
        setContentView(ScrollView(this).apply { addView(home) })
    }

    private fun open(url: String) {
        val status = TextView(this)
        val progress = ProgressBar(this)
        // Height 0 with weight 1 lets the page take whatever height the button row, status row and
        // gate panel leave.
        val web = WebView(this).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) }
        // Hidden until showGate receives a ticket; the GONE panel takes no space above the page.
        val panel = column().apply { visibility = View.GONE }
        gatePanel = panel
        setContentView(column(
            row(button("Início") { showHome() }, button("Recarregar") { browser?.reload() }),
            row(progress, status),
            panel,
            web,
        ))
        // A null message empties the status line; loading alone decides whether the spinner shows.
        val state = { message: String?, loading: Boolean ->
            status.text = message.orEmpty()
            progress.visibility = if (loading) View.VISIBLE else View.GONE
        }
        // The controller is kept before it starts loading, so Recarregar and the lifecycle hooks
        // reach it at once.
        browser = BrowserController(web, store, state, ::showHome, ::toast, ::showGate).also { it.open(url) }
    }

    /**
     * A null ticket hides the panel; otherwise the old views are cleared first, so only one
     * question ever shows.
     */
    fun showGate(ticket: GateTicket?) {
        val panel = gatePanel ?: return
        panel.removeAllViews()
        panel.visibility = if (ticket == null) View.GONE else View.VISIBLE
        if (ticket == null) return
        val answer = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        panel.addView(TextView(this).apply { text = "Para ver o vídeo, quanto é ${ticket.question}?" })
        panel.addView(answer)
        panel.addView(row(
            button("Confirmar") {
                // Any result other than true, including no browser at all, marks the field wrong
                // and leaves the panel open.
                if (browser?.submit(ticket.id, answer.text.toString()) != true) answer.error = "Resposta errada."
            },
            button("Cancelar") { browser?.cancelGate() },
        ))
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    @Deprecated("Back goes through the browser's own history while it shows.")
    override fun onBackPressed() {
        // Falls back to the default back handling when there is no browser or back() yields null.
        browser?.back() ?: super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        browser?.pause()
    }

    override fun onResume() {
        super.onResume()
        browser?.resume()
    }

    override fun onDestroy() {
        // The controller is closed while the activity is still alive, before the framework's own
        // teardown.
        closeBrowser()
        super.onDestroy()
    }

    private fun closeBrowser() {
        browser?.close()
        browser = null
        gatePanel = null
    }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach(::addView)
    }

    /**
     * A LinearLayout is horizontal by default, so no orientation is set here.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply { views.forEach(::addView) }

    private fun button(label: String, action: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { action() }
    }

    private fun switch(label: String, on: Boolean, change: (Boolean) -> Unit) = Switch(this).apply {
        text = label
        // The state is set before the listener is attached, so restoring the stored value never
        // writes it back.
        isChecked = on
        setOnCheckedChangeListener { _, checked -> change(checked) }
    }
}
