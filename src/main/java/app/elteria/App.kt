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
    // Settings start as defaults and are replaced by each value the store emits, so the first
    // frames can show default settings.
    ElteRiaTheme {
        var settings by remember { mutableStateOf(AppSettings()) }
        LaunchedEffect(settingsStore) { settingsStore.settings.collect { settings = it } }

        // A saved language tag takes precedence; a null tag, or one fromTag cannot resolve, falls
        // back to the system language.
        val language = remember(settings.languageTag, environment.systemLanguage) {
            settings.languageTag?.let { AppLanguage.fromTag(it) } ?: environment.systemLanguage
        }
        val strings = remember(language) { stringTableOf(language) }
        val scope = rememberCoroutineScope()
        val vm = remember { TunerModel() }
        // This runs again whenever the saved default changes, so a new default overrides whatever
        // tolerance the tuner currently holds.
        LaunchedEffect(settings.defaultToleranceKhz) {
            vm.setToleranceKhz(settings.defaultToleranceKhz)
        }
        // Local state is updated before the save finishes so the UI reflects the change at once;
        // the collector above later delivers the stored value.
        val persistSettings: (AppSettings) -> Unit = { updated ->
            settings = updated
            scope.launch { settingsStore.save(updated) }
        }
        var tab by remember { mutableStateOf(AppTab.IDENTIFY) }
        var showKeyboard by remember { mutableStateOf(false) }
        var query by remember { mutableStateOf("") }
        var mode by remember { mutableStateOf(SearchMode.NAME) }
        var summary by remember { mutableStateOf<DataVersionSummary?>(null) }
        var readFailed by remember { mutableStateOf(false) }
        var dataset by remember { mutableStateOf(initialDataset) }
        var loadError by remember { mutableStateOf(initialLoadError) }
        var selectedMatch by remember { mutableStateOf<StationMatch?>(null) }
        var detailOpen by remember { mutableStateOf(false) }
        var ota by remember { mutableStateOf<OtaResult?>(null) }
        var otaBusy by remember { mutableStateOf(false) }
        var appUpdate by remember { mutableStateOf(AppUpdateUiState()) }
        var locationState by remember { mutableStateOf<LocationState>(LocationState.Idle) }
        // Bumped to retry fetching the location.
        var trackingRestarts by remember { mutableIntStateOf(0) }
        var locationPermissionRequested by remember { mutableStateOf(false) }
        // Bumping trackingRestarts cancels the running track() and starts it again; with no
        // provider or auto location off, the state drops to Idle.
        LaunchedEffect(environment.locationProvider, settings.useAutoLocation, trackingRestarts) {
            val provider = environment.locationProvider
            locationState = if (provider != null && settings.useAutoLocation) provider.track() else LocationState.Idle
        }
        // "Now" (epoch seconds) for the time-dependent readouts, refreshed periodically.
        var nowSeconds by remember { mutableLongStateOf(environment.epochSeconds()) }
        // The loop stops when this effect leaves composition, so readouts can lag real time by up
        // to one minute.
        LaunchedEffect(Unit) {
            while (true) {
                delay(60_000)
                nowSeconds = environment.epochSeconds()
            }
        }
        // This is rebuilt only when nowSeconds changes, which is at most once a minute.
        val utc = remember(nowSeconds) { UtcMoment(nowSeconds) }
        val position = (locationState as? LocationState.Available)?.location?.position
        // Raw coordinates first; the environment may replace them with a nicer description.
        var coordinates by remember(position, language) {
            mutableStateOf(position?.let { formatCoordinates(it.latitude, it.longitude) })
        }
        LaunchedEffect(position, language) {
            if (position != null) {
                environment.describePosition(position, language)?.let { coordinates = it }
            }
        }
        // Ask for the location permission once, when the nearby tab is first shown with auto location on.
        LaunchedEffect(tab, settings.useAutoLocation, environment.locationProvider) {
            val provider = environment.locationProvider
            if (tab == AppTab.NEARBY && settings.useAutoLocation && provider != null && !locationPermissionRequested) {
                locationPermissionRequested = true
                provider.requestPermission()
            }
        }

        // Precedence: the loaded manifest, then the bundled summary, then the read-failure text,
        // then unknown. The `!!` is needed because a delegated var cannot be smart-cast.
        val dataVersion = remember(dataset, summary, readFailed, strings) {
            val manifest = dataset?.manifest
            when {
                manifest != null -> fill(strings.dataSummary, "v" to manifest.dataVersion,
                    "season" to manifest.season, "n" to manifest.records)
                summary != null -> fill(strings.dataSummary, "v" to summary!!.dataVersion,
                    "season" to summary!!.seasonCode, "n" to summary!!.records)
                readFailed -> strings.dataVersionReadFailed
                else -> strings.dataVersionUnknown
            }
        }

        // A supplied initialDataset skips loading entirely. A cached dataset wins over loading
        // from the package store. A null result leaves any earlier error in place.
        LaunchedEffect(packageStore) {
            if (dataset == null) {
                val loaded = runCatching { datasetCache?.dataset ?: StationDataset.load(packageStore) }
                loaded.onSuccess { if (it != null) { dataset = it; loadError = null } }
                // A failure with no message clears loadError to null.
                loaded.onFailure { loadError = it.message }
            }
            // This is checked again after loading, so the bundled version is read only when no
            // dataset is available.
            if (dataset == null) {
                // Without a dataset, show at least the version of the bundled data.
                summary = runCatching { DataVersionSummary.parse(readBundledVersionText()) }.getOrNull()
                readFailed = summary == null
            }
        }

        // Back closes the detail first, then returns to the identify tab.
        backHandler(detailOpen || tab != AppTab.IDENTIFY) {
            if (detailOpen) {
                detailOpen = false
            } else {
                tab = AppTab.IDENTIFY
            }
        }

        // Selecting a tab also closes any open detail.
        val selectTab: (AppTab) -> Unit = { tab = it; detailOpen = false }

        val match = selectedMatch
        // selectedMatch is kept after the detail closes; detailOpen alone controls visibility.
        // Without a dataset the overlay renders nothing.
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

        AppShell(strings, tab, selectTab, detailOpen, detailContent) {
            when (tab) {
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
                        val source = environment.otaSource
                        if (source != null) {
                            // Set before launching so the busy state shows immediately. Nothing
                            // happens without an OTA source.
                            otaBusy = true
                            scope.launch {
                                ota = checkAndUpdate(packageStore, source, environment.appVersionCode,
                                    dataset?.manifest?.dataVersion)
                                otaBusy = false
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
                            // Starting a new check clears the previous error but keeps the last
                            // result until the new one arrives.
                            appUpdate = appUpdate.copy(checking = true, error = null)
                            scope.launch {
                                val check = source.checkAppUpdate(environment.appVersionCode)
                                appUpdate = appUpdate.copy(checking = false, check = check)
                            }
                        }
                    },
                    { manifest ->
                        val installer = environment.appInstaller
                        if (installer != null) {
                            // The progress value is -1f until the installer reports its first
                            // value.
                            appUpdate = appUpdate.copy(
                                installing = true,
                                needsInstallPermission = false,
                                progress = -1f,
                                error = null,
                            )
                            scope.launch {
                                // Each callback copies the latest state, so fields changed
                                // meanwhile are kept.
                                installer.install(manifest) { progress -> appUpdate = appUpdate.copy(progress = progress) }
                                appUpdate = appUpdate.copy(installing = false)
                            }
                        }
                    },
                    { environment.appInstaller?.openInstallPermissionSettings() },
                    { appUpdate = appUpdate.copy(check = AppUpdateCheck.UpToDate) },
                )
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

private suspend fun readBundledVersionText(): String =
    Res.readBytes("files/data-version.txt").decodeToString()

/**
 * Checks the source for a newer data package and installs it into `store`, off the main thread.
 */
private suspend fun checkAndUpdate(
    store: PackageStore,
    source: OtaSource,
    appVersionCode: Int,
    currentVersion: String?,
): OtaResult = withContext(Dispatchers.Default) {
    // The check and install run on Dispatchers.Default; the caller assigns the result back in its
    // own scope.
    OtaUpdater(store, source, appVersionCode).check(currentVersion)
}
