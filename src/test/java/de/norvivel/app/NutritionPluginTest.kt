/*
 * Tests the Nutrition plugin end to end through relay, which plays text lines against the app and
 * returns one JavaScript answer per bridge message. Each answer is cut to the text after
 * "success": so the assertions compare the success flag together with the data or error payload. A
 * final test checks that CapHealthPermission.from matches names exactly.
 */
package de.norvivel.app

import com.galrerex.health.capacitor.CapHealthPermission
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NutritionPluginTest {
    /**
     * Options are inserted unquoted, so callers must pass JSON object text; the callbackId is
     * fixed at 1 for every message.
     */
    private fun message(method: String, options: String) =
        """{"type":"message","callbackId":"1","pluginId":"Nutrition","methodName":"$method","options":$options}"""

    /**
     * Record, grant and deny lines yield no answer, so the list lines up with the messages in
     * order; an answer without "success": is kept whole.
     */
    private fun answers(vararg lines: String) = relay(lines.toList()).map { it.substringAfter("success\":") }

    @Test
    fun queryNutritionSumsEachLocalDayOrRejects() {
        // Fixes the local day boundary at UTC+1 (CET in early March): 2026-02-28T23:30Z falls on 1
        // March and 2026-03-01T23:30Z falls on 2 March, giving 500+300=800 and 700 calories; "-"
        // leaves fat absent, so 2 March has no fat key.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        // The second message lacks endDate and is rejected; the third fails parsing at index 10,
        // where the time part of an instant should begin, and the plugin wraps the parser's text.
        assertEquals(listOf("""true,"data":{"days":[{"date":"2026-03-01","calories":800,"protein":30,"carbs":100,"fat":10},""" +
            """{"date":"2026-03-02","calories":700,"protein":30,"carbs":80}]}})""",
            """false,"error":{"message":"startDate und endDate erforderlich"}})""",
            """false,"error":{"message":"Nährwert-Abfrage fehlgeschlagen: Text '2026-03-01' could not be parsed at index 10"}})"""), answers(
            "record 2026-02-28T23:30:00Z 2026-02-28T23:40:00Z 500 20 60 10",
            "record 2026-03-01T12:00:00Z 2026-03-01T12:10:00Z 300 10 40 -",
            "record 2026-03-01T23:30:00Z 2026-03-01T23:40:00Z 700 30 80 -",
            message("queryNutrition", """{"startDate":"2026-02-28T23:00:00Z","endDate":"2026-03-02T23:00:00Z"}"""),
            message("queryNutrition", """{"startDate":"2026-03-01T00:00:00Z"}"""),
            message("queryNutrition", """{"startDate":"2026-03-01","endDate":"2026-03-02"}""")))
    }

    @Test
    fun requestNutritionPermissionAnswersWhetherGranted() {
        // The same request is sent twice: first after a grant of READ_NUTRITION, then after a
        // deny, so the permission screen answers with that name and then is cancelled.
        val ask = message("requestNutritionPermission", "{}")
        assertEquals(listOf("""true,"data":{"granted":true}})""", """true,"data":{"granted":false}})"""),
            answers("grant android.permission.health.READ_NUTRITION", ask, "deny", ask))
    }

    @Test
    fun capHealthPermissionFromTakesTheExactName() {
        // Lookup is by exact enum name, so lowercase input gives null rather than throwing.
        assertEquals(CapHealthPermission.READ_STEPS, CapHealthPermission.from("READ_STEPS"))
        assertNull(CapHealthPermission.from("read_steps"))
    }
}
