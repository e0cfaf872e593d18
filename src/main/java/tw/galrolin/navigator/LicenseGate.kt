/*
 * Shows the wrapped content only while the licence status held in Compose state is permitted, and
 * otherwise draws an activation screen. That status starts from the manager's local() value and is
 * replaced by the results of refresh, phone-request, legacy-key and adopt calls, each run on the
 * IO dispatcher. A polling loop, a resume observer and the buttons all share one busy flag, which
 * they set while a call is under way. The loop and the observer skip their check while it is set,
 * and the buttons are disabled. refreshState pairs a refresh with a follow-up on any pending phone
 * request.
 */
package tw.galrolin.navigator

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.ceil

@Composable
fun LicenseProtectedNavigator(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so one manager is built per context, and it is handed the application
    // context rather than the activity.
    val manager = remember(context) { LicenseManager(context.applicationContext) }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Seeded synchronously from local(), so the first frame already picks content or the gate
    // without waiting for a network call.
    var status by remember { mutableStateOf(manager.local()) }
    var key by remember { mutableStateOf("") }
    var migrationMode by remember { mutableStateOf(false) }
    var legacyMode by remember { mutableStateOf(false) }
    var justActivated by remember { mutableStateOf(false) }
    // Seeded from the initial status, so an app that opens already licensed never shows the
    // activation dialog.
    var wasPermitted by remember { mutableStateOf(status.permitted) }
    var legacyKey by remember { mutableStateOf("") }

    var migrationId by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    LaunchedEffect(manager) {
        // The first pass always does a full refresh; later passes only refresh an active licence
        // or follow up on a pending phone request.
        var firstCheck = true
        while (true) {
            // A pass that finds busy set does no check but still waits out the full delay below,
            // so a running button action pushes the next poll back by one interval.
            if (!busy) {
                busy = true
                try {
                    if (firstCheck || (!status.permitted && manager.hasPhoneRequest())) {
                        status = refreshState(manager)
                    } else if (status.permitted) {
                        status = withContext(Dispatchers.IO) { manager.refresh() }
                    }
                } finally {
                    busy = false
                }
            }
            // The interval follows the status just written: 60 s while permitted, 30 s while not.
            delay(if (status.permitted) 60_000L else 30_000L)
            firstCheck = false
        }
    }

    // Restarts each time permitted flips. Only a false-to-true change raises the dialog, and a
    // true-to-false change just records the new value.
    LaunchedEffect(status.permitted) {
        if (status.permitted && !wasPermitted) justActivated = true
        wasPermitted = status.permitted
    }

    DisposableEffect(lifecycleOwner, manager) {
        // Each resume triggers a full refreshState unless another call already holds busy.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && !busy) {
                busy = true
                scope.launch {
                    try {
                        status = refreshState(manager)
                    } finally {
                        busy = false
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the keys change or the composable leaves keeps a detached
        // observer from writing status or busy.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    if (status.permitted) {
        content()
        if (justActivated) {
            AlertDialog(
                onDismissRequest = { justActivated = false },
                title = { Text("授權已開通") },
                text = {
                    Text(
                        buildString {
                            // Days are rounded up from the remaining milliseconds. For example,
                            // 129,600,000 ms left is 1.5 days, which shows as 2. A past expiry is
                            // coerced to 0, so it shows 0.
                            append(if (status.permanent) "永久授權" else "剩餘使用時間：${ceil((status.expiry - System.currentTimeMillis()).coerceAtLeast(0L) / 86_400_000.0).toLong()} 天")
                            append("\n授權 ID 已自動取得並儲存")
                        }
                    )
                },
                confirmButton = { TextButton(onClick = { justActivated = false }) { Text("開始使用") } }
            )
        }
        // Returning here keeps the gate UI out of composition while permitted. If a later check
        // clears permitted, the content is replaced by the gate on the next recomposition.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize()
            .statusBarsPadding().navigationBarsPadding().imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text("座標導航助手", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text("私人授權啟用", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        Text("30／60／90／365 天／永久授權・每組限 1 支手機・最長離線 7 天", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        // Shows the message from whichever call last replaced status.
        Text(status.message, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(12.dp))

        OutlinedTextField(
            value = key,
            onValueChange = { key = it.take(20) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("手機號碼") },
            placeholder = { Text("例如 09xxxxxxxx") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true
        )
        Button(
            onClick = {
                keyboardController?.hide()
                busy = true
                scope.launch {
                    try {
                        // The key is passed untrimmed. Any Exception becomes a non-permitted
                        // status carrying a fixed offline message, so the gate stays up.
                        status = withContext(Dispatchers.IO) { manager.requestPhone(key) }
                    } catch (e: Exception) {
                        status = LicenseManager.Status(
                            permitted = false,
                            message = "網路暫時無法連線。若您確已離線且曾啟用，可用 7 天離線寬限重新開啟。"
                        )
                    } finally {
                        busy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !busy && key.isNotBlank()
        ) { Text(if (busy) "正在驗證…" else "申請／接續授權") }

        Text(
            "管理員核准及設定期限後，App 會自動取得授權。請向管理員確認門號與申請識別碼。",
            style = MaterialTheme.typography.bodySmall
        )
        // Runs the same refreshState path as the resume observer.
        TextButton(
            onClick = { busy = true; scope.launch { try { status = refreshState(manager) } finally { busy = false } } },
            enabled = !busy
        ) { Text("若剛完成授權，請重新檢查") }

        HorizontalDivider()
        TextButton(onClick = { legacyMode = !legacyMode }) {
            Text(if (legacyMode) "收起舊版授權方式" else "舊版授權碼／ID 驗證")
        }

        if (legacyMode) {
            OutlinedTextField(
                value = legacyKey,
                onValueChange = { legacyKey = it.take(48) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("舊版授權碼") },
                singleLine = true
            )
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // The key is trimmed here, but the button needs the untrimmed field to be
                        // exactly 48 characters, which is also the field's cap.
                        runCatching { withContext(Dispatchers.IO) { manager.activate(legacyKey.trim()) } }
                            .onSuccess { status = it }
                            .onFailure {
                                // On failure, permitted is recomputed from local(): it is true
                                // only if the stored licence permits and no migration is required.
                                // The message uses the exception message, or its class name if
                                // there is none.
                                status = LicenseManager.Status(
                                    permitted = manager.local().permitted && !manager.local().migrationRequired,
                                    message = "網路或驗證失敗：${it.message ?: it.javaClass.simpleName}"
                                )
                            }
                        // Reset after both branches, since runCatching keeps the failure from
                        // skipping this line.
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !busy && legacyKey.length == 48,
                shape = RoundedCornerShape(10.dp)
            ) { Text(if (busy) "正在驗證…" else "啟用這支手機") }
            TextButton(
                onClick = { busy = true; scope.launch { try { status = refreshState(manager) } finally { busy = false } } },
                enabled = !busy
            ) { Text("重新檢查核准狀態") }
            Text(
                "首次啟用需要管理員核准此手機。申請後請管理員在授權後台核准，再以相同授權碼按啟用。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(Modifier.height(14.dp))
        HorizontalDivider()
        TextButton(onClick = { migrationMode = !migrationMode }) {
            Text(if (migrationMode) "收起原授權驗證" else "已有授權？重新綁定／驗證")
        }
        if (migrationMode) {
            Text(
                "若仍是原裝置，直接輸入原授權 ID 驗證。重新安裝或換手機時，將下方識別碼交給管理員重新綁定，再輸入相同 ID。",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            // Remembered inside the conditional block, so the fingerprint is computed when the
            // section opens and computed again each time it is reopened after collapsing.
            val fingerprint = remember(manager) { manager.migrationDeviceFingerprint() }
            Text("新版裝置識別碼（SHA-256）", style = MaterialTheme.typography.labelMedium)
            Text(fingerprint, style = MaterialTheme.typography.bodySmall)
            // Copies the shown fingerprint to the system clipboard as plain text, so it can be
            // sent to the administrator for re-binding.
            TextButton(onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("座標導航助手裝置識別碼", fingerprint))
            }) { Text("複製裝置識別碼") }
            OutlinedTextField(
                value = migrationId,
                onValueChange = { migrationId = it.take(36) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("原始授權 ID") },
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    keyboardController?.hide()
                    busy = true
                    scope.launch {
                        // The same success and failure handling as the legacy path, except that
                        // the ID is adopted through adoptExistingLicense.
                        runCatching { withContext(Dispatchers.IO) { manager.adoptExistingLicense(migrationId.trim()) } }
                            .onSuccess { status = it }
                            .onFailure {
                                status = LicenseManager.Status(
                                    permitted = manager.local().permitted && !manager.local().migrationRequired,
                                    message = "重新綁定驗證失敗：${it.message ?: it.javaClass.simpleName}"
                                )
                            }
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && migrationId.trim().length == 36
            ) { Text(if (busy) "正在驗證轉移…" else "驗證並接續原授權") }
            Text(
                "換版完成且導航測試成功前，請勿解除安裝舊版；管理後台保留短期復原功能。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Calls refresh first and returns its result when permitted. Otherwise, if a phone request is
 * pending, it returns checkPhoneRequest's result, and if not, the unpermitted refresh result. The
 * whole sequence runs on the IO dispatcher, so callers on the main thread can assign the result to
 * state directly.
 */
internal suspend fun refreshState(manager: LicenseManager): LicenseManager.Status =
    withContext(Dispatchers.IO) { manager.refresh().let { s -> if (s.permitted) s else if (manager.hasPhoneRequest()) manager.checkPhoneRequest() else s } }
