/*
 * Launches the app from its manifest launcher intent and checks the home screen and what
 * ProfileStore persists across launches. The top-level helpers find views by walking the window's
 * view tree anew on each call, which matters because showHome rebuilds the tree after every
 * change. BrowserTest reuses launch and these helpers as well. Tests cover adding and starring
 * profiles, the two settings and reading a stored list that holds bad entries.
 */
package pro.timeback.insta3.salmon

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController

/** MainActivity as Android launches it: the launcher intent that the manifest declares. */
fun launch(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // Fails at once if the manifest declares no launcher activity for the package.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // setup takes the activity through create, start and resume, so home is already built and
    // visible.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun Activity.views(): List<View> {
    val found = mutableListOf<View>()
    // Pre-order walk: containers are listed before their children, and the containers themselves
    // are included.
    fun walk(view: View) {
        found += view
        if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
    }
    walk(window.decorView)
    return found
}

/**
 * Buttons and EditTexts are TextViews, so their labels are included; views inside a GONE panel are
 * dropped by isShown.
 */
fun Activity.texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

fun Activity.click(label: String) = views().filterIsInstance<Button>().first { it.isShown && it.text == label }.performClick()

/**
 * On home the first shown field is the handle box; on the browser screen it is the gate's answer
 * field.
 */
fun Activity.type(text: String) = views().filterIsInstance<EditText>().first { it.isShown }.setText(text)

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun startShowsHome() {
        val home = launch().get()
        assertTrue(home.texts().containsAll(listOf("Adicionar", "Mensagens", "Ocultar anúncios", "Desafios suaves")))
        val icon = home.views().filterIsInstance<ImageView>().single().drawable
        assertEquals(R.drawable.brand_icon, Shadows.shadowOf(icon).createdFromResId)
    }

    @Test
    fun profilesAreAddedAndFavouritesSurviveARestart() {
        val home = launch().get()
        // " @Some.User " is stored as some.user, so adding "some.user" afterwards leaves only two
        // entries.
        home.type(" @Some.User ")
        home.click("Adicionar")
        home.type("other_1")
        home.click("Adicionar")
        home.type("some.user")
        home.click("Adicionar")
        for (refused in listOf("", "explore", "a..b")) {
            home.type(refused)
            home.click("Adicionar")
            assertEquals("Perfil inválido.", home.views().filterIsInstance<EditText>().first().error)
        }
        assertEquals(listOf("@some.user", "@other_1"), home.texts().filter { it.startsWith("@") })
        // Index 1 is other_1's star; starring it moves that profile to the top of the list.
        home.views().filterIsInstance<Button>().filter { it.text == "☆" }[1].performClick()
        assertEquals(listOf("@other_1", "@some.user"), home.texts().filter { it.startsWith("@") })
        // The stored list keeps insertion order; only the home screen sorts favorites first.
        assertEquals(
            listOf(SavedProfile("some.user"), SavedProfile("other_1", true)),
            ProfileStore(home).profiles,
        )
    }

    @Test
    fun settingsSurviveARestart() {
        val home = launch().get()
        // Clicking both switches flips hideAds to false and gentle to true, read back from a new
        // store.
        home.views().filterIsInstance<Switch>().forEach { it.performClick() }
        val store = ProfileStore(home)
        assertEquals(false, store.hideAds)
        assertEquals(true, store.gentle)
    }

    @Test
    fun storedProfilesAreRecheckedAndACorruptListKeepsWhatWasRead() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("insta3-personal", 0).edit()
            .putString("profiles", """[{"handle":"@Ana","favorite":true},{"handle":"reels"},{"handle":"ana"},{"handle":"bob"},7,{"handle":"carl"}]""")
            .putString("videoSuccesses", "[1, \"x\"]")
            .commit()
        val store = ProfileStore(app)
        assertEquals(listOf(SavedProfile("ana", true), SavedProfile("bob")), store.profiles)
        // This success list is read back as empty.
        assertEquals(emptyList<Long>(), store.getVideoSuccesses())
    }
}
