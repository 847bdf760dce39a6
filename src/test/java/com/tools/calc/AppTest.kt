/*
 * Shared base for the app's Robolectric UI tests. It starts MainActivity under a Compose test
 * rule, registers the Docs provider before each test and locks the vault after it. Its helpers act
 * as a user would: typing on the calculator keys, finding fields by label, waiting for text,
 * advancing the main looper's clock, reading the clipboard and answering document pickers.
 * Subclasses call setUpVault first, since a fresh install opens on the setup screen. Docs serves
 * cache-dir files under the URIs built by Docs.uri.
 */
package com.tools.calc

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.tools.calc.data.Entry
import com.tools.calc.data.VaultRepository
import java.io.File
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity in Robolectric, driven as a user would; the vault singleton is locked after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @OptIn(ExperimentalTestApi::class)
    // The test default resumes the screens' coroutines on whatever thread ran withContext, which then
    // recomposes off the main thread; a queued dispatcher brings them back to it, as Android's does.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Registered for each test so that pickers answered by answerPicker can resolve Docs.uri
     * names.
     */
    @Before fun registerDocs() { Robolectric.setupContentProvider(Docs::class.java, Docs.AUTHORITY) }

    /**
     * VaultRepository is a singleton that outlives the activity, so an open vault would otherwise
     * carry into the next test.
     */
    @After fun lockVault() = VaultRepository.lock()

    /**
     * The polling condition of the waits: true once at least one node shows the text.
     */
    fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits (in real time: Argon2 runs off the main thread) until [text] shows. */
    fun waitFor(text: String) = rule.waitUntil(30_000) { has(text) }

    /**
     * Matches a node that accepts text input and also carries the given text, here the field's
     * label. This is how tests tell fields apart.
     */
    fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Requiring a click action picks the button or key rather than another node with the same
     * text, such as the display.
     */
    fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    /** Clicks through the accessibility action, which reaches controls scrolled out of view. */
    fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** Creates the vault on the setup screen and waits for the empty list. */
    fun setUpVault() {
        // MASTER is twelve characters, exactly the minimum the setup screen accepts.
        field("主密码（≥12 位）").performTextInput(MASTER)
        field("再次确认").performTextInput(MASTER)
        click("创建保险箱")
        waitFor(EMPTY_LIST)
    }

    /** Types [expr] on the calculator keys and presses "=". */
    fun calc(expr: String) {
        // Operators are typed through their key glyphs, since the keys are labelled ×, ÷ and −
        // while tests write expressions with *, / and -.
        expr.forEach { click(KEYS[it] ?: it.toString()) }
        click("=")
    }

    fun unlock(pw: String = MASTER) {
        calc(pw)
        // The attempt runs off the main thread, so the repository state is polled before the UI is
        // left to settle.
        rule.waitUntil(30_000) { VaultRepository.isUnlocked }
        rule.waitForIdle()
    }

    /**
     * Goes through the activity's back dispatcher. In these tests, backing out of the vault
     * screens returns to the calculator and locks the vault.
     */
    fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Lets [seconds] pass on the main looper's clock, running the timers that fall due. */
    fun pass(seconds: Long) {
        // Timers posted to the main looper, such as the auto-lock poll and clipboard clearing,
        // fire only as this clock advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    /** Stores [entries] through the repository and reopens the list so that it shows them. */
    fun seed(vararg entries: Entry) {
        // The list reads the repository only while composing, so switching to settings and back
        // rebuilds it with the new entries.
        entries.forEach(VaultRepository::upsert)
        click("设置")
        click("密码库")
    }

    fun clipboardText(): String? {
        val cm = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty clip is reported as null, which is how the tests check that the clipboard was
        // cleared.
        return cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()?.ifEmpty { null }
    }

    /** Answers the document picker that the app launched last with [Docs] file [name]; returns its request. */
    fun answerPicker(name: String): Intent {
        val shadow = shadowOf(rule.activity)
        // Robolectric records the picker intent instead of showing a picker. The result carries a
        // Docs URI, so the app reads or writes the cache file of that name.
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Docs.uri(name)))
        rule.waitForIdle()
        return started.intent
    }

    /**
     * The cache-dir file behind Docs.uri(name).
     */
    fun doc(name: String) = File(rule.activity.cacheDir, name)

    companion object {
        // Also a valid expression: typed on the keys without opening the vault, it evaluates to
        // 1234 + 511020 = 512254.
        const val MASTER = "1234+5678*90"
        const val EMPTY_LIST = "还没有条目，点右上角 + 新建"
        // Characters not listed here are typed as themselves.
        val KEYS = mapOf('*' to "×", '/' to "÷", '-' to "−")
    }
}

/** A document provider for the pickers' answers: files in the cache dir, with their display names. */
class Docs : ContentProvider() {
    override fun onCreate() = true
    /**
     * Reports the last path segment as the display name, which is where the app gets names such as
     * passport.png.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * MODE_CREATE lets an export write to a name that doesn't exist yet in the cache dir.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(context!!.cacheDir, uri.lastPathSegment!!),
        ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE,
    )
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.tools.calc.docs"
        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
    }
}
