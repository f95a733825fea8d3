/*
 * The security audit screen: loads the live credentials, runs VaultAuditor over them and lists the
 * report through AuditListContent, with the score card, the summary row and the findings by severity.
 */
package com.dravetro.app.ui.audit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dravetro.app.DravetroApp
import com.dravetro.app.R
import com.dravetro.app.feature.audit.AuditFinding
import com.dravetro.app.feature.audit.AuditFindingType
import com.dravetro.app.feature.audit.AuditReport
import com.dravetro.app.feature.audit.AuditSeverity
import com.dravetro.app.feature.audit.AuditableCredential
import com.dravetro.app.feature.audit.VaultAuditor
import com.dravetro.app.ui.common.DravetroBottomBar

/**
 * Shows a spinner until the audit report exists, then the report list. The report is computed
 * once, when the screen enters composition, so edits made elsewhere show only after the screen is
 * entered again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuditScreen(onBack: () -> Unit, onNavigate: (String) -> Unit) {
    // Null means the audit has not finished yet. The report is plain remembered state, so a
    // recreated activity runs the audit again.
    var report by remember { mutableStateOf<AuditReport?>(null) }
    LaunchedEffect(Unit) {
        // With no repository available the list is empty. The audit then runs over nothing instead
        // of leaving the spinner up forever.
        val credentials = DravetroApp.credentialRepository?.let { loadLiveCredentials(it) }.orEmpty()
        // The screen passes VaultAuditor only the fields it needs. It sends the plaintext password
        // rather than the whole Credential, which leaves notes, URL and custom fields out of the
        // audit.
        report = VaultAuditor().audit(credentials.map {
            // Two-factor counts as present only when the TOTP secret is non-blank. A null secret
            // or one made only of spaces, such as "   ", is treated as missing.
            AuditableCredential(it.id, it.title, it.passwordPlaintext, !it.totpSecretPlaintext.isNullOrBlank(), it.passwordUpdatedAt)
        })
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.audit_title)) },
                navigationIcon = { AuditBackButton(onBack).Content() },
            )
        },
        bottomBar = { DravetroBottomBar(selectedRoute = "audit", onNavigate = onNavigate) },
    ) { padding ->
        val current = report
        // Null report means loading, so only the spinner is shown, centred near the top.
        if (current == null) {
            Column(Modifier.fillMaxSize().padding(padding), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(Modifier.padding(32.dp))
            }
        } else {
            // The list content is built from the finished report by AuditListContent. The padding
            // from the Scaffold keeps it clear of the top and bottom bars.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = AuditListContent(current),
            )
        }
    }
}

/**
 * Draws the score out of 100 and the number of credentials analysed. The bar's progress comes from
 * SecurityScoreFraction(score) rather than from the raw score.
 */
@Composable
internal fun SecurityScoreCard(score: Int, total: Int) {
    Card(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.audit_score), style = MaterialTheme.typography.titleMedium)
            // The score is shown against a fixed maximum, so a score of 72 reads "72 / 100".
            Text("$score / 100", style = MaterialTheme.typography.headlineMedium)
            LinearProgressIndicator(progress = SecurityScoreFraction(score), modifier = Modifier.fillMaxWidth())
            // The analysed count follows its label and a colon, so 12 credentials give "…: 12".
            Text("${stringResource(R.string.audit_stat_analyzed)}: $total")
        }
    }
}

@Composable
internal fun AuditSummaryRow(report: AuditReport) {
    // Counts the findings per type. A type with no findings has no entry in the map at all.
    val counts = report.findings.groupingBy { it.type }.eachCount()
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // Only these four finding types get a column, in this order from left to right.
        listOf(
            R.string.audit_weak to AuditFindingType.WEAK_PASSWORD,
            R.string.audit_reused to AuditFindingType.REUSED_PASSWORD,
            R.string.audit_old to AuditFindingType.OLD_PASSWORD,
            R.string.audit_no_2fa to AuditFindingType.MISSING_2FA,
        ).forEach { (label, type) ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A type missing from the counts shows 0 rather than being left out.
                Text("${counts[type] ?: 0}", style = MaterialTheme.typography.titleMedium)
                Text(stringResource(label), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Titles a group of findings with its severity and its size.
 */
@Composable
internal fun SeverityHeader(severity: AuditSeverity, count: Int) {
    // Written as an exhaustive when over the severities, so adding a severity stops compilation
    // here until it gets a label.
    val label = when (severity) {
        AuditSeverity.CRITICAL -> R.string.audit_severity_critical
        AuditSeverity.HIGH -> R.string.audit_severity_high
        AuditSeverity.MEDIUM -> R.string.audit_severity_medium
        AuditSeverity.INFO -> R.string.audit_severity_info
    }
    // Prints the label and then the count in parentheses, so a count of 3 ends in "(3)".
    Text("${stringResource(label)} ($count)", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
}

/**
 * One finding shows as the credential's title and the message text, nothing more.
 */
@Composable
internal fun AuditFindingCard(finding: AuditFinding) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(finding.credentialTitle, style = MaterialTheme.typography.titleSmall)
            Text(finding.message, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Takes no data and always shows the same healthy title and description.
 */
@Composable
internal fun AuditCleanResult() {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.audit_healthy_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.audit_healthy_desc))
    }
}
