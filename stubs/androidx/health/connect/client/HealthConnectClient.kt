// Stand-in for the Health Connect client and its device service: the members the app calls, with
// one store in memory for the whole device.
package androidx.health.connect.client

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.records.AggregateMetric
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList

object HealthConnectClient {
    /**
     * Records stay here for the whole run and are shared by every context, with no permission
     * check on insert or aggregate, whereas Health Connect throws a SecurityException when the
     * permission is missing.
     */
    private val records = CopyOnWriteArrayList<NutritionRecord>()

    fun getOrCreate(context: Context) = this

    suspend fun insertRecords(records: List<NutritionRecord>) = this.records.addAll(records)

    /** A record counts in the slice that holds its start time. */
    suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest) = request.run {
        val last = timeRangeFilter.localEndTime
        generateSequence(timeRangeFilter.localStartTime) { it + timeRangeSlicer }.takeWhile { it < last }.map { start ->
            val end = minOf(start + timeRangeSlicer, last)
            val inSlice = records.filter { LocalDateTime.ofInstant(it.startTime, ZoneId.systemDefault()).run { this >= start && this < end } }
            val sums = metrics.mapNotNull { m -> inSlice.mapNotNull(m.value).takeIf { it.isNotEmpty() }?.let { m to it.sum() } }
            AggregationResultGroupedByPeriod(AggregationResult(sums.toMap()), start)
        }.toList()
    }
}

class AggregationResult(private val sums: Map<AggregateMetric<*>, Double>) {
    operator fun <T : Any> get(metric: AggregateMetric<T>) = sums[metric]?.let(metric.unit)
}

class AggregationResultGroupedByPeriod(val result: AggregationResult, val startTime: LocalDateTime)

object PermissionController {
    const val EXTRA_PERMISSIONS = "permissions"

    fun createRequestPermissionResultContract() = object : ActivityResultContract<Set<String>, Set<String>>() {
        override fun createIntent(context: Context, input: Set<String>) =
            Intent().putExtra(EXTRA_PERMISSIONS, input.toTypedArray())

        override fun parseResult(resultCode: Int, intent: Intent?) =
            intent?.getStringArrayExtra(EXTRA_PERMISSIONS).orEmpty().toSet()
    }
}
