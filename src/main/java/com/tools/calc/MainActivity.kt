/*
 * Hosts a password vault whose screen is chosen by a Compose-held phase: setup creates the vault,
 * the locked phase shows CalculatorScreen, and the unlocked phase shows a scaffold driven by Nav.
 * Locking happens in three ways: a 3-second polling loop compares idle time with the auto-lock
 * setting, onStop locks when the app goes to the background, and the back button locks at the root
 * screen. Backup and attachment transfers go through activity-result launchers, and the AppActions
 * given to the UI start them. Each launch first sets suppressLock so that the system picker does
 * not lock the vault. Attachment results reach their caller through a pending field that is filled
 * before the launch.
 */
package com.tools.calc

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.tools.calc.data.Attachment
import com.tools.calc.data.VaultRepository
import com.tools.calc.ui.AppActions
import com.tools.calc.ui.CalcTheme
import com.tools.calc.ui.CalculatorScreen
import com.tools.calc.ui.ChangePasswordScreen
import com.tools.calc.ui.DecoySetupScreen
import com.tools.calc.ui.EntryDetailScreen
import com.tools.calc.ui.EntryEditScreen
import com.tools.calc.ui.GeneratorScreen
import com.tools.calc.ui.LocalActions
import com.tools.calc.ui.Nav
import com.tools.calc.ui.RecycleBinScreen
import com.tools.calc.ui.Screen
import com.tools.calc.ui.SettingsScreen
import com.tools.calc.ui.SetupScreen
import com.tools.calc.ui.VaultListScreen
import com.tools.calc.ui.cardW
import com.tools.calc.ui.ground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * SETUP is used when no vault exists, LOCKED shows CalculatorScreen, and UNLOCKED shows the
     * vault screens.
     */
    enum class Phase { SETUP, LOCKED, UNLOCKED }

    /**
     * The value is held in Compose state, so AppRoot recomposes whenever it changes; onCreate
     * replaces the SETUP default.
     */
    private val phase = mutableStateOf(Phase.SETUP)
    /**
     * AppRoot sets this on each composition so that doLock can send navigation back to the list
     * tab; before the first composition it is null and the call is skipped.
     */
    private var lockNav: (() -> Unit)? = null
    /**
     * Uses milliseconds since boot, so changes to the wall clock do not affect the idle
     * measurement.
     */
    private var lastInteraction = SystemClock.elapsedRealtime()
    /**
     * The first onStop after this is set clears it, so only one background transition is excused.
     */
    private var suppressLock = false        // 备份/附件选择器期间别锁
    /**
     * Runs once with the picked file's display name and bytes, then is cleared; a cancelled pick
     * leaves it set until the next attach request replaces it.
     */
    private var pendingPick: ((String, ByteArray) -> Unit)? = null
    /**
     * The attachment is only read from the repository once the save dialog returns a destination.
     */
    private var pendingSaveAtt: Attachment? = null
    /**
     * A new copy cancels the previous clear timer, so only the latest copy's timer runs.
     */
    private var clearJob: Job? = null

    private val createBackup = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri != null && writeUri(uri, VaultRepository.backupBytes())) toast("已导出加密备份")
    }

    private val openBackup = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // readUri already shows its own toast on failure, so a null result just ends the
            // callback.
            val bytes = readUri(uri)
            if (bytes != null) {
                if (!VaultRepository.restoreFromBackup(bytes)) {
                    // A file that is no backup leaves the vault open; a failed rename has locked it.
                    if (!VaultRepository.isUnlocked) phase.value = Phase.LOCKED
                    toast("恢复失败")
                    return@registerForActivityResult
                }
                // Every successful restore ends in the locked phase, even if the vault was open
                // before.
                phase.value = Phase.LOCKED          // 恢复后用备份时的主密码解锁
                toast("已恢复，请用备份时的主密码解锁")
            }
        }
    }

    private val pickAtt = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            val bytes = readUri(uri)
            if (bytes != null) {
                // If the provider gives no name, displayName falls back to its default label.
                pendingPick?.invoke(displayName(uri), bytes)
                pendingPick = null
            }
        }
    }

    private val saveAtt = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val att = pendingSaveAtt
        // The attachment is captured locally first because the field is cleared on the next line,
        // even when the dialog is cancelled.
        if (uri != null && att != null && writeUri(uri, VaultRepository.readAttachment(att))) toast("已导出附件")
        pendingSaveAtt = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init has to run before isInitialized is read on the next line.
        VaultRepository.init(applicationContext)
        phase.value = if (VaultRepository.isInitialized) Phase.LOCKED else Phase.SETUP

        // FLAG_SECURE blocks screenshots and screen recording of the window, and applies only to
        // release builds.
        if (!BuildConfig.DEBUG) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        // The arguments are positional. Every picker action sets suppressLock before launching,
        // and the last action bumps revision to rebuild the current screen.
        val actions = AppActions(
            ::copyToClipboard,
            { suppressLock = true; createBackup.launch("calc-backup.dat") },
            { suppressLock = true; openBackup.launch(arrayOf("*/*")) },
            { cb -> pendingPick = cb; suppressLock = true; pickAtt.launch(arrayOf("*/*")) },
            { att -> pendingSaveAtt = att; suppressLock = true; saveAtt.launch(att.name) },
            ::toast,
            { revision.intValue++ }
        )

        setContent {
            CalcTheme {
                CompositionLocalProvider(LocalActions provides actions) {
                    AppRoot()
                }
            }
        }

        // 无操作自动锁：每 3s 检查一次
        lifecycleScope.launch {
            // The loop runs in lifecycleScope, so it stops when the activity is destroyed. Because
            // of the 3-second poll, a lock can come up to about 3 seconds late.
            while (true) {
                delay(3_000)
                if (phase.value == Phase.UNLOCKED) {
                    // Integer division floors the result to whole seconds: 61,900 ms gives 61, so
                    // a limit of 60 locks, and 59,999 ms gives 59, so it does not.
                    val idle = (SystemClock.elapsedRealtime() - lastInteraction) / 1000
                    val limit = VaultRepository.settings().autoLockSeconds
                    // A limit of zero or less turns auto-lock off.
                    if (limit > 0 && idle >= limit) doLock()
                }
            }
        }
    }

    /**
     * Property initializers run at construction, before onCreate, so the actions lambda can
     * already use this. Changing the value rekeys the content, which discards the current screen's
     * remembered state.
     */
    private val revision = mutableIntStateOf(0)

    @Composable
    private fun AppRoot() {
        val nav = remember { Nav() }
        // remember keeps one lambda bound to this Nav instead of making a new one on every
        // recomposition.
        lockNav = remember { { nav.switchTab(Screen.List) } }
        when (phase.value) {
            // The callback calls withContext, so SetupScreen runs it as a suspend block. The
            // password reaches the repository as UTF-8 bytes.
            Phase.SETUP -> SetupScreen { pw ->
                // Argon2 is slow, so the vault is created off the main thread.
                withContext(Dispatchers.Default) { VaultRepository.createVault(pw.toByteArray(Charsets.UTF_8)) }
                nav.switchTab(Screen.List)
                phase.value = Phase.UNLOCKED
            }
            // CalculatorScreen calls this when it unlocks; recycle-bin entries are swept before
            // any vault screen is shown.
            Phase.LOCKED -> CalculatorScreen {
                // Entries past the recycle-bin retention are purged on each unlock.
                VaultRepository.sweepRecycle()
                nav.switchTab(Screen.List)
                phase.value = Phase.UNLOCKED
            }
            Phase.UNLOCKED -> {
                // When pop returns false, back locks the vault instead of leaving the activity.
                BackHandler { if (!nav.pop()) doLock() }
                // The bottom bar appears only on root screens; pushed screens such as Detail and
                // Edit show without it.
                val showBottomBar = nav.isRoot
                Scaffold(
                    containerColor = ground,
                    bottomBar = {
                        if (showBottomBar) BottomBar(nav)
                    }
                ) { padding ->
                    Box(
                        Modifier.padding(padding).fillMaxSize().background(ground),
                        contentAlignment = Alignment.TopStart
                    ) {
                        key(revision.intValue) {
                            // Detail and Edit take the entry id carried by their Screen value.
                            when (val s = nav.current) {
                                is Screen.List -> VaultListScreen(nav)
                                is Screen.Generator -> GeneratorScreen()
                                is Screen.Settings -> SettingsScreen(nav)
                                is Screen.Detail -> EntryDetailScreen(s.id, nav)
                                is Screen.Edit -> EntryEditScreen(s.id, nav)
                                is Screen.RecycleBin -> RecycleBinScreen(nav)
                                is Screen.ChangePw -> ChangePasswordScreen(nav)
                                is Screen.DecoySetup -> DecoySetupScreen(nav)
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun BottomBar(nav: Nav) {
        NavigationBar(containerColor = cardW) {
            val tabs = listOf(
                Screen.List to "密码库",
                Screen.Generator to "生成器",
                Screen.Settings to "设置"
            )
            tabs.forEach { (screen, label) ->
                NavigationBarItem(
                    selected = nav.current == screen,
                    onClick = { nav.switchTab(screen) },
                    icon = {},
                    label = { Text(label) }
                )
            }
        }
    }

    /**
     * The repository is locked first, then navigation is reset, so the next unlock starts on the
     * list tab.
     */
    private fun doLock() {
        VaultRepository.lock()
        lockNav?.invoke()
        phase.value = Phase.LOCKED
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Every touch or key event resets the idle timer used by the auto-lock loop.
        lastInteraction = SystemClock.elapsedRealtime()
    }

    override fun onStop() {
        super.onStop()
        if (suppressLock) { suppressLock = false; return }
        // This runs only when the vault is open and the lock-on-background setting is enabled.
        if (phase.value == Phase.UNLOCKED && VaultRepository.settings().lockOnBackground) doLock()
    }

    private fun copyToClipboard(label: String, text: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        // Android 13+ 可标记敏感，抑制系统浮层预览
        clip.description.extras = PersistableBundle().apply {
            putBoolean("android.content.extra.IS_SENSITIVE", true)
        }
        cm.setPrimaryClip(clip)
        // Zero or less means the clipboard is never cleared automatically.
        val secs = VaultRepository.settings().clipboardClearSeconds
        toast(if (secs > 0) "已复制 · ${secs}秒后自动清空" else "已复制")
        clearJob?.cancel()
        if (secs > 0) {
            clearJob = lifecycleScope.launch {
                // The Long literal keeps the product from overflowing Int; for example, 30 seconds
                // becomes 30,000 ms.
                delay(secs * 1000L)
                // On Android 10+ an app in the background reads no clip, so an unreadable clipboard
                // is cleared too; one that holds something else is left alone.
                val current = cm.primaryClip
                // Only the first item's text is compared with the copied text.
                if (current == null || current.getItemAt(0)?.text?.toString() == text) {
                    // clearPrimaryClip exists from API 28; older versions overwrite the clipboard
                    // with an empty clip instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm.clearPrimaryClip()
                    else cm.setPrimaryClip(ClipData.newPlainText("", ""))
                }
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * The return inside use leaves writeUri with true after the stream closes; every other path
     * falls through to the toast.
     */
    private fun writeUri(uri: Uri, bytes: ByteArray): Boolean {
        // Failures and a null stream, which writes nothing, are reported by a toast and return false.
        try { contentResolver.openOutputStream(uri)?.use { it.write(bytes); return true } }
        catch (e: Exception) {}
        toast("写入失败")
        return false
    }

    /**
     * Reads the whole stream into memory. A null stream gives null without a toast; only an
     * exception shows one.
     */
    private fun readUri(uri: Uri): ByteArray? = try {
        contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (e: Exception) { toast("读取失败"); null }

    /**
     * Asks the provider for the DISPLAY_NAME column. The default label stays when the column is
     * missing, there are no rows, the value is null, or the query throws.
     */
    private fun displayName(uri: Uri): String {
        var name = "附件"
        try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && c.moveToFirst()) name = c.getString(idx) ?: name
            }
        } catch (_: Exception) {}
        return name
    }
}
