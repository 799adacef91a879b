/*
 * Keeps saved profile handles, two flags and video success times in a private SharedPreferences
 * file, storing the lists as JSON strings. Loading normalizes each stored handle through
 * RoutePolicy.profile and skips invalid handles and duplicates. Changes to the in-memory list,
 * including a SavedProfile favorite flag, reach storage only when save rewrites the whole list.
 */
package pro.timeback.insta3.salmon

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class ProfileStore(context: Context) {
    private val prefs = context.getSharedPreferences("insta3-personal", Context.MODE_PRIVATE)
    private val savedProfiles = arrayListOf<SavedProfile>()
    val profiles: List<SavedProfile> get() = savedProfiles

    init {
        // A parse failure stops loading but keeps the profiles read before it.
        runCatching {
            val list = JSONArray(prefs.getString("profiles", "[]"))
            for (index in 0 until list.length()) {
                val item = list.getJSONObject(index)
                val profile = RoutePolicy.profile(item.optString("handle")) ?: continue
                if (savedProfiles.none { it.handle == profile }) {
                    savedProfiles.add(SavedProfile(profile, item.optBoolean("favorite")))
                }
            }
        }
    }

    /**
     * Unreadable stored data yields an empty list.
     */
    fun getVideoSuccesses(): List<Long> = runCatching {
        val list = JSONArray(prefs.getString("videoSuccesses", "[]"))
        (0 until list.length()).map { list.getLong(it) }
    }.getOrDefault(emptyList())

    fun setVideoSuccesses(value: List<Long>) {
        prefs.edit().putString("videoSuccesses", JSONArray(value).toString()).apply()
    }

    /**
     * When unset, ads are hidden by default and gentle mode is off.
     */
    var hideAds: Boolean
        get() = prefs.getBoolean("hideAds", true)
        set(value) = prefs.edit().putBoolean("hideAds", value).apply()

    var gentle: Boolean
        get() = prefs.getBoolean("gentle", false)
        set(value) = prefs.edit().putBoolean("gentle", value).apply()

    /**
     * An invalid handle is refused with false; a handle already saved is kept once.
     */
    fun add(raw: String): Boolean {
        val handle = RoutePolicy.profile(raw) ?: return false
        if (savedProfiles.none { it.handle == handle }) savedProfiles.add(SavedProfile(handle))
        // Saves even for a duplicate, rewriting the unchanged list.
        save()
        return true
    }

    fun save() {
        val list = JSONArray()
        savedProfiles.forEach {
            list.put(JSONObject().put("handle", it.handle).put("favorite", it.favorite))
        }
        prefs.edit().putString("profiles", list.toString()).apply()
    }
}
