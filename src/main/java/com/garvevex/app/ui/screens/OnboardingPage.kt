/*
 * Shows a first-run walkthrough that displays one entry of the fixed pages list at a time and ends
 * by handing control back through onFinish. The current position is a single saved index, and each
 * button press either moves it forward one step or, on the final page, finishes instead. There is
 * no way to go back or skip, so a user always passes through the pages in list order.
 */
package com.garvevex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Holds the content of one walkthrough page; it is private, so only the list below builds these.
 */
private data class OnboardingPage(
    val icon: ImageVector,
    val title: String,
    val body: String,
)

private val pages = listOf(
    OnboardingPage(Icons.Filled.AutoStories, "Read", "Articles, news and galleries from the site, all in one app."),
    OnboardingPage(Icons.Filled.EditNote, "Write", "Become an author and publish your own articles."),
    OnboardingPage(Icons.Filled.Person, "Your account", "Sign in once and keep your account at hand."),
    OnboardingPage(Icons.Filled.Notifications, "Notifications", "Get told when there is something new for you."),
)

/** First-run pages, one at a time; the last page's button calls [onFinish]. */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    /**
     * rememberSaveable keeps the position across configuration changes and saved-state
     * restoration. The index only grows by one, and it stops growing at lastIndex because the
     * button calls onFinish there, so pages[index] stays in range: with four pages it goes 0, 1,
     * 2, 3, and a press on 3 finishes.
     */
    var index by rememberSaveable { mutableIntStateOf(0) }
    val page = pages[index]
    /**
     * Both the button label and its click action read this one flag, so the text "Get started"
     * always appears exactly when a press will finish.
     */
    val last = index == pages.lastIndex
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description because the title below it carries the meaning.
        Icon(page.icon, contentDescription = null, modifier = Modifier.size(96.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(24.dp))
        Text(page.title, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.height(12.dp))
        Text(
            page.body,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        Button(onClick = { if (last) onFinish() else index++ }) {
            Text(if (last) "Get started" else "Next")
        }
    }
}
