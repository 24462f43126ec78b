/*
 * Bridges Health Connect nutrition data to a Capacitor web layer through two calls: one asks for
 * permission to read nutrition, and one returns daily totals for energy, protein, carbohydrate and
 * fat. The Health Connect client is created lazily by ensureClient and shared by both calls. The
 * permission request keeps its PluginCall in pendingCall until the launcher registered in load
 * reports the result, which resolves that call. The query call parses the ISO instants, aggregates
 * them in one-day slices on an IO coroutine, and resolves with one entry per returned bucket.
 */
package de.norvivel.app

import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Instant
import java.time.Period
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "Nutrition")
class NutritionPlugin : Plugin() {
    private lateinit var client: HealthConnectClient
    private var available = false
    /**
     * The same string is both requested and looked up in the granted set, so both places stay
     * consistent.
     */
    private val NUTRITION_PERMISSION = "android.permission.health.READ_NUTRITION"

    private lateinit var permissionsLauncher: ActivityResultLauncher<Set<String>>
    /**
     * Holds at most one permission call in flight; the launcher callback takes it out again.
     */
    private val pendingCall = AtomicReference<PluginCall?>(null)

    override fun load() {
        super.load()
        val contract = PermissionController.createRequestPermissionResultContract()
        // Registered once at load so the launcher already exists when a request arrives; the
        // callback receives the set of permissions actually granted.
        permissionsLauncher = activity.registerForActivityResult(contract) { granted ->
            val call = pendingCall.getAndSet(null)
            val res = JSObject()
            res.put("granted", granted.contains(NUTRITION_PERMISSION))
            call?.resolve(res)
        }
    }

    /**
     * After one success the client is reused without retrying; after a failure, available stays
     * false, so the next call tries again.
     */
    private fun ensureClient(): Boolean {
        if (!available) {
            try {
                client = HealthConnectClient.getOrCreate(context)
                available = true
            } catch (e: Exception) {
                available = false
            }
        }
        return available
    }

    /** Berechtigung zum Lesen von Nahrungsdaten anfragen. */
    @PluginMethod
    fun requestNutritionPermission(call: PluginCall) {
        if (!ensureClient()) {
            call.reject("Health Connect ist nicht verfügbar")
            return
        }
        // A second request while one is open is rejected instead of replacing the first call,
        // which would otherwise never be resolved.
        if (!pendingCall.compareAndSet(null, call)) {
            call.reject("Berechtigung wird bereits angefragt")
            return
        }
        try {
            permissionsLauncher.launch(setOf(NUTRITION_PERMISSION))
        } catch (e: Exception) {
            // Frees the slot, since no result callback will come to clear it.
            pendingCall.set(null)
            call.reject("Berechtigung konnte nicht angefragt werden: ${e.message}")
        }
    }

    /**
     * Liefert aggregierte Makros nach Tagen:
     * options: { startDate: string (ISO), endDate: string (ISO) }
     * → { days: [{ date: "YYYY-MM-DD", calories: n, protein: n, carbs: n, fat: n }] }
     */
    @PluginMethod
    fun queryNutrition(call: PluginCall) {
        val startDate = call.getString("startDate")
        val endDate = call.getString("endDate")
        if (startDate == null || endDate == null) {
            call.reject("startDate und endDate erforderlich")
            return
        }
        if (!ensureClient()) {
            call.reject("Health Connect ist nicht verfügbar")
            return
        }

        // Parse errors are thrown inside this coroutine, so they reach the catch below and reject
        // the call.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Instant.parse needs a full instant such as one ending in Z, and a bare date
                // throws. Converting to the system zone makes the daily slices follow local
                // calendar days.
                val start = Instant.parse(startDate).atZone(ZoneId.systemDefault()).toLocalDateTime()
                val end = Instant.parse(endDate).atZone(ZoneId.systemDefault()).toLocalDateTime()
                val request = AggregateGroupByPeriodRequest(
                    metrics = setOf(
                        NutritionRecord.ENERGY_TOTAL,
                        NutritionRecord.PROTEIN_TOTAL,
                        NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL,
                        NutritionRecord.TOTAL_FAT_TOTAL
                    ),
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    timeRangeSlicer = Period.ofDays(1)
                )

                // Slices start at the start time, so with a 10:00 local start each bucket runs
                // from 10:00 to 10:00 on the next day.
                val response = client.aggregateGroupByPeriod(request)
                val days = JSArray()
                for (bucket in response) {
                    val result = bucket.result
                    val day = JSObject()
                    day.put("date", bucket.startTime.toLocalDate().toString())
                    // A metric without data for a bucket is left out of that day's object rather
                    // than set to zero.
                    result[NutritionRecord.ENERGY_TOTAL]?.let {
                        day.put("calories", it.inKilocalories)
                    }
                    result[NutritionRecord.PROTEIN_TOTAL]?.let {
                        day.put("protein", it.inGrams)
                    }
                    result[NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL]?.let {
                        day.put("carbs", it.inGrams)
                    }
                    result[NutritionRecord.TOTAL_FAT_TOTAL]?.let {
                        day.put("fat", it.inGrams)
                    }
                    days.put(day)
                }

                val res = JSObject()
                res.put("days", days)
                call.resolve(res)
            } catch (e: Exception) {
                call.reject("Nährwert-Abfrage fehlgeschlagen: ${e.message}")
            }
        }
    }
}
