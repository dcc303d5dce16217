/*
 * Renders MainViewModel's state as the main screen and sends user input down two paths. State
 * changes go to the view model, while page actions such as load, reload and back go to the
 * WebController that drives the WebView. Page events flow back from the WebView into the view
 * model and reach this screen as new state. The WebView is composed in every state, with the error
 * page and settings stacked over it.
 */
package com.garvevex.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvevex.app.R
import com.garvevex.app.data.AppSettings
import com.garvevex.app.ui.MainViewModel
import com.garvevex.app.ui.web.AppWebView
import com.garvevex.app.ui.web.WebController
import com.garvevex.app.ui.web.WebHost
import com.garvevex.app.util.LinkRouter
import kotlinx.coroutines.launch

/**
 * The site in a WebView under a top bar and above the bottom tabs. Settings, the offline notice
 * and load errors are drawn over the WebView, which stays in the composition so its history is
 * kept.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    settings: AppSettings,
    controller: WebController,
    router: LinkRouter,
    host: WebHost,
    settingsActions: SettingsActions,
    onShare: (String) -> Unit,
    onCompleteUpdate: () -> Unit,
    onExitApp: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, this collector starts once while the screen is composed and is not restarted
    // by recomposition. Each reconnected emission reloads the current page once.
    LaunchedEffect(Unit) { viewModel.reconnected.collect { controller.reload() } }

    // The prompt runs in the screen's scope, so clearing the flag does not dismiss it.
    LaunchedEffect(state.updateDownloaded) {
        // The effect also runs while the flag is false, on first composition and after the flag is
        // cleared, and then shows nothing.
        if (!state.updateDownloaded) return@LaunchedEffect
        viewModel.onUpdatePromptShown()
        // showSnackbar suspends until the snackbar is dismissed or its action is tapped. With
        // Indefinite duration there is no timeout, so the prompt stays until the user acts.
        scope.launch {
            val result = snackbar.showSnackbar(
                "An update has been downloaded.", actionLabel = "Restart", duration = SnackbarDuration.Indefinite,
            )
            // A dismissal returns SnackbarResult.Dismissed and does nothing here; only Restart
            // calls onCompleteUpdate.
            if (result == SnackbarResult.ActionPerformed) onCompleteUpdate()
        }
    }

    // Back is consumed in priority order: close the settings overlay, else step back in the
    // WebView's history, else leave the app.
    BackHandler {
        when {
            state.settingsOpen -> viewModel.closeSettings()
            // goBack() is the branch condition itself. When it returns true the step back has
            // already happened, and the branch has nothing left to do.
            controller.goBack() -> Unit
            else -> onExitApp()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (state.settingsOpen) "Settings" else stringResource(R.string.app_name)) },
                navigationIcon = {
                    if (state.settingsOpen) {
                        IconButton(onClick = viewModel::closeSettings) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
                actions = {
                    IconButton(onClick = { onShare(state.url.ifEmpty { controller.lastUrl }) }) {
                        // The click shares state.url, or controller.lastUrl while state.url still
                        // holds the empty default of a fresh MainUiState.
                        Icon(Icons.Filled.Share, contentDescription = "Share")
                    }
                    IconButton(onClick = viewModel::openSettings) {
                        Icon(Icons.Filled.Settings, contentDescription = "Settings")
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // There is one item per MainTab entry, in declaration order. The highlight comes
                // from state.selectedWebTab rather than from the click, so it follows the page the
                // view model last reported. A click closes settings before loading the tab's URL.
                MainTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == state.selectedWebTab,
                        onClick = {
                            viewModel.closeSettings()
                            controller.load(tab.url)
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (state.loading) {
                // progress runs from 0 to 100 and the indicator expects 0f to 1f, so 40 becomes
                // 0.4f. The bar exists only while a load is running.
                LinearProgressIndicator(progress = { state.progress / 100f }, modifier = Modifier.fillMaxWidth())
            }
            if (!state.isOnline) {
                Text(
                    "You're offline. Pages will reload when the connection is back.",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.errorContainer)
                        .padding(12.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
            // weight(1f) gives the Box the height left after the progress bar and the banner. Box
            // children paint in order, so each later overlay covers the earlier ones.
            Box(Modifier.weight(1f)) {
                // webKey changes when a fresh WebView must replace the current one, as after the
                // renderer is gone.
                AppWebView(controller, router, host, viewModel, state.webKey, Modifier.fillMaxSize())
                state.error?.let { error ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.background)
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(error.message, color = MaterialTheme.colorScheme.onBackground)
                        // Retry asks the view model to recheck connectivity, then reloads the
                        // current page rather than loading a URL anew.
                        Button(
                            onClick = {
                                viewModel.recheckConnectivity()
                                controller.reload()
                            },
                            modifier = Modifier.padding(top = 16.dp),
                        ) { Text("Retry") }
                    }
                }
                if (state.settingsOpen) SettingsScreen(settings, settingsActions)
            }
        }
    }
}
