/*
 * Decides which stored credentials fit an autofill target, either by web domain or by app package
 * name. findMatches filters a list through matches. matches rejects trashed credentials, then
 * tries the domain rule, then the package rule.
 */
package com.dravetro.app.service

import com.dravetro.app.domain.model.Credential

object AutofillTargetMatcher {

    private val BROWSER_PACKAGES = setOf(
        "com.brave.browser",
        "com.brave.browser_beta",
        "com.brave.browser_nightly",
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "com.chrome.canary",
        "org.mozilla.firefox",
        "org.mozilla.firefox_beta",
        "org.mozilla.fenix",
        "com.microsoft.emmx",
        "com.microsoft.emmx.beta",
        "com.microsoft.emmx.canary",
        "com.microsoft.emmx.dev",
        "com.sec.android.app.sbrowser",
        "com.sec.android.app.sbrowser.beta",
        "com.opera.browser",
        "com.opera.mini.native",
        "com.opera.touch",
        "com.opera.gx",
        "com.duckduckgo.mobile.android",
        "com.vivaldi.browser",
        "com.vivaldi.browser.snapshot",
        "com.kiwibrowser.browser",
        "org.torproject.torbrowser",
    )

    /**
     * The name is trimmed and lowercased before the lookup. A null name stays null and is never in
     * the set, so the result is false.
     */
    fun isBrowserPackage(packageName: String?): Boolean =
        packageName?.trim()?.lowercase() in BROWSER_PACKAGES

    fun matches(
        credential: Credential,
        webDomain: String?,
        packageName: String?,
    ): Boolean {
        if (credential.isTrash) return false
        val credUrl = credential.url?.trim()?.lowercase()
        val targetDomain = webDomain?.let { AutofillStructureParser.normalizeDomain(it) }
        val targetPackage = packageName?.trim()?.lowercase()

        if (!targetDomain.isNullOrBlank() && !credUrl.isNullOrBlank()) {
            val normalizedCred = AutofillStructureParser.normalizeDomain(credUrl)
            // Suppose the target normalizes to login.example.com and the credential to
            // example.com: the suffix check passes. badexample.com would fail, because a dot must
            // come before the credential domain.
            if (targetDomain == normalizedCred || targetDomain.endsWith(".$normalizedCred")) {
                return true
            }
        }

        if (!targetPackage.isNullOrBlank() &&
            targetPackage !in BROWSER_PACKAGES &&
            (credUrl == "android://$targetPackage" || credUrl == targetPackage)
        ) {
            return true
        }

        return false
    }

    fun findMatches(
        credentials: List<Credential>,
        webDomain: String?,
        packageName: String?,
    ): List<Credential> =
        credentials.filter { matches(it, webDomain, packageName) }
}
