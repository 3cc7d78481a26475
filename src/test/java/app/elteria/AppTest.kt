/*
 * Runs the app end to end under Robolectric. Each test starts MainActivity through startApp, waits
 * for the composable it hands over, and then acts only through semantics with tap, type, seen,
 * gone and shown. Location comes from the shadowed LocationManager: locateAt grants permission and
 * enables the network provider, optionally caching a fix, and arrive pushes a fix later. Address
 * lookups always answer Tokyo. The start and settings tests compose twice in one test, so the
 * second start sees the files and settings the first one left.
 */
package app.elteria

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.runComposeUiTest
import app.elteria.domain.UtcCalendar
import app.elteria.ui.i18n.AppLanguage
import app.elteria.ui.i18n.fill
import app.elteria.ui.i18n.stringTableOf
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Start, the four tabs, detail and Back through MainActivity, its content composed with Compose for
 * desktop, used as a user does.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTest.TokyoGeocoder::class])
class AppTest {
    /**
     * The assertions expect the English strings.
     */
    private val en = stringTableOf(AppLanguage.EN)

    @Test fun start() {
        runComposeUiTest {
            val activity = startApp()
            val store = File(activity.filesDir, "data-package")
            // The first start installs the data package under data-package and writes the parse
            // cache.
            assertEquals("2026.12.01", File(store, "installed.version").readText().trim())
            assertTrue(File(activity.filesDir, "parse-cache.bin").isFile)
            seen(hasText("Radio Example International"))
            // Records the parser could not read: only the cache can give rows now.
            File(store, "records.ndjson").writeText("{")
        }
        // This second start finds a records file that cannot be parsed. The station still shows,
        // and the file is left exactly as written.
        runComposeUiTest {
            val activity = startApp()
            seen(hasText("Radio Example International"))
            assertEquals("{", File(activity.filesDir, "data-package/records.ndjson").readText())
        }
    }

    @Test fun identify() = runComposeUiTest {
        // Permission is granted but no last-known fix is cached, so the list has no distances
        // until arrive.
        val fix = locateAt(35.68, 139.69, granted = true, cached = false)
        startApp()
        type("7275")
        seen(hasText("Gulf Voice", substring = true))
        seen(hasText("Silk Road Radio"))
        tap(hasText("0"))
        tap(hasText("+10"))
        // After "+10" the frequency reads 7285 (7275 + 10). The next "+1" moves to 7286, where the
        // exact-match empty message is expected.
        seen(hasText("7285"))
        seen(hasText("Silk Road Radio"))
        tap(hasText("+1"))
        seen(hasText(en.emptyNoRecordExact))
        type("11690")
        seen(hasText("Radio Baltic Waves"))
        // The fix comes in after the list is shown: its rows gain distances without retuning.
        arrive(fix)
        // shown does not wait, so the distances must already be there once arrive has drained the
        // looper.
        shown(hasText("km", substring = true) and hasText("📏", substring = true))
        // The live-only switch is found by its label, which MiniToggle exposes as the content
        // description.
        tap(hasContentDescription(en.liveOnlyLabel))
        seen(hasText(en.emptyLiveOnly))
    }

    @Test fun search() = runComposeUiTest {
        val fix = locateAt(35.68, 139.69, granted = true, cached = false)
        startApp()
        tap(hasContentDescription(en.tabSearch))
        type("Sakura")
        seen(hasText(fill(en.searchResultCount, "n" to 2)))
        seen(hasText("Radio Sakura Overseas"))
        arrive(fix)
        // The distance is measured from the Tokyo fix that has just arrived.
        shown(hasText("56 km", substring = true))
        tap(hasText(en.searchModeRegion))
        tap(hasText("▾"))
        tap(hasText("South Korea"))
        seen(hasText("Seoul Metro AM"))
        tap(hasText(en.searchModeFrequency))
        // Letters in frequency mode give zero results and the empty message.
        type("abc")
        seen(hasText(fill(en.searchResultCount, "n" to 0)))
        seen(hasText(en.searchEmptyNone))
    }

    @Test fun nearby() = runComposeUiTest {
        // Without permission, opening Nearby makes the activity request it.
        locateAt(35.68, 139.69, granted = false)
        val activity = startApp()
        tap(hasContentDescription(en.tabNearby))
        val asked = waitForRequest(activity, null)
        // Robolectric shows no permission dialog, so the denial is sent straight to the activity's
        // result callback.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        seen(hasText(en.nearbyLocationDenied, substring = true))
        tap(hasText("→"))
        // Passing the earlier request makes this wait for a new one, which the "→" retry should
        // cause.
        val again = waitForRequest(activity, asked)
        // The shadow grant comes before the granted result, so later permission checks in the app
        // pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Only the text before " · " is matched, so the count that follows is not checked.
        seen(hasText(fill(en.nearbySubtitle, "city" to "Tokyo", "n" to "").substringBefore(" · "), substring = true))
        // Nearest first: Yamata (56 km) above Kimjae (1155 km).
        seen(hasText("Radio Sakura Overseas"))
        seen(hasText("Hanbit Radio Korea"))
        // Order is checked by comparing the top edges of the first nodes with each name.
        val top = { name: String -> onAllNodes(hasText(name)).onFirst().fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Radio Sakura Overseas") < top("Hanbit Radio Korea"))
    }

    @Test fun detailAndBack() = runComposeUiTest {
        val activity = startApp()
        tap(hasText("Radio Example International"))
        seen(hasText(en.detailSectionSchedule))
        // Its weekly row: every day, all day.
        seen(hasText("${UtcCalendar.formatHhMm(0)}–${UtcCalendar.formatHhMm(1440)} UTC"))
        tap(hasContentDescription(en.back))
        gone(hasText(en.detailSectionSchedule))
        tap(hasText("Radio Example International"))
        seen(hasText(en.detailSectionSchedule))
        // System Back closes the detail just as the back button does.
        activity.onBackPressed()
        gone(hasText(en.detailSectionSchedule))
        tap(hasContentDescription(en.tabSearch))
        seen(hasText(en.searchTitle))
        // Back from the Search tab returns to Identify without finishing. Only a further Back on
        // Identify finishes the activity.
        activity.onBackPressed()
        seen(hasText(en.identifyTitle))
        assertTrue(!activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun settings() {
        val de = stringTableOf(AppLanguage.DE)
        // A cached fix is used here, so distances show as soon as the app starts.
        locateAt(35.68, 139.69, granted = true)
        runComposeUiTest {
            startApp()
            seen(hasText("km", substring = true) and hasText("📏", substring = true))
            tap(hasContentDescription(en.tabSettings))
            tap(hasText("±50"))
            tap(hasText(en.settingsUnitMile))
            tap(hasText(en.settingsLanguage, substring = true))
            tap(hasText(AppLanguage.DE.displayName))
            // The German tab label shows that the language change has taken effect.
            seen(hasContentDescription(de.tabIdentify))
            tap(hasContentDescription(de.tabIdentify))
            seen(hasText("±50") and isSelected())
            seen(hasText(" mi", substring = true) and hasText("📏", substring = true))
        }
        // The restart expects the language, the ±50 choice and miles to have been kept.
        runComposeUiTest {
            startApp()
            seen(hasContentDescription(de.tabSearch))
            seen(hasText("±50") and isSelected())
            seen(hasText(" mi", substring = true) and hasText("📏", substring = true))
        }
    }

    /** The platform geocoder's answer for any position: Tokyo. */
    @Implements(Geocoder::class)
    class TokyoGeocoder {
        /**
         * Robolectric calls this in place of Geocoder.getFromLocation and returns a single Tokyo
         * address whatever the coordinates or maxResults.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.ENGLISH).apply { locality = "Tokyo" })
    }

    /** A network fix at the position, cached by the platform unless [cached] is false. */
    private fun locateAt(latitude: Double, longitude: Double, granted: Boolean, cached: Boolean = true): Location {
        val app = RuntimeEnvironment.getApplication()
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The fix is built for NETWORK_PROVIDER, the provider that locateAt enables.
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude }
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        if (cached) locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix)
        return fix
    }

    /** Delivers [fix] as the next location update and lets the app take it in, on the spot. */
    private fun ComposeUiTest.arrive(fix: Location) {
        // simulateLocation delivers the fix to registered listeners, idling the main looper runs
        // the callbacks posted for it, and waitForIdle lets Compose recompose.
        locationManager().simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
    }

    /** Asserts that a node matches now, with no waiting for the clock to move. */
    private fun ComposeUiTest.shown(matcher: SemanticsMatcher) =
        assertTrue(onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty())

    private fun locationManager() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /**
     * Polls for up to 20 s until the last permission request is a different object from before. It
     * then checks that coarse location is the only permission asked for and returns the request.
     */
    private fun ComposeUiTest.waitForRequest(activity: MainActivity, before: Any?) = run {
        waitUntil(timeoutMillis = 20_000) { shadowOf(activity).lastRequestedPermission.let { it != null && it !== before } }
        val request = shadowOf(activity).lastRequestedPermission
        assertNotSame(before, request)
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        request
    }
}

/** Builds MainActivity, runs its main looper past the splash and composes the content it handed over. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.startApp(): MainActivity {
    // setup drives the activity through create, start and resume.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val deadline = System.currentTimeMillis() + 30_000
    // This polls for up to 30 s, moving the main looper's clock forward 100 ms at a time so the
    // splash delays pass, with short real sleeps to let other threads move. If content is still
    // null at the deadline, the !! below throws.
    while (activity.content == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
    setContent { activity.content!!() }
    return activity
}

/**
 * This matches every vertically scrollable node, which is how the lists are found.
 */
private val verticalList = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

/** Waits, running the main looper too, until a node matches, scrolling the lists to it. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.seen(matcher: SemanticsMatcher) = try {
    // Each poll idles the looper, then looks for a match, then tries to scroll each list to one.
    // runCatching covers lists that do not hold the node, where the scroll throws.
    waitUntil(timeoutMillis = 20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() ||
            onAllNodes(verticalList).fetchSemanticsNodes().indices.any { i ->
                runCatching { onAllNodes(verticalList)[i].performScrollToNode(matcher) }.isSuccess
            }
    }
} catch (e: Throwable) {
    // On timeout, every root's semantics tree is printed before the failure is rethrown.
    onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(onAllNodes(isRoot())[it].printToString()) }
    throw e
}

/** Waits until no node matches. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.gone(matcher: SemanticsMatcher) = waitUntil(timeoutMillis = 20_000) {
    shadowOf(Looper.getMainLooper()).idle()
    onAllNodes(matcher).fetchSemanticsNodes().isEmpty()
}

/**
 * Waits for a node and clicks it through its click action: the semantics tree can lag the layout
 * by a frame, so a touch at its last known centre could land beside it.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.tap(matcher: SemanticsMatcher) {
    seen(matcher)
    // When several nodes match, the first one is clicked.
    onAllNodes(matcher).onFirst().performSemanticsAction(SemanticsActions.OnClick)
}

/** Types into the screen's text field and presses the keyboard's action key. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.type(text: String) {
    // onNode needs exactly one node with a set-text action, and the replacement overwrites the
    // whole field before the IME action is sent.
    onNode(hasSetTextAction()).performTextReplacement(text)
    onNode(hasSetTextAction()).performImeAction()
}
