/*
 * Keeps per-conversation flags and app settings together in the private "qsms" preferences file.
 * Flags are string sets of thread ids, one set per kind, and settings are plain string entries
 * whose keys carry a prefix.
 */
package co.veldatec.qsms.sms

import android.content.Context
import android.content.SharedPreferences

/**
 * qSMS-local flags for conversations (pin / mute / archive), kept in the
 * app's SharedPreferences as one string set of thread ids per flag.
 */
object ThreadPrefs {

    const val PINNED = "pinned"
    const val MUTED = "muted"
    const val ARCHIVED = "archived"

    val KINDS = setOf(PINNED, MUTED, ARCHIVED)

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("qsms", Context.MODE_PRIVATE)

    /**
     * Entries that do not parse as numbers are dropped.
     */
    fun ids(context: Context, kind: String): Set<Long> =
        prefs(context).getStringSet(kind, emptySet()).orEmpty()
            .mapNotNull { it.toLongOrNull() }
            .toSet()

    /**
     * The kind is not checked here, so an unknown kind simply returns false.
     */
    fun has(context: Context, kind: String, threadId: Long): Boolean =
        prefs(context).getStringSet(kind, emptySet()).orEmpty().contains(threadId.toString())

    fun set(context: Context, kind: String, threadId: Long, on: Boolean) {
        require(kind in KINDS) { "Unknown flag $kind" }
        // The set is copied because the one returned by getStringSet must not be modified in
        // place.
        val current = prefs(context).getStringSet(kind, emptySet()).orEmpty().toMutableSet()
        val key = threadId.toString()
        if (on) current.add(key) else current.remove(key)
        prefs(context).edit().putStringSet(kind, current).apply()
    }

    fun clear(context: Context, threadId: Long) {
        // This clears the thread from all three flag sets, with one preference write for each
        // kind.
        for (kind in KINDS) set(context, kind, threadId, false)
    }

    /**
     * App settings (key → value), stored as one string preference per
     * setting under a reserved prefix.
     */
    private const val SETTING_PREFIX = "setting."

    /**
     * Only string values count, so a key with the prefix but a non-string value is skipped.
     */
    fun settings(context: Context): Map<String, String> =
        prefs(context).all
            .filterKeys { it.startsWith(SETTING_PREFIX) }
            .mapNotNull { (key, value) ->
                val stored = value as? String ?: return@mapNotNull null
                // For example, "setting.theme" is returned under the key "theme".
                key.removePrefix(SETTING_PREFIX) to stored
            }
            .toMap()

    fun setSetting(context: Context, key: String, value: String) {
        prefs(context).edit().putString(SETTING_PREFIX + key, value).apply()
    }
}
