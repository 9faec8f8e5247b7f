/*
 * Robolectric tests that drive MainActivity only through its visible controls. The Health Connect
 * shadow holds the records and grants, and a local HTTPS receiver plays the user's server. Tests
 * install records and grant permissions before start(), because the screen's diagnostics are
 * already asserted right after setup. Every click is followed by settle, so the activity's
 * background work is over before anything is checked. Views are found by their text or hint, and
 * the diagnostics, summary and message lines by fixed positions in top-to-bottom order. Adding a
 * view above one of them shifts that index.
 */
package com.wellelor

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.EditText
import androidx.health.connect.client.HealthConnectClient
import com.wellelor.stubs.Launcher.Companion.bodyFat
import com.wellelor.stubs.Launcher.Companion.exercise
import com.wellelor.stubs.Launcher.Companion.permissions
import com.wellelor.stubs.Launcher.Companion.settle
import com.wellelor.stubs.Launcher.Companion.steps
import com.wellelor.stubs.Launcher.Companion.views
import com.wellelor.stubs.Launcher.Companion.weight
import com.wellelor.stubs.ShadowHealthConnectManager.Companion.grant
import com.wellelor.stubs.ShadowHealthConnectManager.Companion.install
import com.wellelor.stubs.VpsReceiver
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowServiceManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Set only by start(), so view, text, press and payload throw
     * UninitializedPropertyAccessException if a test calls them first.
     */
    private lateinit var activity: MainActivity

    private fun start(intent: Intent? = null): MainActivity {
        // setup() takes the activity through create, start and resume, and work begun there may
        // still be running until settle returns.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle(activity)
        return activity
    }

    /**
     * Matches the whole text or hint exactly; first throws NoSuchElementException when nothing
     * matches, and the topmost of equal labels wins.
     */
    private fun view(text: String) = views(activity).first { text == "${it.text}" || text == "${it.hint}" }

    /**
     * The index is a position in views(activity); DIAGNOSTICS, SUMMARY and MESSAGE below are such
     * positions.
     */
    private fun text(index: Int) = views(activity)[index].text.toString()

    private fun press(text: String) {
        // A disabled button would ignore the click silently, so the label is asserted enabled
        // first and named in the failure.
        assertTrue(text, view(text).isEnabled)
        view(text).performClick()
        settle(activity)
    }

    /**
     * Reads the private field by name, so renaming it in MainActivity breaks every test that
     * compares exported bytes.
     */
    private fun payload() = MainActivity::class.java.getDeclaredField("payload")
        .apply { isAccessible = true }.get(activity) as ByteArray

    /**
     * One weight record from a day ago with only the weight grant gives an export to save or send,
     * while the other four categories stay ungranted.
     */
    private fun readWeight() {
        install(weight(1))
        grant(*permissions("weight"))
        start()
        press("Прочитать данные")
    }

    private fun send(address: String, token: String) {
        readWeight()
        (view("HTTPS-адрес сервера") as EditText).setText(address)
        (view("Токен доступа") as EditText).setText(token)
        press("Отправить выгрузку…")
        // The safe calls click nothing when validation refused before any dialog appeared, which
        // sendRefusesABadAddressOrTokenBeforeAsking relies on.
        ShadowAlertDialog.getLatestAlertDialog()?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        settle(activity)
    }

    @Test
    fun startShowsEachCategoryAndAllControls() {
        // Publishes the service with no records, so diagnostics depend on the grants alone.
        install()
        grant(*permissions("weight", "steps"))
        start()
        assertEquals(
            "Сервис доступен\nВес — доступ есть\nДоля жира — нет разрешения\nШаги — доступ есть\n" +
                "Тренировки — нет разрешения\nПитание — нет разрешения",
            text(DIAGNOSTICS),
        )
        // Buttons have no hint, so each control contributes its text, and fields their hint.
        val controls = views(activity).filter { it is Button || it is EditText }.map { "${it.text}${it.hint ?: ""}" }
        assertEquals(
            listOf(
                "Настройки Health Connect", "Запросить доступ", "Прочитать данные", "Сохранить JSON на устройстве",
                "HTTPS-адрес сервера", "Токен доступа", "Отправить выгрузку…",
            ),
            controls,
        )
        assertTrue(view("Прочитать данные").isEnabled && view("Запросить доступ").isEnabled)
    }

    @Test
    fun startWithoutTheServiceTurnsTheButtonsOff() {
        // An earlier test of this run may have published the service.
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        start()
        assertEquals("Сервис недоступен на этом устройстве.", text(DIAGNOSTICS))
        assertTrue(views(activity).filterIsInstance<Button>().none { it.isEnabled })
    }

    @Test
    fun rationaleShowsOnlyTheExplanation() {
        // Both actions must show the same two-line explanation and nothing else.
        for (action in listOf("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE", Intent.ACTION_VIEW_PERMISSION_USAGE)) {
            val texts = views(start(Intent(action))).map { it.text.toString() }
            assertEquals(2, texts.size)
            assertTrue(texts[1].startsWith("Приложение читает выбранные категории за 30 дней."))
        }
    }

    @Test
    fun settingsOpenHealthConnectOrSayWhereItIs() {
        install()
        start()
        press("Настройки Health Connect")
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // From here, starting an activity that nothing resolves throws ActivityNotFoundException,
        // so the second press must answer with the message instead.
        shadowOf(activity.application).checkActivities(true)
        press("Настройки Health Connect")
        assertEquals("Откройте Health Connect через настройки Android.", text(MESSAGE))
    }

    @Test
    fun requestAsksForTheMissingPermissionsAndFollowsTheGrant() {
        readWeight()
        press("Запросить доступ")
        // Weight is already granted, so only the other four read permissions may be asked for.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(
            permissions("bodyFat", "steps", "exercise", "nutrition").toSet(),
            request.intent.getStringArrayExtra(NAMES)!!.toSet(),
        )
        // Grants change before the result arrives, so the activity's recheck sees all five
        // granted.
        grant(*permissions("weight", "bodyFat", "steps", "exercise", "nutrition"))
        val answer = Intent().putExtra(NAMES, request.intent.getStringArrayExtra(NAMES))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(4))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
        settle(activity)
        assertFalse(text(DIAGNOSTICS).contains("нет разрешения"))
        assertFalse(view("Запросить доступ").isEnabled)
        // The grant changed, so the export read before it is gone.
        assertEquals("", text(SUMMARY))
        assertFalse(view("Сохранить JSON на устройстве").isEnabled)
    }

    @Test
    fun readCountsThirtyDaysOfEachGrantedCategoryOverAllPages() {
        // weight(31) lies outside the 30-day window, so weight counts 1. The 1200 steps records
        // only add up to 1200 if the read follows next-page tokens whenever its page is smaller.
        install(weight(1), weight(31), bodyFat(2), exercise(3), *Array(1200) { steps(1) })
        grant(*permissions("weight", "bodyFat", "steps", "exercise"))
        start()
        press("Прочитать данные")
        assertEquals("Вес — 1\nДоля жира — 1\nШаги — 1200\nТренировки — 1\nПитание — нет разрешения", text(SUMMARY))
        val records = JSONObject(String(payload())).getJSONObject("records")
        // An ungranted category still appears in the JSON, with only a status.
        assertEquals("""{"status":"permission_not_granted"}""", records.getJSONObject("nutrition").toString())
    }

    @Test
    fun saveWritesTheExportIntoThePickedFileOnly() {
        readWeight()
        // The 100000 filler bytes show that cancelling leaves the file untouched and that saving
        // replaces it. A shorter export written without truncation would leave trailing filler and
        // fail the byte comparison.
        val file = File.createTempFile("export", ".json").apply { writeText("x".repeat(100_000)) }
        press("Сохранить JSON на устройстве")
        var pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "application/json", "health-connect-export.json"),
            listOf(pick.action, pick.type, pick.getStringExtra(Intent.EXTRA_TITLE)))
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null)
        settle(activity)
        assertEquals(100_000L, file.length())
        press("Сохранить JSON на устройстве")
        pick = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle(activity)
        assertArrayEquals(payload(), file.readBytes())
        assertEquals("Файл сохранён.", text(MESSAGE))
    }

    @Test
    fun sendDeliversTheExportWithTheToken() {
        // use closes the receiver's server even when an assertion fails.
        VpsReceiver(TOKEN).use { receiver ->
            send(receiver.address, TOKEN)
            // The token field must mask its input.
            assertTrue((view("Токен доступа") as EditText).transformationMethod is PasswordTransformationMethod)
            assertArrayEquals(payload(), receiver.received.single())
            assertEquals("Выгрузка доставлена на сервер.", text(MESSAGE))
        }
    }

    @Test
    fun sendWithATokenTheServerRefusesKeepsNothing() {
        VpsReceiver(TOKEN).use { receiver ->
            send(receiver.address, TOKEN.replace('7', '8'))
            assertTrue(receiver.received.isEmpty())
            assertEquals("Сервер не принял выгрузку: HTTP 401.", text(MESSAGE))
        }
    }

    @Test
    fun sendRefusesABadAddressOrTokenBeforeAsking() {
        VpsReceiver(TOKEN).use { receiver ->
            for (address in listOf("", receiver.address.replace("https", "http"))) {
                send(address, TOKEN)
                assertEquals("Введите https:// и адрес своего сервера", (view("HTTPS-адрес сервера") as EditText).error)
            }
            // TOKEN has 33 characters. A 31-character prefix, and versions with its three 7s
            // turned into spaces or a Cyrillic letter, must each be refused.
            for (token in listOf(TOKEN.take(31), TOKEN.replace('7', ' '), TOKEN.replace('7', 'ж'))) {
                send(receiver.address, token)
                assertEquals("Проверьте токен", (view("Токен доступа") as EditText).error)
            }
            // No confirmation dialog may have appeared for any of the bad inputs.
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
            assertTrue(receiver.received.isEmpty())
        }
    }

    private companion object {
        const val DIAGNOSTICS = 2
        const val SUMMARY = 7
        const val MESSAGE = 13
        /**
         * The platform's extra naming the requested permissions; the fake answer echoes it back
         * next to the results.
         */
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        /**
         * 33 characters of digits and lowercase letters, which the screen accepts and the receiver
         * expects.
         */
        const val TOKEN = "0123456789abcdef0123456789abcdef7"
    }
}
