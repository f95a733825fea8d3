/*
 * Turns a list of exactly 24 recovery words into a printable sheet in one of three formats: plain
 * text, a self-contained HTML page, or a Markdown table. Each public formatter first runs the same
 * two checks, exactly 24 entries and none blank, before it builds any output. Every word is then
 * trimmed and lowercased under Locale.US, so the result does not depend on the device's locale. If
 * the caller passes no date, defaultDate stamps today's date as yyyy-MM-dd. The object keeps no
 * mutable state: the formatters share only the text constants and the private helpers.
 */
package com.dravetro.app.core.recovery

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Generates printable recovery sheets from a 24-word BIP-39 emergency phrase.
 *
 * Supports three output formats:
 *  - Plain text (printable, offline-safe)
 *  - HTML (styled print view)
 *  - Markdown (portable archival)
 *
 * ## Security notice
 * Words are written in plaintext. The exported file MUST be stored offline
 * and kept in a secure physical location (e.g. a safe or safety deposit box).
 */
object EmergencySheetExporter {

    /**
     * Both the banner and the divider are 50 characters wide. The banner frames the title and also
     * closes the plain-text sheet.
     */
    private const val HEADER_BANNER =
        "=================================================="
    private const val DIVIDER_LINE =
        "--------------------------------------------------"
    /**
     * Leading spaces roughly center the title within the 50-character banner width, which matters
     * only in a monospaced view.
     */
    private const val TITLE_LINE =
        "            DRAVETRO EMERGENCY RECOVERY SHEET      "
    private const val WARNING_LINE1 =
        "SECURITY WARNING: Keep this document offline in a safe location."
    private const val WARNING_LINE2 =
        "This 24-word phrase can restore your entire vault without a password."

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    /**
     * Produces a plain-text recovery sheet.
     *
     * @param words 24 words to include (must be exactly 24 entries)
     * @param createdAtDate date string used in the header
     * @return plain-text string ready to write to a file
     * @throws IllegalArgumentException if [words].size != 24 or a word is blank
     */
    fun formatPlainText(
        words: List<String>,
        createdAtDate: String = defaultDate(),
    ): String {
        // Both checks run before any output is built. A short list or a blank word throws
        // IllegalArgumentException, and no partial sheet is ever returned.
        require(words.size == 24) {
            "Emergency phrase must be exactly 24 words (was ${words.size})"
        }
        // isNotBlank also rejects entries made only of whitespace, which would be empty after the
        // trim applied below.
        require(words.all { it.isNotBlank() }) { "Words must not be blank" }

        return buildString {
            appendLine(HEADER_BANNER)
            appendLine(TITLE_LINE)
            appendLine(HEADER_BANNER)
            appendLine("Date Generated: $createdAtDate")
            appendLine(WARNING_LINE1)
            appendLine(WARNING_LINE2)
            appendLine(DIVIDER_LINE)
            // The %2d pattern right-aligns single-digit numbers so the periods line up. For
            // example, index 0 with " Abandon" becomes " 1. abandon", and index 23 becomes "24. "
            // followed by the word.
            words.forEachIndexed { index, word ->
                val num = index + 1
                val label = String.format(Locale.US, "%2d. %s", num, word.trim().lowercase(Locale.US))
                appendLine(label)
            }
            appendLine(HEADER_BANNER)
        }
    }

    /**
     * Produces a minimal HTML document suitable for printing or saving.
     * No external CSS or font CDN references - fully offline.
     *
     * @param words 24 words
     * @param createdAtDate date for the header
     * @param isRtl whether to apply RTL layout
     * @return HTML string
     */
    fun formatHtml(
        words: List<String>,
        createdAtDate: String = defaultDate(),
        isRtl: Boolean = false,
    ): String {
        require(words.size == 24) {
            "Emergency phrase must be exactly 24 words (was ${words.size})"
        }
        require(words.all { it.isNotBlank() }) { "Words must not be blank" }

        // The direction is set only on the html element. The words and their numbering are emitted
        // in the same order either way.
        val dir = if (isRtl) "rtl" else "ltr"

        return buildString {
            appendLine("<!DOCTYPE html>")
            appendLine("<html dir=\"$dir\">")
            appendLine("<head>")
            appendLine("<meta charset=\"UTF-8\">")
            appendLine("<title>Dravetro Emergency Recovery Sheet</title>")
            appendLine("<style>")
            // This margin takes effect only when the page is printed. On screen, the body padding
            // below controls spacing.
            appendLine("@media print { @page { margin: 1.5cm; } }")
            appendLine("body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, monospace; padding: 20px; color: #111; }")
            appendLine(".header { text-align: center; border: 2px solid #111; padding: 16px; margin-bottom: 20px; border-radius: 6px; }")
            appendLine(".header h2 { margin: 0 0 8px 0; font-size: 20px; letter-spacing: 1px; }")
            appendLine(".header p { margin: 0; color: #555; font-size: 13px; }")
            appendLine(".warning { background: #ffebee; border: 1px solid #c62828; padding: 12px; margin-bottom: 24px; border-radius: 6px; }")
            appendLine(".warning p { margin: 4px 0; color: #b71c1c; font-weight: bold; font-size: 13px; }")
            // With four equal columns, the 24 boxes fill six rows in reading order. Row one holds
            // words 1 to 4, and row six holds words 21 to 24.
            appendLine(".grid { display: grid; grid-template-columns: repeat(4, 1fr); gap: 12px; margin-bottom: 24px; }")
            appendLine(".word-box { border: 1px solid #ccc; padding: 10px 14px; border-radius: 6px; font-size: 15px; background: #fafafa; }")
            appendLine(".word-num { color: #888; margin-right: 8px; font-size: 12px; }")
            appendLine(".footer { text-align: center; color: #888; font-size: 11px; margin-top: 30px; }")
            appendLine("</style>")
            appendLine("</head>")
            appendLine("<body>")
            appendLine("<div class=\"header\">")
            appendLine("<h2>DRAVETRO EMERGENCY RECOVERY SHEET</h2>")
            // The date comes from the caller, so it is escaped before being placed inside the
            // paragraph.
            appendLine("<p>Date Generated: ${escapeHtml(createdAtDate)}</p>")
            appendLine("</div>")
            appendLine("<div class=\"warning\">")
            appendLine("<p>SECURITY WARNING: Keep this document offline in a safe location.</p>")
            appendLine("<p>This 24-word phrase can restore your entire vault without a password.</p>")
            appendLine("</div>")
            appendLine("<div class=\"grid\">")
            // Each word is trimmed and lowercased first, then escaped, so characters such as < or
            // & inside a word appear as text rather than as markup.
            words.forEachIndexed { index, word ->
                appendLine("<div class=\"word-box\"><span class=\"word-num\">${index + 1}.</span> <strong>${escapeHtml(word.trim().lowercase(Locale.US))}</strong></div>")
            }
            appendLine("</div>")
            appendLine("<div class=\"footer\">Dravetro Zero-Knowledge Password Manager &copy; 2026</div>")
            appendLine("</body>")
            appendLine("</html>")
        }
    }

    /**
     * Produces a Markdown-formatted recovery sheet for portable storage.
     */
    fun formatMarkdown(
        words: List<String>,
        createdAtDate: String = defaultDate(),
    ): String {
        require(words.size == 24) {
            "Emergency phrase must be exactly 24 words (was ${words.size})"
        }
        require(words.all { it.isNotBlank() }) { "Words must not be blank" }

        return buildString {
            appendLine("# DRAVETRO EMERGENCY RECOVERY SHEET")
            appendLine("**Date Generated:** $createdAtDate")
            appendLine()
            appendLine("> \u26a0\ufe0f **SECURITY WARNING:** Keep this document offline in a safe physical location.")
            appendLine("> This 24-word phrase can restore your entire vault without a password.")
            appendLine()
            appendLine("| # | Word | # | Word |")
            appendLine("|---|------|---|------|")
            // Each table row pairs word i+1 on the left with word i+13 on the right. For example,
            // i=0 gives words 1 and 13, and i=11 gives words 12 and 24. words[i + 12] stays in
            // range only because the size check above guarantees 24 entries.
            for (i in 0 until 12) {
                val left = words[i].trim().lowercase(Locale.US)
                val right = words[i + 12].trim().lowercase(Locale.US)
                appendLine("| ${i + 1} | `$left` | ${i + 13} | `$right` |")
            }
        }
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    private fun defaultDate(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    // Escapes text placed into the HTML document so it cannot inject markup.
    private fun escapeHtml(text: String): String =
        text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
}
