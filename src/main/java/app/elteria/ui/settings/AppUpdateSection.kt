/*
 * Renders the app-update settings panel entirely from an AppUpdateUiState snapshot plus callbacks,
 * so every user action goes back to the caller through onCheck, onInstall, onDismiss or
 * onOpenPermissionSettings. When self-update is disabled, only the version line and a disabled
 * note appear. Otherwise the column stacks a version row, an optional status line, and then blocks
 * chosen by the check result, the installing flag and the install outcome, each preceded by
 * Divider. statusText and statusColor derive the status line's wording and tint from the same
 * state. AppUpdateFailureNote is a separate entry point that draws a note only for a failed
 * install outcome.
 */
package app.elteria.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elteria.data.ota.AppInstallOutcome
import app.elteria.data.ota.AppUpdateCheck
import app.elteria.domain.formatOneDecimal
import app.elteria.model.AppManifest
import app.elteria.ui.components.NoteBox
import app.elteria.ui.i18n.StringTable
import app.elteria.ui.i18n.fill
import app.elteria.ui.theme.Dimens
import app.elteria.ui.theme.Ink
import app.elteria.ui.theme.monoFamily

/**
 * 「应用更新」折叠面板主体 —— 展示当前版本、检查结果、进度条，以及「立即检查」按钮。
 *
 * 调用方把 [AppUpdateUiState] + 动作 lambda 塞进来即可，本组件不持有 ViewModel，也不接触 IO。
 */

val AppUpdatePanelShape = RoundedCornerShape(Dimens.cardRadius)

/**
 * Holds no state of its own beyond remembered interaction sources; each callback is invoked only
 * from a click handler, never during composition.
 */
@androidx.compose.runtime.Composable
fun AppUpdateSection(
    strings: StringTable,
    state: AppUpdateUiState,
    currentVersion: String,
    selfUpdateEnabled: Boolean,
    onCheck: () -> Unit,
    onInstall: (AppManifest) -> Unit,
    onOpenPermissionSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 当前版本（始终显示）
        if (!selfUpdateEnabled) {
            Text(
                text = fill(strings.appUpdateCurrent, "v" to currentVersion),
                modifier = Modifier.padding(top = 12.dp),
                color = Ink.muted,
                fontSize = 13.5.sp,
            )
            Text(
                text = strings.appUpdateDisabled,
                modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
                color = Ink.dim,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            // return@Column leaves the Column lambda, so the status line, install controls and
            // check-now button are not composed at all while self-update is off, and none of the
            // callbacks can fire.
            return@Column
        }

        // Bottom padding shrinks from 12dp to 6dp when a newer version is available, pulling the
        // status line closer to the version row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = if (state.check is AppUpdateCheck.Available) 6.dp else 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = fill(strings.appUpdateCurrent, "v" to currentVersion),
                color = Ink.muted,
                fontSize = 13.5.sp,
            )
            Text(
                text = currentVersion,
                color = Ink.text,
                fontSize = 13.5.sp,
                fontFamily = monoFamily,
            )
        }

        // 状态文字（只要 checking 或 check!=null 就显示）
        if (state.checking || state.check != null) {
            // Shown while a check runs or once any result exists; before the first check and with
            // no check in progress, the status line is omitted entirely.
            Text(
                text = statusText(strings, state),
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                color = statusColor(state),
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }

        // 有新版本 → 安装 / 稍后按钮
        val avail = state.check as? AppUpdateCheck.Available
        // The install/later row needs an Available result and is hidden both during download and
        // after the system installer has been launched, so its buttons disappear once installation
        // starts.
        if (avail != null && !state.installing && state.outcome !is AppInstallOutcome.InstallerLaunched) {
            Divider()
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each clickable gets its own remembered MutableInteractionSource; with indication
                // = null no ripple is drawn, so the amber or dim text colour is the only visual
                // affordance.
                val src = remember { MutableInteractionSource() }
                Text(
                    text = strings.appUpdateInstall,
                    modifier = Modifier.clickable(
                        interactionSource = src, indication = null, role = Role.Button,
                    ) { onInstall(avail.manifest) },
                    color = Ink.amber,
                    fontSize = 13.5.sp,
                )
                val srcLater = remember { MutableInteractionSource() }
                Text(
                    text = strings.appUpdateLater,
                    modifier = Modifier.clickable(
                        interactionSource = srcLater, indication = null, role = Role.Button,
                    ) { onDismiss() },
                    color = Ink.dim,
                    fontSize = 13.5.sp,
                )
            }
        }

        // 正在下载 / 安装：进度条 + 状态
        if (state.installing) {
            Divider()
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Ink.line),
                contentAlignment = Alignment.TopStart,
            ) {
                // The Ink.line track is always drawn, but the amber fill appears only above zero,
                // and its fraction is clamped: progress 0.42 fills 42% of the width, while 1.3 is
                // clamped to the full width.
                if (state.progress > 0f) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(state.progress.coerceIn(0f, 1f))
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(Ink.amber),
                    )
                }
            }
            // The label under the bar switches to the verifying text when state.verifying is set,
            // the same priority statusText applies.
            Text(
                text = if (state.verifying) strings.appUpdateVerifying else strings.appUpdateInstalling,
                modifier = Modifier.padding(top = 8.dp, bottom = 10.dp),
                color = Ink.dim,
                fontSize = 11.sp,
            )
        }

        // 未授权「安装未知应用」
        if (state.outcome is AppInstallOutcome.NeedInstallPermission) {
            // Depends only on the NeedInstallPermission outcome, not on the installing flag;
            // tapping the link hands off to the caller through onOpenPermissionSettings.
            Divider()
            Text(
                text = strings.appUpdateNeedPermission,
                modifier = Modifier.padding(top = 10.dp),
                color = Ink.muted,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
            val srcSet = remember { MutableInteractionSource() }
            Text(
                text = strings.appUpdateGoSettings,
                modifier = Modifier
                    .padding(top = 8.dp, bottom = 10.dp)
                    .clickable(interactionSource = srcSet, indication = null, role = Role.Button) {
                        onOpenPermissionSettings()
                    },
                color = Ink.amber,
                fontSize = 13.5.sp,
            )
        }

        // 安装器已拉起 —— 只给一条轻提示
        if (state.outcome is AppInstallOutcome.InstallerLaunched) {
            // After InstallerLaunched, the install row above stays hidden, and this line reuses
            // the installing text in the Ink.live colour.
            Divider()
            Text(
                text = strings.appUpdateInstalling,
                modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
                color = Ink.live,
                fontSize = 12.sp,
            )
        }

        // 主按钮：立即检查
        Divider()
        // Whenever self-update is enabled, the check-now button is composed even while a check or
        // install is running, so any de-duplication of taps is up to whoever handles onCheck.
        val src = remember { MutableInteractionSource() }
        Text(
            text = strings.appUpdateCheckNow,
            modifier = Modifier
                .padding(vertical = 12.dp)
                .clickable(interactionSource = src, indication = null, role = Role.Button) {
                    onCheck()
                },
            color = Ink.amber,
            fontSize = 13.5.sp,
        )

        // 新版本签名为 debug 时的警告
        val signing = (state.check as? AppUpdateCheck.Available)?.manifest?.signing ?: ""
        // The warning appears only when an available manifest's signing equals "debug" exactly;
        // for any other check result, the elvis fallback keeps it hidden.
        if (signing == "debug") {
            Divider()
            Text(
                text = strings.appUpdateDebugSigning,
                modifier = Modifier.padding(vertical = 10.dp),
                color = Ink.dim,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * Branches are tried top to bottom, so transient flags outrank the check result: checking beats
 * everything, and while installing, verifying beats the download percentage. For example, progress
 * 0.427 gives 42.7, which toInt truncates to 42 for the percent placeholder, while progress 0
 * during install falls through to the plain installing text.
 */
private fun statusText(strings: StringTable, state: AppUpdateUiState): String = when {
    state.checking -> strings.appUpdateChecking
    state.installing && state.verifying -> strings.appUpdateVerifying
    state.installing && state.progress > 0f -> {
        val pct = (state.progress * 100).toInt()
        fill(strings.appUpdateDownloading, "percent" to pct)
    }
    state.installing -> strings.appUpdateInstalling
    state.check == null -> strings.appUpdateNotChecked
    state.check is AppUpdateCheck.UpToDate -> strings.appUpdateUpToDate
    // Size is divided by 1024 × 1024 before formatting, so 15728640 bytes becomes 15.0, which is
    // passed to formatOneDecimal for the size placeholder.
    state.check is AppUpdateCheck.Available -> {
        val m = state.check.manifest
        fill(
            strings.appUpdateAvailable,
            "v" to m.versionName,
            "size" to formatOneDecimal(m.size / (1024.0 * 1024.0)),
        )
    }
    state.check is AppUpdateCheck.Offline -> strings.appUpdateOffline
    // The failure reason is filled into the same appUpdateFailed template that
    // AppUpdateFailureNote uses for install failures.
    state.check is AppUpdateCheck.Failed -> fill(
        strings.appUpdateFailed, "reason" to state.check.reason,
    )
    else -> strings.appUpdateNotChecked
}

/**
 * Colour follows only state.check, not the checking or installing flags, so during a re-check the
 * line keeps the previous result's tint, for example Ink.danger after a failed check.
 */
private fun statusColor(state: AppUpdateUiState): Color = when (state.check) {
    is AppUpdateCheck.Available -> Ink.amber
    is AppUpdateCheck.Failed -> Ink.danger
    is AppUpdateCheck.UpToDate -> Ink.live
    else -> Ink.muted
}

/**
 * Private helper drawing a full-width 1dp rule in Ink.line, the same colour as the progress track.
 */
@androidx.compose.runtime.Composable
private fun Divider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Ink.line),
    )
}

/** 单独导出：outcome 为 Failed 时显示失败原因提示框，其余情况不渲染 */
@androidx.compose.runtime.Composable
fun AppUpdateFailureNote(
    strings: StringTable,
    outcome: AppInstallOutcome,
    modifier: Modifier = Modifier,
) {
    // The as? cast with an elvis return means any outcome other than Failed composes nothing, so
    // callers can place this note unconditionally.
    val failed = outcome as? AppInstallOutcome.Failed ?: return
    NoteBox(fill(strings.appUpdateFailed, "reason" to failed.reason), modifier)
}
