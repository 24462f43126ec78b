// Stand-in for Health Connect's time range filter (see HealthConnectClient.kt).
package androidx.health.connect.client.time

import java.time.LocalDateTime

class TimeRangeFilter(val localStartTime: LocalDateTime, val localEndTime: LocalDateTime) {
    companion object {
        fun between(startTime: LocalDateTime, endTime: LocalDateTime) = TimeRangeFilter(startTime, endTime)
    }
}
