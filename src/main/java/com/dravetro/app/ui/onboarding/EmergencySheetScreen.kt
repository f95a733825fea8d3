/*
 * Shows the 24 recovery words of the unlocked vault, numbered, and shares them as the emergency
 * sheet that EmergencySheetExporter builds, in its plain-text, HTML or Markdown format.
 */
package com.dravetro.app.ui.onboarding

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dravetro.app.R
import com.dravetro.app.core.recovery.EmergencySheetExporter
import com.dravetro.app.ui.audit.AuditBackButton

/**
 * TopAppBar is an experimental Material 3 API, so the opt-in is needed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmergencySheetScreen(mnemonic: List<String>, onBack: () -> Unit) {
    val context = LocalContext.current
    // stringResource can only be called during composition, so both strings are read here and
    // captured by the click lambdas below.
    val shareTitle = stringResource(R.string.emergency_sheet_share_title)
    val shareHeader = stringResource(R.string.emergency_sheet_share_header)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.emergency_sheet_heading)) },
                navigationIcon = { AuditBackButton(onBack).Content() },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The header is the list's first item, above the numbered words.
            item { Text(shareHeader) }
            // Numbering starts at 1, so index 0 is shown as "1. word".
            itemsIndexed(mnemonic) { index, word -> Text("${index + 1}. $word") }
            // Each triple holds the button label, the MIME type set on the share intent and the
            // EmergencySheetExporter formatter that builds the text.
            val formats = listOf<Triple<String, String, (List<String>) -> String>>(
                Triple("TXT", "text/plain") { words: List<String> -> EmergencySheetExporter.formatPlainText(words) },
                Triple("HTML", "text/html") { words: List<String> -> EmergencySheetExporter.formatHtml(words) },
                Triple("MD", "text/markdown") { words: List<String> -> EmergencySheetExporter.formatMarkdown(words) },
            )
            // The triple is destructured into label, MIME type and formatter; there is one button
            // per format.
            items(formats) { (label, type, format) ->
                Button(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND)
                            .setType(type)
                            .putExtra(Intent.EXTRA_SUBJECT, shareTitle)
                            .putExtra(Intent.EXTRA_TEXT, format(mnemonic))
                        context.startActivity(Intent.createChooser(send, shareTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    },
                    enabled = mnemonic.size == 24,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                ) { Text("${stringResource(R.string.emergency_sheet_export)} ($label)") }
            }
        }
    }
}
