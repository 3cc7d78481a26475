/*
 * Builds the app's whole screen tree and owns its app-wide state as remembered Compose holders.
 * The holder objects themselves, not just their values, are handed to suspend helpers run from
 * keyed LaunchedEffects or the remembered coroutine scope, and those helpers write their results
 * back into them. Keyed effects rerun when their keys change: settings loading, tolerance,
 * location tracking, place labels, the permission prompt and the startup task. Exactly one tab
 * screen is composed at a time inside AppShell. A detail overlay shows when a match is selected
 * and detailOpen is true. Two top-level helpers read the bundled data-version text and run a
 * data-package check on a background dispatcher.
 */
package app.elteria

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import app.elteria.data.DatasetCacheStore
import app.elteria.data.PackageStore
import app.elteria.data.SearchMode
import app.elteria.data.StationDataset
import app.elteria.data.StationMatch
import app.elteria.data.location.LocationState
import app.elteria.data.ota.AppUpdateCheck
import app.elteria.data.ota.OtaResult
import app.elteria.data.ota.OtaSource
import app.elteria.data.ota.OtaUpdater
import app.elteria.data.settings.AppSettings
import app.elteria.data.settings.SettingsStore
import app.elteria.domain.DataVersionSummary
import app.elteria.domain.formatCoordinates
import app.elteria.domain.UtcMoment
import app.elteria.generated.resources.Res
import app.elteria.ui.detail.DetailOverlay
import app.elteria.ui.i18n.AppLanguage
import app.elteria.ui.i18n.fill
import app.elteria.ui.i18n.stringTableOf
import app.elteria.ui.identify.IdentifyScreen
import app.elteria.ui.identify.TunerModel
import app.elteria.ui.nearby.NearbyScreen
import app.elteria.ui.search.SearchScreen
import app.elteria.ui.settings.AppUpdateUiState
import app.elteria.ui.settings.SettingsScreen
import app.elteria.ui.shell.AppShell
import app.elteria.ui.shell.AppTab
import app.elteria.ui.theme.ElteRiaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root composable: assembles the whole app inside the theme.
 */
@Composable
fun App(
    environment: AppEnvironment,
    packageStore: PackageStore,
    settingsStore: SettingsStore,
    backHandler: @Composable (enabled: Boolean, onBack: () -> Unit) -> Unit = { _, _ -> },
    initialDataset: StationDataset? = null,
    initialLoadError: String? = null,
    datasetCache: DatasetCacheStore? = null,
) {
    // Settings start as defaults and are replaced by the value the store loads, so the first
    // frames can show default settings.
    ElteRiaTheme {
        // Kept as a holder object because loadSettings and the other helpers receive it and write
        // into it; `settings` is only a delegate over the same holder.
        val settingsState = remember { mutableStateOf(AppSettings()) }
        var settings by settingsState
        LaunchedEffect(settingsStore) { loadSettings(settingsStore, settingsState) }

        // A stored language tag wins; a null tag falls back to the system language. For example,
        // languageTag = null gives environment.systemLanguage.
        val language = remember(settings.languageTag, environment.systemLanguage) {
            settings.languageTag?.let { AppLanguage.fromTag(it) } ?: environment.systemLanguage
        }
        // Rebuilt only when the resolved language changes, not on every recomposition.
        val strings = remember(language) { stringTableOf(language) }
        val scope = rememberCoroutineScope()
        // One tuner model lives as long as this composition. The tolerance effect is keyed on
        // defaultToleranceKhz, so it also reruns when loaded settings replace the defaults.
        val vm = remember { TunerModel() }
        LaunchedEffect(settings.defaultToleranceKhz) {
            applyTolerance(vm, settingsState)
        }
        // Local state is updated before the save finishes so the UI reflects the change at once.
        val persistSettings: (AppSettings) -> Unit = { updated ->
            settings = updated
            scope.launch { persistSettings(settingsStore, updated) }
        }
        // Held as a holder because the permission requester is given tabState and reads the
        // current tab through it.
        val tabState = remember { mutableStateOf(AppTab.IDENTIFY) }
        var tab by tabState
        // Shared by the identify, search and nearby screens, so the keyboard toggle carries over
        // between those tabs.
        var showKeyboard by remember { mutableStateOf(false) }
        // Query and mode are kept here because `when (tab)` removes SearchScreen from composition
        // on a tab switch, which would drop any state it held itself.
        var query by remember { mutableStateOf("") }
        var mode by remember { mutableStateOf(SearchMode.NAME) }
        val summaryState = remember { mutableStateOf<DataVersionSummary?>(null) }
        var summary by summaryState
        val readFailedState = remember { mutableStateOf(false) }
        var readFailed by readFailedState
        val datasetState = remember { mutableStateOf(initialDataset) }
        var dataset by datasetState
        val loadErrorState = remember { mutableStateOf(initialLoadError) }
        var loadError by loadErrorState
        // selectedMatch stays set when the detail closes; only detailOpen controls whether the
        // overlay is shown.
        var selectedMatch by remember { mutableStateOf<StationMatch?>(null) }
        var detailOpen by remember { mutableStateOf(false) }
        // OTA result, busy flag and app-update UI state are holders so the coroutine helpers can
        // update them after they suspend.
        val otaState = remember { mutableStateOf<OtaResult?>(null) }
        var ota by otaState
        val otaBusyState = remember { mutableStateOf(false) }
        var otaBusy by otaBusyState
        val appUpdateState = remember { mutableStateOf(AppUpdateUiState()) }
        var appUpdate by appUpdateState
        // Stays Idle until the location effect below writes a new state.
        val locationStateState = remember { mutableStateOf<LocationState>(LocationState.Idle) }
        var locationState by locationStateState
        // Bumped to retry fetching the location.
        val trackingRestartsState = remember { mutableIntStateOf(0) }
        var trackingRestarts by trackingRestartsState
        // Passed to the permission requester together with tabState and settingsState.
        val locationPermissionRequestedState = remember { mutableStateOf(false) }
        // Bumping trackingRestarts cancels the running request and starts it again; with auto
        // location off the state drops to Idle.
        LaunchedEffect(environment.locationProvider, settings.useAutoLocation, trackingRestarts) {
            requestDeviceLocation(environment, locationStateState, trackingRestartsState, settingsState)
        }
        // "Now" (epoch seconds) for the time-dependent readouts, refreshed periodically.
        val nowSecondsState = remember { mutableLongStateOf(environment.epochSeconds()) }
        var nowSeconds by nowSecondsState
        // The loop stops when this effect leaves composition.
        LaunchedEffect(Unit) { MinuteClockTicker(environment, nowSecondsState)(this) }
        // Recreated only when nowSeconds ticks, so every time readout shares one moment per tick.
        val utc = remember(nowSeconds) { UtcMoment(nowSeconds) }
        // Null unless the location state is Available, so the screens and label loader receive no
        // position while idle, failing or pending.
        val position = (locationState as? LocationState.Available)?.location?.position
        // Raw coordinates first; the environment may replace them with a nicer description.
        val coordinatesState = remember(position, language) {
            mutableStateOf(position?.let { formatCoordinates(it.latitude, it.longitude) })
        }
        val coordinates by coordinatesState
        LaunchedEffect(position, language) {
            PlaceLabelLoader(position, environment, language, coordinatesState)(this)
        }
        // Ask for the location permission once, when the nearby tab is first shown with auto location on.
        LaunchedEffect(tab, settings.useAutoLocation, environment.locationProvider) {
            LocationPermissionRequester(environment, tabState, locationPermissionRequestedState, settingsState)(this)
        }

        // Sources are checked in order: loaded manifest, then bundled summary, then the
        // read-failure flag. With dataset null, summary set and readFailed true, the text is
        // filled from the summary.
        val dataVersion = remember(dataset, summary, readFailed, strings) {
            val manifest = dataset?.manifest
            when {
                manifest != null -> fill(strings.dataSummary, "v" to manifest.dataVersion,
                    "season" to manifest.season, "n" to manifest.records)
                // `summary` is a delegated property, so it cannot be smart-cast after the null
                // check; hence the repeated non-null assertions.
                summary != null -> fill(strings.dataSummary, "v" to summary!!.dataVersion,
                    "season" to summary!!.seasonCode, "n" to summary!!.records)
                readFailed -> strings.dataVersionReadFailed
                else -> strings.dataVersionUnknown
            }
        }

        // A supplied initialDataset skips loading; the startup update checks run either way.
        LaunchedEffect(packageStore) {
            // Keyed on packageStore, so the task reruns only if a different store is supplied. It
            // receives every holder it may fill: dataset, load error, summary, read-failed flag,
            // OTA result and app-update state.
            startupTask(packageStore, datasetCache, environment, datasetState, loadErrorState,
                summaryState, readFailedState, otaState, appUpdateState)
        }

        // Back closes the detail first, then returns to the identify tab.
        backHandler(detailOpen || tab != AppTab.IDENTIFY) {
            // The handler is enabled only when there is something to undo. From an open detail on
            // the search tab, the first back closes the detail, the second returns to identify,
            // and after that the handler is disabled.
            if (detailOpen) {
                detailOpen = false
            } else {
                tab = AppTab.IDENTIFY
            }
        }

        // Selecting a tab also closes any open detail.
        val selectTab: (AppTab) -> Unit = { tab = it; detailOpen = false }

        // Copied to a local so the lambda below captures a non-null match. With no match,
        // detailContent is null; if the dataset is missing, the lambda draws nothing.
        val match = selectedMatch
        val detailContent: (@Composable () -> Unit)? = if (match != null) {
            {
                dataset?.let { ds ->
                    DetailOverlay(
                        match,
                        ds.lookups,
                        strings,
                        language,
                        environment.marketId,
                        utc,
                        environment.localOffsetMinutes,
                        settings.distanceUnit,
                        { detailOpen = false },
                    )
                }
            }
        } else null

        // Receives the open flag and the overlay content separately, so a match can stay selected
        // while the overlay is hidden.
        AppShell(strings, tab, selectTab, detailOpen, detailContent) {
            when (tab) {
                // The identify, search and nearby screens all select a match the same way: they
                // set selectedMatch and open the detail.
                AppTab.IDENTIFY -> IdentifyScreen(
                    strings,
                    vm,
                    dataset,
                    dataVersion,
                    loadError,
                    utc,
                    language,
                    environment.marketId,
                    settings.distanceUnit,
                    position,
                    showKeyboard,
                    { showKeyboard = it },
                    {},
                    { found -> selectedMatch = found; detailOpen = true },
                )
                // OTA actions are passed in as callbacks; whether an OTA source exists is passed
                // as a boolean.
                AppTab.SETTINGS -> SettingsScreen(
                    strings,
                    dataset,
                    dataVersion,
                    loadError,
                    utc.date,
                    ota,
                    otaBusy,
                    environment.otaSource != null,
                    {
                        // Read into a local so the null check smart-casts. otaBusy is set before
                        // the coroutine starts, so the busy state shows at once.
                        val source = environment.otaSource
                        if (source != null) {
                            otaBusy = true
                            scope.launch {
                                checkOtaUpdate(packageStore, source, environment, datasetState, otaState, otaBusyState)
                            }
                        }
                    },
                    settings,
                    persistSettings,
                    environment.systemLanguage,
                    environment.appVersionName,
                    appUpdate,
                    environment.selfUpdateEnabled,
                    environment.showsAppUpdateCard,
                    {
                        val source = environment.otaSource
                        if (source != null) {
                            // Clears any earlier outcome and marks checking before launching, so a
                            // stale result never shows during a new check.
                            appUpdate = appUpdate.copy(checking = true, outcome = null)
                            scope.launch { checkAppUpdate(source, environment, appUpdateState) }
                        }
                    },
                    { manifest ->
                        val installer = environment.appInstaller
                        if (installer != null) {
                            // The installing flag, progress and outcome are reset synchronously,
                            // before the install coroutine starts.
                            appUpdate = appUpdate.copy(
                                installing = true,
                                progress = -1f,
                                outcome = null,
                            )
                            scope.launch {
                                installAppUpdate(installer, manifest, appUpdateState)
                            }
                        }
                    },
                    { environment.appInstaller?.openInstallPermissionSettings() },
                    { appUpdate = appUpdate.copy(check = AppUpdateCheck.UpToDate) },
                )
                // Query and mode are passed down together with their setters, because their state
                // lives in this function.
                AppTab.SEARCH -> SearchScreen(
                    strings,
                    dataset,
                    utc,
                    language,
                    environment.marketId,
                    settings.distanceUnit,
                    position,
                    showKeyboard,
                    { showKeyboard = it },
                    query,
                    { query = it },
                    mode,
                    { mode = it },
                    { found -> selectedMatch = found; detailOpen = true },
                )
                // Retry bumps trackingRestarts, which restarts the keyed location effect. The
                // permission callback does nothing when there is no location provider.
                AppTab.NEARBY -> NearbyScreen(
                    strings,
                    dataset,
                    utc,
                    language,
                    environment.marketId,
                    settings.distanceUnit,
                    showKeyboard,
                    { showKeyboard = it },
                    locationState,
                    coordinates,
                    environment.locationProvider != null,
                    { environment.locationProvider?.requestPermission() },
                    { trackingRestarts += 1 },
                    { found -> selectedMatch = found; detailOpen = true },
                )
            }
        }
    }
}

/**
 * Suspends because the resource read suspends; decodeToString decodes the bytes as UTF-8.
 */
internal suspend fun readBundledVersionText(): String =
    Res.readBytes("files/data-version.txt").decodeToString()

/**
 * Checks the source for a newer data package and installs it into `store`, off the main thread.
 */
internal suspend fun checkAndUpdate(
    store: PackageStore,
    source: OtaSource,
    appVersionCode: Int,
    currentDataVersion: String?,
): OtaResult = withContext(Dispatchers.Default) {
    // withContext moves the check to Dispatchers.Default and returns its result to the caller. A
    // new OtaUpdater is built on each call, and a null currentDataVersion is passed through
    // unchanged.
    OtaUpdater(store, source, appVersionCode).check(currentDataVersion)
}
