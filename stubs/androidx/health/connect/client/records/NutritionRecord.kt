// Stand-in for Health Connect's nutrition record, units and metrics (see HealthConnectClient.kt).
package androidx.health.connect.client.records

import java.time.Instant

class NutritionRecord(
    val startTime: Instant,
    val endTime: Instant,
    val energy: Energy?,
    val protein: Mass?,
    val totalCarbohydrate: Mass?,
    val totalFat: Mass?,
) {
    companion object {
        val ENERGY_TOTAL = AggregateMetric({ it.energy?.inKilocalories }, ::Energy)
        val PROTEIN_TOTAL = AggregateMetric({ it.protein?.inGrams }, ::Mass)
        val TOTAL_CARBOHYDRATE_TOTAL = AggregateMetric({ it.totalCarbohydrate?.inGrams }, ::Mass)
        val TOTAL_FAT_TOTAL = AggregateMetric({ it.totalFat?.inGrams }, ::Mass)
    }
}

class Energy(val inKilocalories: Double)

class Mass(val inGrams: Double)

/** A sum over records: [value] reads a record's amount, [unit] wraps the total. */
class AggregateMetric<T : Any>(val value: (NutritionRecord) -> Double?, val unit: (Double) -> T)
