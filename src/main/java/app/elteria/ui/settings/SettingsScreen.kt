/*
 * Builds the settings page as one lazy list of cards, ordered as header, brand, preferences,
 * location, data package, then optional data-update, app-update and error notes. SettingsScreen
 * holds no state of its own except the language dropdown's open flag. Each preference change is
 * sent out through onSettingsChange as a copied AppSettings, so the caller must store it and pass
 * the new value back before the screen shows the change. Optional cards depend on the dataset,
 * canCheckUpdate, selfUpdateEnabled, showsAppUpdateCard, the install outcome and loadError. The
 * private Panel, Divider, DataRow, ChoiceRow and ActionRow helpers give every card the same frame
 * and row spacing.
 */
package app.elteria.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource

import app.elteria.data.StationDataset
import app.elteria.data.isExpired
import app.elteria.data.ota.AppInstallOutcome
import app.elteria.data.ota.OtaResult
import app.elteria.data.settings.AppSettings
import app.elteria.data.settings.DistanceUnit
import app.elteria.domain.UtcDate
import app.elteria.generated.resources.Res
import app.elteria.generated.resources.app_icon
import app.elteria.model.AppManifest
import app.elteria.ui.components.MiniToggle
import app.elteria.ui.components.NoteBox
import app.elteria.ui.components.SectionLabel
import app.elteria.ui.components.TuneChip
import app.elteria.ui.i18n.AppLanguage
import app.elteria.ui.i18n.StringTable
import app.elteria.ui.i18n.fill
import app.elteria.ui.theme.Dimens
import app.elteria.ui.theme.Ink
import app.elteria.ui.theme.monoFamily

/**
 * Settings list: preferences, location, data package info, data updates and app updates.
 */
@Composable
fun SettingsScreen(
    strings: StringTable,
    dataset: StationDataset?,
    dataVersion: String,
    loadError: String?,
    today: UtcDate,
    updateState: OtaResult?,
    checking: Boolean,
    canCheckUpdate: Boolean,
    onCheckUpdate: () -> Unit,
    settings: AppSettings,
    onSettingsChange: (AppSettings) -> Unit,
    systemLanguage: AppLanguage,
    appVersionName: String,
    appUpdate: AppUpdateUiState,
    selfUpdateEnabled: Boolean,
    showsAppUpdateCard: Boolean,
    onCheckAppUpdate: () -> Unit,
    onInstallAppUpdate: (AppManifest) -> Unit,
    onOpenInstallPermissionSettings: () -> Unit,
    onDismissAppUpdate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Top content padding is zero because the header item adds its own 10dp top padding.
    // spacedBy(cardGap) puts the same gap between section labels and cards.
    LazyColumn(
        modifier = modifier.fillMaxSize().background(Ink.bg),
        contentPadding = PaddingValues(
            start = Dimens.pagePadding,
            top = 0.dp,
            end = Dimens.pagePadding,
            bottom = Dimens.listBottomPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(Dimens.cardGap),
    ) {
        // Every item has a fixed key, so cards that come and go (expired, update, errors) do not
        // shift the identity of the items around them.
        item(key = "header") {
            Column(modifier = Modifier.padding(top = 10.dp)) {
                Text(
                    strings.settingsTitle,
                    color = Ink.text,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                )
                Text(
                    strings.settingsSubtitle,
                    color = Ink.muted,
                    fontSize = 12.5.sp,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }

        item(key = "brand") {
            // The version gets a "v" prefix, so appVersionName "1.4.0" is shown as "v1.4.0".
            BrandCard(strings.brandName, strings.appTagline, "v$appVersionName")
        }

        item(key = "section-prefs") { SectionLabel(strings.settingsPreferences, Modifier.padding(top = 8.dp)) }
        item(key = "prefs") {
            Panel {
                LanguageRow(strings, settings, systemLanguage, onSettingsChange)
                Divider()
                ChoiceRow(label = strings.settingsTolerance) {
                    // If the stored defaultToleranceKhz matches no option, no chip is shown as
                    // selected. For example, option 5 shows the label "±5".
                    AppSettings.TOLERANCE_OPTIONS.forEach { tolerance ->
                        TuneChip(
                            label = "±$tolerance",
                            selected = tolerance == settings.defaultToleranceKhz,
                            onClick = { onSettingsChange(settings.copy(defaultToleranceKhz = tolerance)) },
                        )
                    }
                }
                Divider()
                ChoiceRow(label = strings.settingsDistanceUnit) {
                    // Tapping the chip that is already selected still calls onSettingsChange, with
                    // a copy equal to the current settings.
                    TuneChip(strings.settingsUnitKm, settings.distanceUnit == DistanceUnit.KM) {
                        onSettingsChange(settings.copy(distanceUnit = DistanceUnit.KM))
                    }
                    TuneChip(strings.settingsUnitMile, settings.distanceUnit == DistanceUnit.MILE) {
                        onSettingsChange(settings.copy(distanceUnit = DistanceUnit.MILE))
                    }
                }
            }
        }

        item(key = "section-location") { SectionLabel(strings.settingsLocationSection, Modifier.padding(top = 8.dp)) }
        item(key = "location") {
            Panel {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(strings.settingsAutoLocation, color = Ink.text, fontSize = 13.5.sp)
                    // The toggle passes its new checked value as `it`, and only useAutoLocation is
                    // changed in the copy.
                    MiniToggle(settings.useAutoLocation, { onSettingsChange(settings.copy(useAutoLocation = it)) }, strings.settingsAutoLocation)
                }
                Divider()
                Text(
                    strings.settingsAutoLocationHint,
                    color = Ink.dim,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    modifier = Modifier.padding(vertical = 10.dp),
                )
            }
        }

        item(key = "section-data") { SectionLabel(strings.settingsDataSection, Modifier.padding(top = 8.dp)) }
        item(key = "data") {
            Panel {
                DataRow(strings.settingsDataVersion, dataVersion, mono = true)
                Divider()
                // takeIf treats a null dataset, a null manifest, a null season and an empty season
                // the same way. All four show "—".
                DataRow(strings.settingsSeason, dataset?.manifest?.season.takeIf { !it.isNullOrEmpty() } ?: "—")
                Divider()
                // With no dataset loaded, the record count also falls back to "—".
                DataRow(strings.settingsRecords, dataset?.size?.toString() ?: "—", mono = true)
                Divider()
                // This row always shows the bundled label, whatever updateState reports.
                DataRow(strings.settingsInstalledFrom, strings.settingsFromBundled)
            }
        }

        val manifest = dataset?.manifest
        // The expiry note needs a manifest and a true isExpired(today). fill puts manifest.validTo
        // into the "d" placeholder of dataExpired.
        if (manifest != null && manifest.isExpired(today)) {
            item(key = "expired") {
                NoteBox(fill(strings.dataExpired, "d" to manifest.validTo), Modifier.fillMaxWidth())
            }
        }

        // When canCheckUpdate is false, the section label and the data-update card are both left
        // out.
        if (canCheckUpdate) {
            item(key = "section-update") { SectionLabel(strings.updateSection, Modifier.padding(top = 8.dp)) }
            item(key = "update") {
                Panel {
                    // The status text comes from updateStatusText, so while checking is true it
                    // reads as checking, whatever the last result was.
                    DataRow(strings.updateSection, updateStatusText(strings, updateState, checking))
                    // Hiding the check-now row while a check runs means a second check cannot be
                    // started from here until checking turns false.
                    if (!checking) {
                        Divider()
                        ActionRow(strings.updateCheckNow) { onCheckUpdate() }
                    }
                    Divider()
                    Text(
                        strings.updateOfflineHint,
                        color = Ink.dim,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                        modifier = Modifier.padding(vertical = 10.dp),
                    )
                }
            }
        }

        // The card appears if either flag is set. selfUpdateEnabled is also passed inside, so
        // AppUpdateSection can see whether self-update is on even when only showsAppUpdateCard
        // caused the card to appear.
        if (selfUpdateEnabled || showsAppUpdateCard) {
            item(key = "section-app-update") { SectionLabel(strings.appUpdateSection, Modifier.padding(top = 8.dp)) }
            item(key = "app-update") {
                Panel {
                    AppUpdateSection(
                        strings = strings,
                        state = appUpdate,
                        currentVersion = appVersionName,
                        selfUpdateEnabled = selfUpdateEnabled,
                        onCheck = onCheckAppUpdate,
                        onInstall = onInstallAppUpdate,
                        onOpenPermissionSettings = onOpenInstallPermissionSettings,
                        onDismiss = onDismissAppUpdate,
                    )
                }
            }
        }
        // The failure note is its own item outside the app-update card, so a failed install is
        // reported even when that card is hidden.
        if (appUpdate.outcome is AppInstallOutcome.Failed) {
            item(key = "app-update-error") {
                AppUpdateFailureNote(
                    strings = strings,
                    outcome = appUpdate.outcome,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        if (loadError != null) {
            item(key = "load-error") {
                // The message and the error are joined by a full-width colon. For example, a label
                // "L" and a loadError "E" give "L：E".
                NoteBox("${strings.loadDataFailed}：$loadError", Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Shows the current language and opens a dropdown menu when tapped anywhere on the row. Picking an
 * entry closes the menu and reports a copy of the settings with the new languageTag. A null tag
 * means the app follows the system language.
 */
@Composable
private fun LanguageRow(
    table: StringTable,
    settings: AppSettings,
    systemLanguage: AppLanguage,
    onSettingsChange: (AppSettings) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // The stored tag is matched against AppLanguage entries. A null tag, or a tag that matches no
    // entry, falls back to systemLanguage.
    val selected = settings.languageTag?.let { tag -> AppLanguage.entries.firstOrNull { it.tag == tag } } ?: systemLanguage
    // The interaction source is remembered so it survives recomposition. Together with indication
    // = null, taps show no ripple.
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = source, indication = null, role = Role.Button) { expanded = true }
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(table.settingsLanguage, color = Ink.muted, fontSize = 13.5.sp)
        Box(contentAlignment = Alignment.TopStart) {
            // With a null tag the label reads as system plus the detected language in full-width
            // brackets. A stored tag that matches no entry shows only systemLanguage's name,
            // without the system prefix, because the tag is not null.
            Text(
                if (settings.languageTag == null) {
                    "${table.settingsLanguageSystem}（${selected.displayName}）"
                } else {
                    selected.displayName
                },
                color = Ink.amber,
                fontSize = 13.5.sp,
            )
            // The menu is inside the Box with the value text, so it opens from that text's
            // top-start corner. Tapping outside sets expanded back to false.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // The first entry stores a null languageTag. It is a separate choice from picking
                // the entry whose tag equals the current system language.
                DropdownMenuItem(
                    text = { Text("${table.settingsLanguageSystem}（${systemLanguage.displayName}）") },
                    onClick = {
                        expanded = false
                        onSettingsChange(settings.copy(languageTag = null))
                    },
                )
                // One entry per AppLanguage value, in enum order. Each one closes the menu before
                // it reports the change.
                AppLanguage.entries.forEach { language ->
                    DropdownMenuItem(
                        text = { Text(language.displayName) },
                        onClick = {
                            expanded = false
                            onSettingsChange(settings.copy(languageTag = language.tag))
                        },
                    )
                }
            }
        }
    }
}

/**
 * Puts a label above a row of caller-supplied chips spaced 6dp apart. Chips keep their intrinsic
 * width and the row does not wrap.
 */
@Composable
private fun ChoiceRow(label: String, content: @Composable () -> Unit) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(label, color = Ink.muted, fontSize = 13.5.sp, modifier = Modifier.padding(top = 8.dp))
        Row(
            modifier = Modifier.padding(bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
    }
}

/**
 * Non-clickable card with the app icon, the brand name and a combined line of tagline and version.
 */
@Composable
private fun BrandCard(brandName: String, tagline: String, version: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.cardRadius))
            .background(Ink.panel)
            .border(1.dp, Ink.line, RoundedCornerShape(Dimens.cardRadius))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null, so screen readers skip the icon.
        Image(
            painter = painterResource(Res.drawable.app_icon),
            contentDescription = null,
            modifier = Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)),
        )
        Column {
            Text(brandName, color = Ink.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Pieces are joined with " · ", for example tagline "T" and version "v2" give "T ·
            // v2".
            Text(tagline + " · " + version, color = Ink.dim, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        }
    }
}

/**
 * Branches are tested in order, so checking wins over any stored state, and null means no check
 * has run yet. For an Updated result, toVersion fills placeholder "v" and the record count fills
 * "n". Available uses the manifest's dataVersion. Failed inserts its reason. Any other state falls
 * back to the not-checked text.
 */
private fun updateStatusText(strings: StringTable, state: OtaResult?, checking: Boolean): String = when {
    checking -> strings.updateChecking
    state == null -> strings.updateNotChecked
    state is OtaResult.UpToDate -> strings.updateUpToDate
    state is OtaResult.Updated -> fill(strings.updateUpdated, "v" to state.toVersion, "n" to state.records)
    state is OtaResult.Available -> fill(strings.updateAvailable, "v" to state.manifest.dataVersion)
    state is OtaResult.Offline -> strings.updateOffline
    state is OtaResult.Failed -> fill(strings.updateFailed, "reason" to state.reason)
    else -> strings.updateNotChecked
}

/**
 * Full-width tappable row that shows its label in the accent color. The remembered interaction
 * source and indication = null mean no ripple is drawn. Role.Button tells accessibility services
 * the row acts as a button.
 */
@Composable
private fun ActionRow(label: String, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = Ink.amber, fontSize = 13.5.sp)
    }
}

/**
 * Label on the left and value on the right, both top-aligned, so a value that wraps grows
 * downward. The 12dp start padding keeps a long value from touching the label. mono switches the
 * value to monoFamily, which is used here for versions and counts.
 */
@Composable
private fun DataRow(label: String, value: String, mono: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = Ink.muted, fontSize = 13.5.sp)
        Text(
            value,
            color = Ink.text,
            fontSize = 13.5.sp,
            fontFamily = if (mono) monoFamily else null,
            modifier = Modifier.padding(start = 12.dp),
        )
    }
}

/**
 * A 1dp full-width line drawn as a filled Box, placed between rows inside a Panel.
 */
@Composable
private fun Divider() {
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
}

/**
 * Card frame shared by the settings sections. Clipping comes before the background so the fill
 * follows the rounded corners, and the border uses the same shape. The inner Column stacks rows
 * and Dividers vertically, because a bare Box would draw them on top of each other.
 */
@Composable
private fun Panel(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.cardRadius))
            .background(Ink.panel)
            .border(1.dp, Ink.line, RoundedCornerShape(Dimens.cardRadius))
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        Column {
            content()
        }
    }
}
