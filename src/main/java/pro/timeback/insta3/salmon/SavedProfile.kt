/*
 * A saved handle with a mutable favorite flag, persisted by ProfileStore.
 */
package pro.timeback.insta3.salmon

data class SavedProfile(val handle: String, var favorite: Boolean = false)
