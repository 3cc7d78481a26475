/*
 * Shows the Search tab as one LazyColumn with these rows in order: a title block, a search box, a
 * mode selector, a results header, and then either an empty-state message or one row per matching
 * station. The query, the mode and the live-only flag come from the caller. The screen only reads
 * them and reports edits through callbacks, so nothing changes until the caller passes the new
 * values back. Results are recomputed from StationDataset.search whenever any input changes. The
 * only state kept here is whether the region/language dropdown is open. Changing mode always
 * clears the query.
 */
package app.elteria.ui.search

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.elteria.data.SearchMode
import app.elteria.data.StationDataset
import app.elteria.data.StationMatch
import app.elteria.data.settings.DistanceUnit
import app.elteria.domain.LatLon
import app.elteria.domain.UtcMoment
import app.elteria.ui.components.ListEmptyState
import app.elteria.ui.components.MiniToggle
import app.elteria.ui.components.TabIcon
import app.elteria.ui.components.TabIconGlyph
import app.elteria.ui.i18n.AppLanguage
import app.elteria.ui.i18n.StringTable
import app.elteria.ui.i18n.fill
import app.elteria.ui.theme.Dimens
import app.elteria.ui.theme.Ink
import app.elteria.ui.theme.monoFamily

// The Search tab: titles, a search box with a region / language picker, a
// segmented control for the search mode (Frequency / Name / Region /
// Language), a result count with the live-only filter, and the matching
// stations.

private const val RESULT_LIMIT = Int.MAX_VALUE

/**
 * The list order sets the left-to-right order of the segments. Each string is a key that
 * SegmentedControl matches in a when. A new mode needs an entry here and a branch there, or it
 * falls through to the Language label.
 */
private val MODES = listOf(
    SearchMode.FREQUENCY to "searchModeFrequency",
    SearchMode.NAME to "searchModeName",
    SearchMode.REGION to "searchModeRegion",
    SearchMode.LANGUAGE to "searchModeLanguage",
)

@Composable
fun SearchScreen(
    strings: StringTable,
    dataset: StationDataset?,
    moment: UtcMoment,
    language: AppLanguage,
    market: String,
    distanceUnit: DistanceUnit,
    origin: LatLon?,
    liveOnly: Boolean,
    onLiveOnlyChange: (Boolean) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    mode: SearchMode,
    onModeChange: (SearchMode) -> Unit,
    onOpenDetail: (StationMatch) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember, not rememberSaveable, so an open dropdown closes again after a
    // configuration change. It lives here and is passed down, so SearchBox itself holds no state.
    var pickerOpen by remember { mutableStateOf(false) }

    // Every input to the search is a key, including moment, so results refresh as time advances.
    // distanceUnit and strings only affect rendering and are left out, so changing them does not
    // rerun the search. The tolerance is fixed here and the user cannot change it.
    val result = remember(dataset, query, mode, liveOnly, moment, language, market, origin) {
        dataset?.search(
            query = query,
            mode = mode,
            moment = moment,
            origin = origin,
            toleranceKhz = 10.0,
            language = language,
            market = market,
            liveOnly = liveOnly,
            limit = RESULT_LIMIT,
        )
    }
    // A null dataset or null result becomes an empty list, which leads to the empty-state row
    // below.
    val matches = result?.matches ?: emptyList()
    // The count follows the active filter. For example, with totalMatched 12 and liveMatched 3,
    // the header shows 3 when liveOnly is on and 12 when it is off. With no result it shows 0.
    val shownCount = if (liveOnly) result?.liveMatched ?: 0 else result?.totalMatched ?: 0

    LazyColumn(
        modifier = modifier.fillMaxSize().background(Ink.bg),
        contentPadding = PaddingValues(
            start = Dimens.pagePadding,
            end = Dimens.pagePadding,
            bottom = Dimens.listBottomPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(Dimens.listRowGap),
    ) {
        // The fixed rows use constant string keys so they keep their identity while station rows
        // come and go below them.
        item(key = SearchKey.HEADER) {
            Column(modifier = Modifier.padding(top = 10.dp)) {
                Text(
                    text = strings.searchTitle,
                    color = Ink.text,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                )
                Text(
                    text = strings.searchSubtitle,
                    color = Ink.muted,
                    fontSize = 12.5.sp,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }

        // The dropdown's open flag and both callbacks are wired to pickerOpen here, so a selection
        // in the menu closes it through the same state.
        item(key = SearchKey.SEARCH_BOX) {
            SearchBox(
                table = strings,
                mode = mode,
                query = query,
                onQueryChange = onQueryChange,
                dropdownOpen = pickerOpen,
                onDropdownClick = { pickerOpen = true },
                onDropdownDismiss = { pickerOpen = false },
                dataset = dataset,
                language = language,
                market = market,
            )
        }

        // The mode is reported first, then the query is cleared, so text typed for one mode is
        // never used as input for another. This also happens when the already selected segment is
        // tapped again.
        item(key = SearchKey.SEGMENTS) {
            SegmentedControl(
                table = strings,
                mode = mode,
                onModeChange = { newMode ->
                    onModeChange(newMode)
                    onQueryChange("") // switching modes clears the query
                },
            )
        }

        item(key = SearchKey.RESULTS_HEADER) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // fill puts shownCount in place of the "n" placeholder of the localized count
                // string.
                Text(
                    text = fill(strings.searchResultCount, "n" to shownCount),
                    color = Ink.dim,
                    fontSize = 11.5.sp,
                    letterSpacing = 1.5.sp,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    Text(strings.liveOnlyLabel, color = Ink.dim, fontSize = 11.sp)
                    MiniToggle(checked = liveOnly, onCheckedChange = onLiveOnlyChange, label = strings.liveOnlyLabel)
                }
            }
        }

        // Worked case: with liveOnly on and totalMatched 5, no live matches picks the live-only
        // wording. With totalMatched 0, the plain no-results wording is used whether the filter is
        // on or off.
        if (matches.isEmpty()) {
            item(key = SearchKey.EMPTY) {
                ListEmptyState(
                    // use the live-only wording when that filter is what
                    // empties the list
                    text = if (liveOnly && (result?.totalMatched ?: 0) > 0)
                        strings.searchEmptyLive else strings.searchEmptyNone,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        } else {
            // Rows are keyed by station id, so the ids must be unique across matches for
            // LazyColumn to accept them. A fresh SearchItemContent is built for each row and
            // invoked with the row index.
            items(
                count = matches.size,
                key = { matches[it].station.id },
            ) { i ->
                with(SearchItemContent(matches, strings, onOpenDetail, dataset, language, distanceUnit)) { invoke(i) }
            }
        }
    }
}

/**
 * Keys for the fixed rows. They share one key space with the station ids used for the result rows.
 */
private object SearchKey {
    const val HEADER = "header"
    const val SEARCH_BOX = "searchbox"
    const val SEGMENTS = "segments"
    const val RESULTS_HEADER = "results-header"
    const val EMPTY = "empty"
}

/**
 * Lays out an icon, the text field and, only in Region and Language modes, a picker that writes a
 * chosen code into the query. Every edit, typed or picked, goes out through onQueryChange.
 */
@Composable
private fun SearchBox(
    table: StringTable,
    mode: SearchMode,
    query: String,
    onQueryChange: (String) -> Unit,
    dropdownOpen: Boolean,
    onDropdownClick: () -> Unit,
    onDropdownDismiss: () -> Unit,
    dataset: StationDataset?,
    language: AppLanguage,
    market: String,
) {
    val placeholder = when (mode) {
        SearchMode.FREQUENCY -> table.searchPlaceholderFrequency
        SearchMode.NAME -> table.searchPlaceholderName
        SearchMode.REGION -> table.searchPlaceholderRegion
        SearchMode.LANGUAGE -> table.searchPlaceholderLanguage
    }
    val boxShape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(boxShape)
            .background(Ink.panel)
            .border(1.dp, Ink.line, boxShape)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        TabIconGlyph(icon = TabIcon.SEARCH, color = Ink.dim, modifier = Modifier.size(18.dp))
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder sits in the same Box under the text field and is drawn only while
            // the query is empty. The field is drawn on top of it.
            if (query.isEmpty()) {
                Text(
                    text = placeholder,
                    color = Ink.dim,
                    fontSize = 15.sp,
                    maxLines = 1,
                )
            }
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                // no-op: the results already follow every query change
                keyboardActions = KeyboardActions(onSearch = { }),
                textStyle = TextStyle(color = Ink.text, fontSize = 15.sp),
                cursorBrush = SolidColor(Ink.amber),
            )
        }
        // The picker exists only for modes whose query is a code taken from a fixed list. In the
        // other modes the user can only type.
        if (mode == SearchMode.REGION || mode == SearchMode.LANGUAGE) {
            // This is remembered inside the branch, so a new interaction source is created
            // whenever the picker reappears after a mode change.
            val pickerInteraction = remember { MutableInteractionSource() }
            Box {
                Text(
                    text = "▾",
                    color = Ink.dim,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .clickable(
                            interactionSource = pickerInteraction,
                            indication = null,
                            role = Role.Button,
                            onClick = onDropdownClick,
                        )
                        .padding(horizontal = 6.dp),
                )
                DropdownMenu(expanded = dropdownOpen, onDismissRequest = onDropdownDismiss) {
                    // The first entry sets the query to the empty string, exactly as clearing the
                    // box by hand would.
                    val isRegion = mode == SearchMode.REGION
                    DropdownMenuItem(
                        text = { Text(if (isRegion) table.searchAllRegions else table.searchAllLanguages) },
                        onClick = {
                            onDropdownDismiss()
                            onQueryChange("")
                        },
                    )
                    // Region options depend on both language and market, while language options
                    // depend only on language. Without a dataset both lists are empty, and only
                    // the first entry is shown.
                    val options = if (isRegion) {
                        dataset?.lookups?.countryOptions(language, market).orEmpty()
                    } else {
                        dataset?.lookups?.languageOptions(language).orEmpty()
                    }
                    // The query receives the code, not the display name, so after a pick the field
                    // shows the code itself.
                    options.forEach { (code, name) ->
                        DropdownMenuItem(
                            // long names stay on one line, ellipsized
                            text = { Text(name, color = Ink.text, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            onClick = {
                                onDropdownDismiss()
                                onQueryChange(code)
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows one equal-width segment per MODES entry and highlights the one equal to mode. A tap always
 * reports its mode, even when it is already selected, and leaves it to the caller to decide what
 * follows.
 */
@Composable
private fun SegmentedControl(
    table: StringTable,
    mode: SearchMode,
    onModeChange: (SearchMode) -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Ink.panel)
            .border(1.dp, Ink.line, shape)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MODES.forEach { (segMode, labelKey) ->
            val selected = segMode == mode
            // This remember runs inside a loop, so it is tied to call order. That holds because
            // MODES has a fixed size and order.
            val segInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (selected) Ink.panel2 else Ink.panel)
                    .clickable(
                        interactionSource = segInteraction,
                        indication = null,
                        role = Role.Tab,
                        onClick = { onModeChange(segMode) },
                    )
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Turns the key back into a localized label. The else branch covers the Language
                // key and any key that is not listed.
                Text(
                    text = when (labelKey) {
                        "searchModeFrequency" -> table.searchModeFrequency
                        "searchModeName" -> table.searchModeName
                        "searchModeRegion" -> table.searchModeRegion
                        else -> table.searchModeLanguage
                    },
                    color = if (selected) Ink.amber else Ink.muted,
                    fontSize = 12.5.sp,
                    fontFamily = monoFamily,
                )
            }
        }
    }
}
