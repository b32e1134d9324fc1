package co.veldatec.qsms.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's SIM cards, as the app last saw them. The app keeps its own
 * record: the label, the number the operator reports, or one you type in
 * yourself, and the last time each card was seen, so removed cards stay shown.
 */
object SimDirectory {

    data class Sim(
        val subId: Int,
        val slot: Int,            // 0-based slot
        val label: String,        // the display name Android reports, or "SIM n"
        val carrier: String,      // the carrier name Android reports
        val detectedNumber: String,
        val manualNumber: String, // user-entered; wins over detectedNumber
        val active: Boolean,      // among the active subscriptions at the last refresh?
        val lastSeen: Long,
    ) {
        /**
         * For example, manualNumber "" with detectedNumber "+15550100" gives "+15550100".
         */
        val number: String get() = manualNumber.ifBlank { detectedNumber }
    }

    private const val KEY = "sims"

    fun knows(context: Context, subId: Int): Boolean =
        load(context).any { it.subId == subId }

    @Synchronized
    fun refresh(context: Context): List<Sim> {
        // The stored entries, kept apart from merged so the number fields below read what was
        // saved before this refresh.
        val previous = load(context).associateBy { it.subId }
        val merged = previous.toMutableMap()
        val present = activeSims(context)
        // A null read (no READ_PHONE_STATE or a failure) saves nothing and returns the stored list
        // as it was, active flags included.
        if (present != null) {
            val now = System.currentTimeMillis()
            // Every known card is inactive until found among the present ones.
            for (subId in merged.keys.toList()) {
                merged[subId] = merged.getValue(subId).copy(active = false)
            }
            for ((sub, number) in present) {
                merged[sub.subscriptionId] = Sim(
                    subId = sub.subscriptionId,
                    slot = sub.simSlotIndex,
                    label = sub.displayName?.toString()?.takeIf { it.isNotBlank() }
                        ?: "SIM ${sub.simSlotIndex + 1}",
                    carrier = sub.carrierName?.toString().orEmpty(),
                    // A read that came back empty must not erase a number read
                    // in an earlier session.
                    detectedNumber = number.ifBlank { previous[sub.subscriptionId]?.detectedNumber.orEmpty() },
                    manualNumber = previous[sub.subscriptionId]?.manualNumber.orEmpty(),
                    active = true,
                    lastSeen = now,
                )
            }
            save(context, merged.values.toList())
        }
        // Active cards come first, then by slot ascending, then most recently seen first.
        return merged.values.sortedWith(
            compareByDescending<Sim> { it.active }.thenBy { it.slot }.thenByDescending { it.lastSeen })
    }

    @Synchronized
    fun setNumber(context: Context, subId: Int, number: String) {
        val list = load(context)
        // Throws IllegalArgumentException for a subId never refreshed in. A blank number clears
        // the manual entry, so number falls back to detectedNumber.
        require(list.any { it.subId == subId }) { "Unknown SIM" }
        save(context, list.map { if (it.subId == subId) it.copy(manualNumber = number.trim()) else it })
    }

    /** (subscription, its number) for every SIM inserted now; null on error. */
    private fun activeSims(context: Context): List<Pair<SubscriptionInfo, String>>? {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        return runCatching {
            val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            @Suppress("DEPRECATION")
            sm.activeSubscriptionInfoList.orEmpty().map { it to numberOf(sm, it) }
        }.getOrNull()
    }

    private fun numberOf(sm: SubscriptionManager, info: SubscriptionInfo): String =
        // Any failure reads as empty.
        runCatching {
            // API 33 and up reads through SubscriptionManager.getPhoneNumber; older releases use
            // the deprecated SubscriptionInfo.number.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                @Suppress("NewApi")
                sm.getPhoneNumber(info.subscriptionId)
            } else {
                @Suppress("DEPRECATION")
                info.number
            }
        }.getOrNull().orEmpty().trim()

    private fun load(context: Context): List<Sim> {
        // No saved key yields an empty list. Any parse error also yields an empty list, so one
        // malformed entry drops them all.
        val raw = ThreadPrefs.prefs(context).getString(KEY, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { i ->
                val json = array.getJSONObject(i)
                // Only subId is required; missing fields default to 0, "", false or 0L.
                Sim(json.getInt("subId"), json.optInt("slot"), json.optString("label"), json.optString("carrier"),
                    json.optString("detectedNumber"), json.optString("manualNumber"),
                    json.optBoolean("active"), json.optLong("lastSeen"))
            }
        }.getOrDefault(emptyList())
    }

    private fun save(context: Context, sims: List<Sim>) {
        val array = JSONArray()
        for (s in sims) array.put(JSONObject().put("subId", s.subId).put("slot", s.slot)
            .put("label", s.label).put("carrier", s.carrier)
            .put("detectedNumber", s.detectedNumber).put("manualNumber", s.manualNumber)
            .put("active", s.active).put("lastSeen", s.lastSeen))
        ThreadPrefs.prefs(context).edit().putString(KEY, array.toString()).apply()
    }
}
