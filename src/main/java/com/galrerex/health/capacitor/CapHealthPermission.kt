/*
 * Names the health read permissions and converts a string to one, returning null when no constant
 * matches exactly.
 */
package com.galrerex.health.capacitor

enum class CapHealthPermission {
  READ_STEPS,
  READ_WORKOUTS,
  READ_HEART_RATE,
  READ_ROUTE,
  READ_ACTIVE_CALORIES,
  READ_TOTAL_CALORIES,
  READ_DISTANCE,
  ;

  companion object {
    fun from(s: String): CapHealthPermission? {
      return try {
        valueOf(s)
      } catch (e: Exception) {
        null
      }
    }
  }
}
