/*
 * Drives MainActivity under Robolectric from text lines: "record" lines store nutrition records,
 * "grant" and "deny" set how the permission screen will answer, blank lines are skipped, and every
 * other line is posted to the bridge as a message. The answer to a message is the last JavaScript
 * the WebView evaluated, polled for on the main looper. Start.run reads the lines from the file
 * named by -Dinput and prints the answers, while the tests call relay directly. A grant or deny
 * holds for all later lines until changed.
 */
package de.norvivel.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.records.Energy
import androidx.health.connect.client.records.Mass
import androidx.health.connect.client.records.NutritionRecord
import com.getcapacitor.MessageHandler
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Relays to the app the calls in the file that -Dinput names (README). */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * Without -Dinput the path is null and constructing the File throws.
     */
    @Test
    fun run() = relay(File(System.getProperty("input")).readLines()).forEach(::println)
}

/** Plays the lines on MainActivity as README tells; returns the answers. */
fun relay(lines: List<String>): List<String> {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "webview"; versionName = "120" })
    // setup() takes the activity through create, start and resume, so the bridge and its WebView
    // exist.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val webView = shadowOf(activity.bridge.webView)
    // Null means the permission screen is cancelled; otherwise these names are returned as
    // granted.
    var granted: Array<String>? = null
    return lines.mapNotNull { line ->
        val words = line.trim().split(Regex("\\s+"))
        when (words[0]) {
            "" -> null
            "record" -> runBlocking {
                // The words after the two instants are energy, protein, carbs and fat; a
                // non-number such as "-" becomes null and that field is left out, and all four
                // must be present.
                val amounts = words.drop(3).map { it.toDoubleOrNull() }
                HealthConnectClient.getOrCreate(activity).insertRecords(listOf(NutritionRecord(Instant.parse(words[1]), Instant.parse(words[2]),
                    amounts[0]?.let(::Energy), amounts[1]?.let(::Mass), amounts[2]?.let(::Mass), amounts[3]?.let(::Mass))))
            }.let { null }
            "grant" -> { granted = words.drop(1).toTypedArray(); null }
            "deny" -> { granted = null; null }
            else -> {
                // Clears the last evaluated script so the poll below waits for a fresh answer
                // instead of returning the previous one.
                activity.bridge.webView.evaluateJavascript("", null)
                (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(line)
                (1..500).firstNotNullOf {
                    shadowOf(Looper.getMainLooper()).idle()
                    // Each launched permission screen is taken off the queue and answered once,
                    // with the names under the extra key that the stub contract's parseResult
                    // reads.
                    shadowOf(activity).nextStartedActivityForResult?.let { screen ->
                        val result = if (granted == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
                        shadowOf(activity).receiveResult(screen.intent, result, Intent().putExtra(PermissionController.EXTRA_PERMISSIONS, granted))
                    }
                    Thread.sleep(20)
                    // An empty script means no answer yet, so polling continues.
                    webView.lastEvaluatedJavascript.ifEmpty { null }
                }
            }
        }
    }
}
