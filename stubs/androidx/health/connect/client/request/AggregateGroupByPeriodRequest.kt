// Stand-in for Health Connect's grouped aggregation request (see HealthConnectClient.kt).
package androidx.health.connect.client.request

import androidx.health.connect.client.records.AggregateMetric
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Period

class AggregateGroupByPeriodRequest(val metrics: Set<AggregateMetric<*>>, val timeRangeFilter: TimeRangeFilter, val timeRangeSlicer: Period)
