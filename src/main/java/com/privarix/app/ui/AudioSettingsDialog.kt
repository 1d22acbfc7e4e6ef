/*
 * Shows audio settings as a modal dialog whose displayed values come entirely from the UiState
 * passed in, with every user change sent out through RoomActions callbacks. The dialog keeps no
 * state of its own, so a toggled switch or a picked quality only shows as changed once the caller
 * recomposes it with an updated state. The quality list is built from AudioQuality.entries and
 * uses QualityOption for each row, which reports a tap back through a lambda capturing that entry.
 */
package com.privarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.audio.AudioQuality
import com.privarix.app.session.UiState

@Composable
fun AudioSettingsDialog(
    state: UiState,
    actions: RoomActions,
    onDismiss: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.audio_settings_title)) },
        text = {
            Column {
                // Bluetooth route
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f makes the text column take all width left after the Switch, which
                    // keeps the switch pinned to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.audio_bluetooth),
                            color = cs.onSurface,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // With no Bluetooth device available, the status line reads the "none"
                        // string and is drawn at half alpha to look inactive.
                        Text(
                            stringResource(
                                if (state.bluetoothAvailable) R.string.audio_bluetooth_connected
                                else R.string.audio_bluetooth_none
                            ),
                            color = cs.onSurfaceVariant.copy(alpha = if (state.bluetoothAvailable) 1f else 0.5f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The new checked value is ignored and onToggleBluetooth is called instead, so
                    // the switch position follows state.bluetoothEnabled. The switch is disabled
                    // unless bluetoothAvailable is true.
                    Switch(
                        checked = state.bluetoothEnabled,
                        onCheckedChange = { actions.onToggleBluetooth() },
                        enabled = state.bluetoothAvailable,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = cs.primary,
                            checkedTrackColor = cs.primary.copy(alpha = 0.4f),
                        ),
                    )
                }

                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = cs.onSurfaceVariant.copy(alpha = 0.2f))
                Spacer(Modifier.height(12.dp))

                // Quality selector
                Text(
                    stringResource(R.string.audio_quality),
                    color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(bottom = 8.dp),
                )

                // Options appear in enum declaration order. The 4dp spacer goes only between rows,
                // so there are n-1 spacers for n entries. A row counts as selected by equality
                // with state.audioQuality, and tapping the current row still calls
                // onSwitchAudioQuality with the same value.
                AudioQuality.entries.forEachIndexed { index, quality ->
                    if (index > 0) Spacer(Modifier.height(4.dp))
                    QualityOption(
                        quality = quality,
                        selected = quality == state.audioQuality,
                        onSelect = { actions.onSwitchAudioQuality(quality) },
                    )
                }

                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = cs.onSurfaceVariant.copy(alpha = 0.2f))
                Spacer(Modifier.height(8.dp))

                // Reconnect note
                Text(
                    stringResource(R.string.audio_reconnect_note),
                    color = cs.onSurfaceVariant.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // The confirm button only dismisses the dialog. Any setting changes were already
                // sent through actions when they were made.
                Text(stringResource(R.string.audio_done), color = cs.primary)
            }
        },
        dismissButton = {
            TextButton(onClick = actions.onOpenBluetoothSettings) {
                // The dismiss slot holds the Bluetooth settings button, and its click calls only
                // onOpenBluetoothSettings, not onDismiss, so the dialog stays open unless the
                // caller closes it.
                Text(stringResource(R.string.audio_bluetooth_settings), color = cs.secondary)
            }
        },
        containerColor = cs.surface,
        titleContentColor = cs.onSurface,
    )
}

/**
 * Draws one selectable quality row in which both the whole row and the radio button call onSelect,
 * so a tap anywhere chooses the option. The selected row gets a faint primary tint and a bolder,
 * darker label.
 */
@Composable
private fun QualityOption(
    quality: AudioQuality,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Clip comes before background and clickable so the tint and ripple stay within the rounded
    // corners. Padding comes after clickable so the padded area also accepts taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .then(
                if (selected) Modifier.background(cs.primary.copy(alpha = 0.1f))
                else Modifier
            )
            .clickable(onClick = onSelect)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = onSelect,
            modifier = Modifier.size(36.dp),
        )
        Spacer(Modifier.width(4.dp))
        Column {
            // quality.label and quality.description are string resource ids resolved here. The
            // description always stays dimmed to 0.7 alpha, whatever the selection.
            Text(
                stringResource(quality.label),
                color = if (selected) cs.onSurface else cs.onSurfaceVariant,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                stringResource(quality.description),
                color = cs.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
