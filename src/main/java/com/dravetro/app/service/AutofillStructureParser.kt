package com.dravetro.app.service

import android.app.assist.AssistStructure
import android.text.InputType
import android.view.View
import java.net.URI

/**
 * Extracts username and password AutofillIds and the web domain from the AssistStructure.
 *
 * Search, messaging and similar fields are ignored so that they are not treated as usernames.
 */
object AutofillStructureParser {

    private val NON_EDITABLE_INPUT_TYPES = setOf(
        "hidden", "submit", "button", "checkbox", "radio", "image", "reset", "file"
    )

    // Keywords indicating a USERNAME field (case-insensitive)
    private val USERNAME_HINTS = setOf(
        "username", "emailAddress", "email", "phone", "login", "identifier",
        "user_name", "user", "userid", "user-id", "identifiant", "compte",
        "pseudo", "auth", "account"
    ).map { it.lowercase() }.toSet()

    // Keywords indicating a PASSWORD field
    private val PASSWORD_HINTS = setOf(
        "password", "newPassword", "new_password", "currentPassword", "current_password",
        "current-password", "new-password", "password", "pwd", "motdepasse", "mot_de_passe"
    ).map { it.lowercase() }.toSet()

    // Regex patterns for ID matching (case-insensitive contains)
    private val USERNAME_ID_PATTERNS = Regex(
        "(?i).*(user|email|mail|login|account|ident|pseudo|auth|usr|phone|tel|mobile|compte|nom|signin|uname|credential).*"
    )
    private val PASSWORD_ID_PATTERNS = Regex(
        "(?i).*(pass|pwd|secret|mot_de_passe|motdepasse|contrase[ñn]a).*"
    )

    // Address bar / URL bar detection
    private val ADDRESS_BAR_ID_PATTERNS = Regex(
        "(?i).*(url_bar|location_bar|toolbar_url_view|address_bar|search_box|omnibox|display_url|mozac_browser_toolbar_url_view).*"
    )

    // Fields to COMPLETELY IGNORE (search, messaging, address bars, captcha, amount/price fields, etc.)
    private val IGNORED_ID_PATTERNS = Regex(
        "(?i).*(search|query|filter|find|lookup|recherche|chercher|search_src_text|search_box" +
        "|message|msg|chat|comment|reply|tweet|post|status|caption|send_text|input_msg|composer" +
        "|url_bar|location_bar|address_bar|omnibox" +
        "|captcha|recaptcha|security_code" +
        "|amount|quantity|prix|price).*"
    )

    fun parse(structure: AssistStructure): ParsedAutofillStructure {
        var packageName = structure.activityComponent?.packageName
        var extractedWebDomain: String? = null
        var urlTextWebDomain: String? = null
        val detectedFields = mutableListOf<AutofillFieldNode>()

        for (i in 0 until structure.windowNodeCount) {
            val windowNode = structure.getWindowNodeAt(i)
            windowNode.rootViewNode?.let { root: AssistStructure.ViewNode ->
                val facade = AssistStructureNodeAdapter(root)
                if (packageName == null && facade.idPackage != null) {
                    packageName = facade.idPackage
                }
                traverseNodeFacade(
                    facade, detectedFields,
                    isBrowser = AutofillTargetMatcher.isBrowserPackage(packageName),
                    onUrlTextFound = { if (urlTextWebDomain == null) urlTextWebDomain = normalizeDomain(it) }
                ) { domain ->
                    if (extractedWebDomain == null && !domain.isNullOrBlank()) {
                        extractedWebDomain = normalizeDomain(domain)
                    }
                }
            }
        }

        // URL-like page text counts only when neither a node nor the address bar gave a domain.
        return buildStructure(packageName, extractedWebDomain ?: urlTextWebDomain, detectedFields)
    }

    fun traverseNodeFacade(
        node: NodeViewFacade,
        detectedFields: MutableList<AutofillFieldNode>,
        isBrowser: Boolean = true,
        onUrlTextFound: (String) -> Unit = {},
        onWebDomainFound: (String?) -> Unit
    ) {
        // Use the web domain reported by the node when present
        if (!node.webDomain.isNullOrBlank()) {
            onWebDomainFound(node.webDomain)
        } else if (isBrowser) {
            // Fallback for browsers: extract the domain from the address bar
            // or, through onUrlTextFound, from text that looks like a URL.
            val idEntry = node.idEntry
            if (idEntry != null && ADDRESS_BAR_ID_PATTERNS.matches(idEntry)) {
                val urlText = node.text?.toString() ?: node.hint?.toString()
                extractDomainFromAddressBar(urlText)?.let { onWebDomainFound(it) }
            } else {
                val text = node.text?.toString()?.trim()
                if (text != null && (text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true))) {
                    extractDomainFromAddressBar(text)?.let { onUrlTextFound(it) }
                }
            }
        }

        val isVisible = node.visibility == View.VISIBLE
        val autofillId = node.autofillId
        
        if (isVisible && autofillId != null && !isIgnoredField(node)) {
            val isPassword = isPasswordField(node)
            // Password fields are NEVER usernames
            val isUsername = if (isPassword) false else isUsernameField(node)
            
            // Collect password, username and other editable text fields.
            if (isPassword || isUsername || isEditableTextField(node)) {
                detectedFields.add(
                    AutofillFieldNode(
                        autofillId = autofillId,
                        isUsername = isUsername,
                        isPassword = isPassword,
                        isFocused = node.isFocused,
                        currentValue = node.autofillValueText ?: node.text?.toString(),
                        hint = node.hint?.toString(),
                        idEntry = node.idEntry,
                        isEditableText = true
                    )
                )
            }
        }

        for (i in 0 until node.childCount) {
            node.getChildAt(i)?.let { child ->
                traverseNodeFacade(child, detectedFields, isBrowser, onUrlTextFound, onWebDomainFound)
            }
        }
    }

    /**
     * Returns true for fields that should be COMPLETELY ignored:
     * search bars, messages, captcha, quantity/price fields, etc.
     */
    fun isIgnoredField(node: NodeViewFacade): Boolean {
        // Ignored by inputType
        val inputType = node.inputType
        if ((inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            val variation = inputType and InputType.TYPE_MASK_VARIATION
            if (variation == InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE ||
                variation == InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE ||
                variation == InputType.TYPE_TEXT_VARIATION_FILTER
            ) return true
        }

        // Ignored by HTML type
        if (node.htmlAttributes["type"]?.lowercase() == "search") return true

        // Ignored by ID pattern
        val idEntry = node.idEntry
        if (idEntry != null && IGNORED_ID_PATTERNS.matches(idEntry)) return true

        // Ignored by HTML name/id
        node.htmlAttributes["name"]?.let { if (IGNORED_ID_PATTERNS.matches(it)) return true }
        node.htmlAttributes["id"]?.let { if (IGNORED_ID_PATTERNS.matches(it)) return true }

        // Ignored by hint/placeholder (French + English)
        val hint = node.hint?.toString()
        if (hint != null && (hint.contains("recherch", true) || hint.contains("search", true))) return true

        val placeholder = node.htmlAttributes["placeholder"]
        if (placeholder != null && (placeholder.contains("recherch", true) || placeholder.contains("search", true))) return true

        return false
    }

    fun isEditableTextField(node: NodeViewFacade): Boolean {
        if (node.autofillId == null || node.visibility != View.VISIBLE) return false
        
        // Check Android autofill type
        if (node.autofillType == View.AUTOFILL_TYPE_TEXT) return true
        
        // Check inputType for text
        if ((node.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) return true
        
        // Check className
        val className = node.className
        if (className != null && className.contains("EditText", ignoreCase = true)) return true

        // Check HTML tag
        if (node.htmlTag?.lowercase() == "input") {
            val type = node.htmlAttributes["type"]?.lowercase()
            return type !in NON_EDITABLE_INPUT_TYPES
        }
        if (node.htmlTag?.lowercase() == "textarea") return true

        return false
    }

    /**
     * Returns true ONLY if this field is definitively a PASSWORD field.
     * Uses strict criteria: inputType, HTML type, autofillHints, IDs.
     */
    fun isPasswordField(node: NodeViewFacade): Boolean {
        // 1. Official autofill hints (most reliable)
        val hints = node.autofillHints
        if (hints != null) {
            for (hint in hints) {
                if (hint.lowercase() in PASSWORD_HINTS) return true
            }
        }

        // 2. inputType check
        val inputType = node.inputType
        val typeClass = inputType and InputType.TYPE_MASK_CLASS
        if (typeClass == InputType.TYPE_CLASS_TEXT) {
            val variation = inputType and InputType.TYPE_MASK_VARIATION
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            ) return true
        }

        // 3. HTML type/autocomplete
        if (node.htmlAttributes["type"]?.lowercase() == "password") return true
        node.htmlAttributes["autocomplete"]?.lowercase()?.let {
            if (it in PASSWORD_HINTS) return true
        }

        // 4. HTML name/id
        node.htmlAttributes["name"]?.let { if (it.matches(PASSWORD_ID_PATTERNS)) return true }
        node.htmlAttributes["id"]?.let { if (it.matches(PASSWORD_ID_PATTERNS)) return true }

        // 5. Android resource entry
        node.idEntry?.let { if (it.matches(PASSWORD_ID_PATTERNS)) return true }

        // 6. Hint / content description
        node.hint?.toString()?.let { if (it.matches(PASSWORD_ID_PATTERNS)) return true }
        node.contentDescription?.toString()?.let { if (it.matches(PASSWORD_ID_PATTERNS)) return true }

        return false
    }

    /**
     * Returns true if this field is definitively a USERNAME/EMAIL field.
     * This is STRICTER than just "editable text" — we only accept fields
     * that clearly indicate login/auth intent.
     */
    fun isUsernameField(node: NodeViewFacade): Boolean {
        // 1. Official autofill hints
        val hints = node.autofillHints
        if (hints != null) {
            for (hint in hints) {
                if (hint.lowercase() in USERNAME_HINTS) return true
            }
        }

        // 2. inputType - email specifically
        val inputType = node.inputType
        if ((inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            val variation = inputType and InputType.TYPE_MASK_VARIATION
            if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
            ) return true
        }

        // 3. HTML type attribute
        val htmlType = node.htmlAttributes["type"]?.lowercase()
        if (htmlType == "email" || htmlType == "tel") return true

        // 4. HTML autocomplete
        node.htmlAttributes["autocomplete"]?.lowercase()?.let {
            if (it in USERNAME_HINTS) return true
        }

        // 5. HTML name (user_name, username, email, etc.)
        node.htmlAttributes["name"]?.let { if (it.matches(USERNAME_ID_PATTERNS)) return true }

        // 6. HTML id
        node.htmlAttributes["id"]?.let { if (it.matches(USERNAME_ID_PATTERNS)) return true }

        // 7. HTML placeholder
        node.htmlAttributes["placeholder"]?.let { if (it.matches(USERNAME_ID_PATTERNS)) return true }

        // 8. Android resource ID entry
        node.idEntry?.let { if (it.matches(USERNAME_ID_PATTERNS)) return true }

        // 9. Hint 
        node.hint?.toString()?.let { if (it.matches(USERNAME_ID_PATTERNS)) return true }

        // 10. Content description
        node.contentDescription?.toString()?.let { if (it.matches(USERNAME_ID_PATTERNS)) return true }

        // 11. Text content (short text fields that look like usernames)
        node.text?.toString()?.let { text ->
            if (text.length < 50 && text.matches(USERNAME_ID_PATTERNS)) return true
        }

        return false
    }

    /**
     * Build the final parsed structure from collected fields.
     * - If a PASSWORD field is found, search for the matching USERNAME.
     * - If NO password field exists, return the focused USERNAME, or else the first one.
     */
    fun buildStructure(
        targetPackage: String?,
        webDomain: String?,
        detectedFields: List<AutofillFieldNode>
    ): ParsedAutofillStructure {
        
        val passwordField = detectedFields.firstOrNull { it.isPassword && it.isFocused } 
            ?: detectedFields.firstOrNull { it.isPassword }
        
        // ── Password field found: search for username ──
        if (passwordField != null) {
            // Priority 1: non-password field that currently has focus
            var usernameField = detectedFields.firstOrNull { it.isFocused && !it.isPassword }?.copy(isUsername = true)
            
            // Priority 2: detected USERNAME field physically preceding the password, else the first one
            if (usernameField == null) {
                val passIndex = detectedFields.indexOfFirst { it.autofillId == passwordField.autofillId }
                if (passIndex > 0) {
                    for (i in passIndex - 1 downTo 0) {
                        if (detectedFields[i].isUsername) {
                            usernameField = detectedFields[i]
                            break
                        }
                    }
                }
                if (usernameField == null) {
                    usernameField = detectedFields.firstOrNull { it.isUsername }
                }
            }

            // Priority 3: any editable text field preceding the password
            if (usernameField == null) {
                val passIndex = detectedFields.indexOfFirst { it.autofillId == passwordField.autofillId }
                if (passIndex > 0) {
                    for (i in passIndex - 1 downTo 0) {
                        val field = detectedFields[i]
                        if (!field.isPassword && field.isEditableText) {
                            usernameField = field.copy(isUsername = true)
                            break
                        }
                    }
                }
            }

            return ParsedAutofillStructure(
                targetPackage = targetPackage,
                webDomain = webDomain,
                usernameField = usernameField,
                passwordField = passwordField,
                allFields = detectedFields
            )
        } 
        
        // ── No password field: prefer the focused username, else the first username ──
        else {
            val focusedUsername = detectedFields.firstOrNull { it.isUsername && it.isFocused }
            val selectedUsername = focusedUsername ?: detectedFields.firstOrNull { it.isUsername }
            
            return ParsedAutofillStructure(
                targetPackage = targetPackage,
                webDomain = webDomain,
                usernameField = selectedUsername,
                passwordField = null,
                allFields = detectedFields
            )
        }
    }

    fun normalizeDomain(rawDomain: String): String {
        var domain = rawDomain.trim().lowercase()
        if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
            domain = "https://$domain"
        }
        return try {
            val uri = URI(domain)
            val host = uri.host ?: domain.removePrefix("https://").substringBefore("/")
            host.removePrefix("www.")
        } catch (e: Exception) {
            domain.removePrefix("https://").removePrefix("http://").substringBefore("/").removePrefix("www.")
        }
    }

    /**
     * Extracts a usable domain from address bar text.
     * Works with partial URLs like "facebook.com/login…" as well as full URLs.
     * Returns null if the text doesn't look like a valid domain.
     */
    fun extractDomainFromAddressBar(text: String?): String? {
        if (text.isNullOrBlank()) return null
        val cleaned = text.trim()
        // Skip chrome:// / about: / brave:// / edge:// internal pages
        if (cleaned.startsWith("chrome://", ignoreCase = true) ||
            cleaned.startsWith("brave://", ignoreCase = true) ||
            cleaned.startsWith("about:", ignoreCase = true) ||
            cleaned.startsWith("edge://", ignoreCase = true)) return null
        val domain = normalizeDomain(cleaned)
        // Sanity: must look like an actual domain (has a dot, no spaces)
        return if (domain.contains(".") && !domain.contains(" ")) domain else null
    }
}
