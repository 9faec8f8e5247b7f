/*
 * Builds a single scrolling column of views in code that checks Health Connect, requests read
 * permissions per category, reads a 30-day snapshot into UTF-8 JSON bytes, and then saves those
 * bytes through a document picker or uploads them with a token. Every long action runs through
 * work, which sets busy, launches on lifecycleScope and re-evaluates button states through
 * controls when it ends. After onCreate, refresh runs on each resume and drops the payload when
 * the service is gone or the granted set changed. Opened for a permission rationale, the screen
 * shows only explanatory text.
 */
package com.wellelor

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Suppress("TooManyFunctions")
class MainActivity : ComponentActivity() {
    /**
     * Assigned only by refresh, after granted permissions were fetched; null means unavailable or
     * not yet checked, which disables the permission and read buttons.
     */
    private var client: HealthConnectClient? = null
    /**
     * Serialized snapshot; null until readSnapshot finishes and reset when permissions change, and
     * save and send are enabled only while it is non-null.
     */
    private var payload: ByteArray? = null
    /**
     * Permissions from the last refresh; refresh compares this with the previous set to decide
     * whether the payload is stale.
     */
    private var granted: Set<String> = emptySet()
    /**
     * When true, the settings button opens the store listing instead of Health Connect settings.
     */
    private var needsUpdate = false
    private lateinit var contentColumn: LinearLayout
    private lateinit var message: TextView
    private lateinit var diagnostics: TextView
    private lateinit var summary: TextView
    private lateinit var address: EditText
    private lateinit var token: EditText
    private lateinit var settings: Button
    private lateinit var permissions: Button
    private lateinit var read: Button
    private lateinit var save: Button
    private lateinit var send: Button
    /**
     * Guards against overlapping operations: work returns immediately while this is true.
     */
    private var busy = false
    /**
     * Lets onResume skip refresh on the rationale path, where onCreate returns before the lateinit
     * views are assigned.
     */
    private var screenReady = false

    /**
     * One read permission per category, taken from the second element of each value.
     */
    private val required = categories.values
        .map { HealthPermission.getReadPermission(it.second) }
        .toSet()

    /**
     * Any result, including a cancelled dialog, triggers a full refresh rather than trusting the
     * returned set.
     */
    private val ask = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract(),
    ) { refresh() }

    private val file = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        val bytes = payload ?: return@registerForActivityResult
        if (uri == null) return@registerForActivityResult
        work("Сохраняю файл…") {
            withContext(Dispatchers.IO) {
                // Mode "wt" truncates an existing document so a shorter export leaves no old
                // trailing bytes; a null stream becomes an exception that work reports as failure.
                requireNotNull(contentResolver.openOutputStream(uri, "wt")).use { it.write(bytes) }
            }
            message.text = "Файл сохранён."
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Blocks screenshots and recent-apps previews of a screen that shows health data and a
        // token.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        contentColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 18 dp in pixels.
            val pad = (18 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        setContentView(ScrollView(this).apply { addView(contentColumn) })
        label("Health AI Collector", 26f)
        // The app is opened with these actions to show its rationale; only text is rendered and no
        // controls exist afterwards.
        if (intent.action in setOf(Intent.ACTION_VIEW_PERMISSION_USAGE, "androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")) {
            label(
                "Приложение читает выбранные категории за 30 дней. Вы сами выбираете, " +
                    "сохранить JSON на телефоне или отправить копию на свой HTTPS-сервер.",
                18f,
            )
            return
        }
        label("Health Connect", 20f)
        diagnostics = label("Проверяю доступ…")
        settings = button("Настройки Health Connect") {
            try {
                val target = if (needsUpdate) {
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"),
                    )
                } else {
                    Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
                }
                startActivity(target)
            } catch (error: ActivityNotFoundException) {
                message.text = "Откройте Health Connect через настройки Android."
            }
        }
        // Requests only the permissions still missing.
        permissions = button("Запросить доступ") { ask.launch(required - granted) }
        label("Последние 30 дней", 20f)
        read = button("Прочитать данные") { readSnapshot() }
        summary = label("")
        save = button("Сохранить JSON на устройстве") { file.launch("health-connect-export.json") }
        label("Отправка на свой VPS", 20f)
        address = field("HTTPS-адрес сервера", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        token = field("Токен доступа", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        send = button("Отправить выгрузку…") { confirmUpload() }
        // Screen readers announce status changes without interrupting.
        message = label("").apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        screenReady = true
        // Client and payload are still null here, so all actions start disabled until onResume
        // refreshes.
        controls()
    }

    override fun onResume() {
        super.onResume()
        if (screenReady) refresh()
    }

    private fun label(value: String, size: Float = 16f): TextView =
        TextView(this).also {
            it.text = value
            it.textSize = size
            contentColumn.addView(it)
        }

    private fun button(value: String, action: () -> Unit): Button =
        Button(this).also {
            it.text = value
            it.isAllCaps = false
            it.setOnClickListener { action() }
            contentColumn.addView(it)
        }

    private fun field(value: String, inputType: Int): EditText =
        EditText(this).also {
            it.hint = value
            it.setSingleLine()
            it.inputType = inputType
            // Это приватные сведения: не сохраняем URL или токен
            // в состоянии экрана и не отдаём их в системный autofill.
            it.isSaveEnabled = false
            it.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            contentColumn.addView(it)
        }

    private fun controls() {
        // Permissions stay requestable until all are granted, while reading needs just one, so a
        // partial grant still yields a snapshot with some categories missing.
        permissions.isEnabled = !busy && client != null && !granted.containsAll(required)
        read.isEnabled = !busy && client != null && granted.any { it in required }
        save.isEnabled = !busy && payload != null
        send.isEnabled = save.isEnabled
        // Enabled when not busy and either the client exists or an update is needed.
        settings.isEnabled = !(busy || client == null && !needsUpdate)
    }

    /**
     * An empty status leaves the message untouched, which keeps refresh silent.
     */
    private fun work(status: String, action: suspend () -> Unit) {
        if (busy) return
        busy = true
        controls()
        if (status.isNotEmpty()) message.text = status
        lifecycleScope.launch {
            try {
                action()
            } catch (error: Exception) {
                // Cancellation is rethrown so a destroyed activity is not reported as a failure;
                // any other error collapses into one generic message.
                if (error is CancellationException) throw error
                message.text = "Операция не подтверждена. Проверьте доступ и повторите."
            } finally {
                busy = false
                controls()
            }
        }
    }

    /**
     * Because it goes through work, a refresh requested while another action is busy is skipped
     * entirely.
     */
    private fun refresh() = work("") {
        val previous = granted
        // State is cleared first so a failure midway leaves the screen treated as unavailable, and
        // the finally block then drops the payload.
        granted = emptySet()
        client = null
        needsUpdate = false
        try {
            val status = HealthConnectClient.getSdkStatus(this@MainActivity)
            needsUpdate = status == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
            settings.text = if (needsUpdate) {
                "Установить или обновить Health Connect"
            } else {
                "Настройки Health Connect"
            }
            if (status == HealthConnectClient.SDK_AVAILABLE) {
                val created = HealthConnectClient.getOrCreate(this@MainActivity)
                granted = created.permissionController.getGrantedPermissions()
                // The client is published only after the permission query succeeded.
                client = created
                diagnostics.text = categories.values.joinToString(
                    prefix = "Сервис доступен\n",
                    separator = "\n",
                ) { category ->
                    val ready = HealthPermission.getReadPermission(category.second) in granted
                    "${category.first} — ${if (ready) "доступ есть" else "нет разрешения"}"
                }
            } else {
                diagnostics.text = if (needsUpdate) {
                    "Требуется установка или обновление."
                } else {
                    "Сервис недоступен на этом устройстве."
                }
            }
        } finally {
            // Прочитанная выгрузка сбрасывается, если сервис недоступен
            // или набор выданных разрешений изменился.
            if (client == null || previous != granted) {
                payload = null
                summary.text = ""
            }
        }
    }

    private fun readSnapshot() = work("Читаю записи…") {
        // The old export is dropped first, so a failed read leaves save and send disabled.
        payload = null
        summary.text = ""
        val healthClient = requireNotNull(client)
        val document = withContext(Dispatchers.IO) { snapshot(healthClient) }
        val records = document.getJSONObject("records")
        summary.text = categories.entries.joinToString("\n") { entry ->
            val title = entry.value.first
            // A category key missing from records shows the no-permission text; an array of 12
            // entries shows 12.
            val count = records.optJSONArray(entry.key)?.length()?.toString() ?: "нет разрешения"
            "$title — $count"
        }
        // Bytes are produced off the main thread and stored only after the summary is filled.
        payload = withContext(Dispatchers.Default) { document.toString().toByteArray(Charsets.UTF_8) }
        message.text = "Выгрузка готова."
    }

    private fun confirmUpload() {
        val bytes = payload ?: return
        // Any exception from endpoint parsing counts as an invalid address.
        val endpoint = runCatching { endpoint(address.text.toString()) }.getOrNull()
        if (endpoint == null) {
            address.error = "Введите https:// и адрес своего сервера"
            return
        }
        val secret = token.text.toString()
        // The token needs at least 32 printable ASCII characters with no spaces or control
        // characters; 31 characters, or any space, is rejected.
        if (secret.length < 32 || secret.any { it.code !in 0x21..0x7e }) {
            token.error = "Проверьте токен"
            return
        }
        // 8 MiB; larger exports can still be saved locally.
        if (bytes.size > 8 * 1024 * 1024) {
            message.text = "Лимит отправки — 8 МиБ. Доступен локальный экспорт."
            return
        }
        // The dialog shows the endpoint in external form, and the click handler sends only if
        // payload is still the same array instance, so an export replaced or cleared while the
        // dialog was open is never sent.
        AlertDialog.Builder(this)
            .setTitle("Отправить данные здоровья?")
            .setMessage(
                "Получатель: ${endpoint.toExternalForm()}\n" +
                    "Будет передана текущая выгрузка за 30 дней, включая источники и идентификаторы записей.",
            )
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Отправить") { _, _ ->
                if (payload === bytes) work("Отправляю…") {
                    message.text = withContext(Dispatchers.IO) {
                        // The text returned by upload becomes the status message.
                        upload(endpoint, secret, bytes)
                    }
                }
            }
            .show()
    }
}
