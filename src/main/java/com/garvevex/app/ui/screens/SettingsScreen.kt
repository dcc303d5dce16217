/*
 * Renders a scrollable settings page from an AppSettings snapshot and hands every user choice to a
 * SettingsActions callback instead of changing state itself, so the screen only changes when the
 * caller passes in new settings. Rows are grouped into Appearance, Notifications, Storage and
 * About sections, each headed by SectionTitle and separated by dividers. Theme rows act as a radio
 * group, the notifications row as a toggle, and the other tappable rows as plain actions.
 */
package com.garvevex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.garvevex.app.BuildConfig
import com.garvevex.app.data.AppSettings
import com.garvevex.app.data.ThemeMode

@Composable
fun SettingsScreen(
    settings: AppSettings,
    actions: SettingsActions,
    modifier: Modifier = Modifier,
) {
    // The remembered ScrollState keeps the scroll position across recompositions and lets the rows
    // scroll when they are taller than the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle("Appearance")
        // selectableGroup lets accessibility services announce the theme rows as one set of
        // mutually exclusive choices.
        Column(modifier = Modifier.selectableGroup()) {
            // One row per ThemeMode entry, in declaration order. The label when is an exhaustive
            // expression, so a new ThemeMode value needs a label here before this compiles. The
            // whole row is the selectable target, and the RadioButton gets a null onClick so it
            // only shows the state.
            ThemeMode.entries.forEach { mode ->
                ListItem(
                    headlineContent = {
                        Text(
                            when (mode) {
                                ThemeMode.SYSTEM -> "System default"
                                ThemeMode.LIGHT -> "Light"
                                ThemeMode.DARK -> "Dark"
                            },
                        )
                    },
                    modifier = Modifier
                        .selectable(
                            selected = settings.themeMode == mode,
                            role = Role.RadioButton,
                            onClick = { actions.onThemeChange(mode) },
                        ),
                    trailingContent = {
                        RadioButton(
                            selected = settings.themeMode == mode,
                            onClick = null,
                        )
                    },
                )
            }
        }

        HorizontalDivider()

        SectionTitle("Notifications")
        // The row sends the negation of the current value, and the Switch has a null
        // onCheckedChange so it only displays state. Unless the caller writes the new value back
        // into settings, the switch stays where it was.
        ListItem(
            headlineContent = { Text("Push notifications") },
            supportingContent = { Text("Receive alerts when listings you saved change") },
            modifier = Modifier.clickable { actions.onNotificationsChange(!settings.notificationsEnabled) },
            trailingContent = {
                Switch(
                    checked = settings.notificationsEnabled,
                    onCheckedChange = null,
                )
            },
        )

        HorizontalDivider()

        SectionTitle("Storage")
        // onClearCache runs directly on tap, with no confirmation step in this screen.
        ListItem(
            headlineContent = { Text("Clear cached data") },
            supportingContent = { Text("Removes locally cached listings, lists and images") },
            modifier = Modifier.clickable(onClick = actions.onClearCache),
        )

        HorizontalDivider()

        SectionTitle("About")
        // The version and build type come from the generated BuildConfig, and this row has no
        // click handler.
        ListItem(
            headlineContent = { Text("Version ${BuildConfig.VERSION_NAME}") },
            supportingContent = {
                Text(if (BuildConfig.DEBUG) "Debug build — APK is signed by Android's debug keystore" else "Release build")
            },
        )
        // These rows pass their SettingsActions lambdas straight through, so what each one opens
        // is decided by the caller.
        ListItem(
            headlineContent = { Text("Privacy policy") },
            modifier = Modifier.clickable(onClick = actions.onPrivacyPolicy),
        )
        ListItem(
            headlineContent = { Text("Contact support") },
            modifier = Modifier.clickable(onClick = actions.onContactSupport),
        )
        ListItem(
            headlineContent = { Text("Rate the app") },
            modifier = Modifier.clickable(onClick = actions.onRateApp),
        )
        ListItem(
            headlineContent = { Text("Share App") },
            modifier = Modifier.clickable(onClick = actions.onShareApp),
        )
    }
}

/**
 * The bottom padding is 4dp against 16dp elsewhere, so each title sits close to the rows it
 * labels.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}
