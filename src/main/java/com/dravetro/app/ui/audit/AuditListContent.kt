/*
 * Builds the lazy-list rows for one audit report: a score card, a summary row, then the findings
 * grouped by severity with a header for each group, or a clean-result row when there are no
 * findings.
 */
package com.dravetro.app.ui.audit

import androidx.compose.foundation.lazy.LazyListScope
import com.dravetro.app.feature.audit.AuditReport
import com.dravetro.app.feature.audit.AuditSeverity

/**
 * المحتوى القابل للتمرير: بطاقة الدرجة ثم الشريط الإحصائي ثم البطاقات مجمّعة
 * حسب الخطورة بترتيب AuditSeverity. الخطورة التي لا ملاحظات لها تُتخطّى.
 */
internal class AuditListContent(private val report: AuditReport) : (LazyListScope) -> Unit {
        override fun invoke(lazyColumn: LazyListScope) {
            lazyColumn.item { SecurityScoreCard(report.score, report.totalScannedItems) }
            lazyColumn.item { AuditSummaryRow(report) }

            // Grouping once lets the loop below follow the enum's declaration order instead of the
            // order the findings arrive in; severities missing from the map are skipped.
            val bySeverity = report.findings.groupBy { it.severity }
            AuditSeverity.entries.forEach { severity ->
                val group = bySeverity[severity] ?: return@forEach
                lazyColumn.item { SeverityHeader(severity, group.size) }
                // Three findings of one severity yield a header row plus three cards.
                lazyColumn.items(
                    count = group.size,
                    contentType = { null },
                ) { index ->
                    AuditFindingCard(group[index])
                }
            }
            if (report.findings.isEmpty()) {
                lazyColumn.item { AuditCleanResult() }
            }
        }
    }
