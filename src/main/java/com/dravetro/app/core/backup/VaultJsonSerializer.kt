/*
 * Converts vault backup items, optionally with a license block, to and from JSON text without any
 * outside library. Writing builds the text directly in a StringBuilder and passes every string
 * value through escapeString. A call with a license wraps the array text from serialize inside a
 * root object that also carries schemaVersion 2. Reading looks at the first non-whitespace
 * character: an opening brace means the wrapped form, and anything else is parsed as a bare array.
 * The private JsonParser turns the text into nested maps, lists, strings, numbers, booleans and
 * nulls, and deserializeWithLicense then maps these into VaultBackupItem and LicenseBackupInfo,
 * filling defaults for absent fields.
 */
package com.dravetro.app.core.backup

/**
 * Minimalist, standalone JSON serializer and parser for vault backups.
 * Supports only standard JSON primitives (strings, primitives, lists, maps)
 * required for vault backup files.
 */
object VaultJsonSerializer {

    /**
     * Bundles vault items alongside an optional license backup block for serialization.
     */
    fun serializeWithLicense(items: List<VaultBackupItem>, license: LicenseBackupInfo?): String {
        // Without a license the output is exactly the bare array, so reading it back takes the
        // array branch and returns a null license.
        if (license == null) {
            return serialize(items)
        }
        // The capacity is only a size hint of 256 characters per item plus 256 for the wrapper, so
        // 3 items reserve 1024; the builder still grows past it when needed.
        return buildString(items.size * 256 + 256) {
            append("{\n")
            append("  \"schemaVersion\": 2,\n")
            append("  \"license\": {\n")
            // A null string is written as the unquoted literal null. The parser reads that back as
            // null, and the as? String cast keeps it null.
            append("    \"licenseKey\": ").append(license.licenseKey?.let { escapeString(it) } ?: "null").append(",\n")
            append("    \"licenseTier\": ").append(license.licenseTier?.let { escapeString(it) } ?: "null").append(",\n")
            append("    \"firstInstallTimestampMs\": ").append(license.firstInstallTimestampMs).append(",\n")
            append("    \"activatedTimestampMs\": ").append(license.activatedTimestampMs).append(",\n")
            append("    \"expirationTimestampMs\": ").append(license.expirationTimestampMs).append(",\n")
            append("    \"isPerpetual\": ").append(license.isPerpetual).append("\n")
            append("  },\n")
            // The nested array text is appended as serialize produced it, so its lines keep that
            // method's indentation instead of being indented under the items key.
            append("  \"items\": ")
            append(serialize(items))
            append("\n}")
        }
    }

    /**
     * Emits a pretty-printed array with one object per item and the fields in a fixed order.
     * Required strings are always quoted, optional ones fall back to null, and booleans and
     * timestamps are written unquoted.
     */
    fun serialize(items: List<VaultBackupItem>): String {
        return buildString(items.size * 256) {
            append("[\n")
            items.forEachIndexed { index, item ->
                append("  {\n")
                append("    \"id\": ").append(escapeString(item.id)).append(",\n")
                append("    \"title\": ").append(escapeString(item.title)).append(",\n")
                append("    \"username\": ").append(escapeString(item.username)).append(",\n")
                append("    \"passwordPlaintext\": ").append(escapeString(item.passwordPlaintext)).append(",\n")
                append("    \"url\": ").append(item.url?.let { escapeString(it) } ?: "null").append(",\n")
                append("    \"notes\": ").append(item.notes?.let { escapeString(it) } ?: "null").append(",\n")
                append("    \"totpSecret\": ").append(item.totpSecret?.let { escapeString(it) } ?: "null").append(",\n")
                append("    \"categoryId\": ").append(escapeString(item.categoryId)).append(",\n")
                append("    \"isFavorite\": ").append(item.isFavorite).append(",\n")
                append("    \"createdAt\": ").append(item.createdAt).append(",\n")
                append("    \"updatedAt\": ").append(item.updatedAt).append("\n")
                append("  }")
                // A comma follows every object except the last. With 3 items, indices 0 and 1 get
                // one and index 2 does not, and an empty list produces just the two bracket lines.
                if (index < items.size - 1) {
                    append(",")
                }
                append("\n")
            }
            append("]")
        }
    }

    /**
     * Accepts either backup form and drops any license block.
     */
    fun deserialize(json: String): List<VaultBackupItem> {
        return deserializeWithLicense(json).items
    }

    fun deserializeWithLicense(json: String): VaultBackupBundle {
        // Only leading whitespace is trimmed. The parser reads this same trimmed string, so the
        // character tested below is the one at the parser's index 0.
        val trimmed = json.trimStart()
        val parser = JsonParser(trimmed)
        
        var licenseInfo: LicenseBackupInfo? = null
        val itemsList: List<Any?>

        if (trimmed.startsWith("{")) {
            val rootMap = parser.parseObject()
            // A missing license key, or a value that is not an object, leaves licenseInfo null
            // instead of failing the read.
            val licenseMap = rootMap["license"] as? Map<String, Any?>
            if (licenseMap != null) {
                licenseInfo = LicenseBackupInfo(
                    licenseKey = licenseMap["licenseKey"] as? String,
                    licenseTier = licenseMap["licenseTier"] as? String,
                    firstInstallTimestampMs = (licenseMap["firstInstallTimestampMs"] as? Number)?.toLong() ?: 0L,
                    activatedTimestampMs = (licenseMap["activatedTimestampMs"] as? Number)?.toLong() ?: 0L,
                    expirationTimestampMs = (licenseMap["expirationTimestampMs"] as? Number)?.toLong() ?: 0L,
                    isPerpetual = licenseMap["isPerpetual"] as? Boolean ?: false
                )
            }
            // An absent items key, or one whose value is not an array, yields an empty item list
            // instead of an error.
            val rawItems = rootMap["items"]
            itemsList = if (rawItems is List<*>) rawItems else emptyList()
        } else {
            // Bare array of items without a license block
            itemsList = parser.parseArray()
        }

        // Every element must be a JSON object, or the whole read throws. Only id is mandatory. The
        // other fields default to empty strings, null optionals, category LOGINS, not favourite,
        // and the current clock time for missing timestamps, so repeated reads of the same file
        // can differ in those timestamps.
        val items = itemsList.map { item ->
            val itemMap = item as? Map<String, Any?> ?: throw InvalidBackupFormatException("Expected JSON object inside array")
            VaultBackupItem(
                id = itemMap["id"] as? String ?: throw InvalidBackupFormatException("Missing required field 'id'"),
                title = itemMap["title"] as? String ?: "",
                username = itemMap["username"] as? String ?: "",
                passwordPlaintext = itemMap["passwordPlaintext"] as? String ?: "",
                url = itemMap["url"] as? String,
                notes = itemMap["notes"] as? String,
                totpSecret = itemMap["totpSecret"] as? String,
                categoryId = itemMap["categoryId"] as? String ?: "LOGINS",
                isFavorite = itemMap["isFavorite"] as? Boolean ?: false,
                createdAt = (itemMap["createdAt"] as? Number)?.toLong() ?: System.currentTimeMillis(),
                updatedAt = (itemMap["updatedAt"] as? Number)?.toLong() ?: System.currentTimeMillis()
            )
        }

        return VaultBackupBundle(items, licenseInfo)
    }

    /**
     * Returns the value wrapped in double quotes, with backslash, quote and control characters
     * escaped. The short forms are used where JSON defines them, and any other character below
     * 0x20 becomes a four-digit lowercase hex escape, so char code 1 becomes backslash u0001.
     * Characters at 0x20 and above, non-ASCII ones included, are copied unchanged.
     */
    private fun escapeString(s: String): String {
        val builder = StringBuilder("\"")
        s.forEach { c ->
            when (c) {
                '\\' -> builder.append("\\\\")
                '\"' -> builder.append("\\\"")
                '\b' -> builder.append("\\b")
                '\u000C' -> builder.append("\\f")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                else -> {
                    if (c.code < 0x20) {
                        builder.append(String.format("\\u%04x", c.code))
                    } else {
                        builder.append(c)
                    }
                }
            }
        }
        builder.append("\"")
        return builder.toString()
    }

    /**
     * A recursive-descent parser over one string, with a single cursor idx that every method
     * advances in place. An instance serves one top-level parse and is never rewound, so each call
     * starts where the previous one stopped.
     */
    private class JsonParser(private val src: String) {
        private var idx = 0

        private fun skipWs() {
            // Uses Kotlin's isWhitespace, which also accepts Unicode spaces beyond the four
            // whitespace characters JSON itself defines.
            while (idx < src.length && src[idx].isWhitespace()) {
                idx++
            }
        }

        /**
         * Skips whitespace first, so the cursor can move even though no character is consumed, and
         * it throws at end of input instead of returning a sentinel.
         */
        private fun peek(): Char {
            skipWs()
            if (idx >= src.length) throw InvalidBackupFormatException("Unexpected end of JSON string")
            return src[idx]
        }

        private fun consume(expected: Char) {
            skipWs()
            if (idx >= src.length || src[idx] != expected) {
                throw InvalidBackupFormatException("Expected '$expected' at index $idx")
            }
            idx++
        }

        /**
         * The empty check lets the loop require a value before each separator. A trailing comma,
         * as in [1,], sends the closing bracket to parseNumber, which reads an empty slice and
         * throws.
         */
        fun parseArray(): List<Any?> {
            consume('[')
            val list = mutableListOf<Any?>()
            skipWs()
            if (peek() == ']') {
                consume(']')
                return list
            }
            while (true) {
                list.add(parseValue())
                skipWs()
                val c = peek()
                if (c == ',') {
                    consume(',')
                } else if (c == ']') {
                    consume(']')
                    break
                } else {
                    throw InvalidBackupFormatException("Expected ',' or ']' at index $idx")
                }
            }
            return list
        }

        /**
         * Keys must be quoted strings because parseString consumes an opening quote. When a key
         * repeats, the later value replaces the earlier one in the map.
         */
        fun parseObject(): Map<String, Any?> {
            consume('{')
            val map = mutableMapOf<String, Any?>()
            skipWs()
            if (peek() == '}') {
                consume('}')
                return map
            }
            while (true) {
                val key = parseString()
                consume(':')
                val value = parseValue()
                map[key] = value
                skipWs()
                val c = peek()
                if (c == ',') {
                    consume(',')
                } else if (c == '}') {
                    consume('}')
                    break
                } else {
                    throw InvalidBackupFormatException("Expected ',' or '}' at index $idx")
                }
            }
            return map
        }

        fun parseValue(): Any? {
            skipWs()
            if (idx >= src.length) throw InvalidBackupFormatException("Unexpected end of JSON input")
            // Chooses the value kind from its first character. Anything unrecognised goes to
            // parseNumber, which throws unless digits follow.
            return when (src[idx]) {
                '{' -> parseObject()
                '[' -> parseArray()
                '\"' -> parseString()
                't', 'f' -> parseBoolean()
                'n' -> parseNull()
                else -> parseNumber()
            }
        }

        /**
         * Reads up to the first unescaped quote. A u escape takes exactly four characters as hex
         * and appends one UTF-16 char, so a surrogate pair arrives as two escapes appended in
         * turn. Any other escape letter outside the known set is appended as itself.
         */
        fun parseString(): String {
            consume('\"')
            val builder = StringBuilder()
            while (true) {
                if (idx >= src.length) throw InvalidBackupFormatException("Unterminated string literal")
                // The post-increment reads the current character and advances, so after the
                // closing quote idx already points past it.
                val c = src[idx++]
                if (c == '\"') {
                    break
                } else if (c == '\\') {
                    if (idx >= src.length) throw InvalidBackupFormatException("Unterminated escape sequence in string")
                    val esc = src[idx++]
                    when (esc) {
                        '\"' -> builder.append('\"')
                        '\\' -> builder.append('\\')
                        '/' -> builder.append('/')
                        'b' -> builder.append('\b')
                        'f' -> builder.append('\u000C')
                        'n' -> builder.append('\n')
                        'r' -> builder.append('\r')
                        't' -> builder.append('\t')
                        'u' -> {
                            if (idx + 4 > src.length) throw InvalidBackupFormatException("Invalid unicode escape")
                            val hex = src.substring(idx, idx + 4)
                            idx += 4
                            builder.append(hex.toInt(16).toChar())
                        }
                        else -> builder.append(esc)
                    }
                } else {
                    builder.append(c)
                }
            }
            return builder.toString()
        }

        private fun parseBoolean(): Boolean {
            // Matches the literal at the cursor, which parseValue has already placed on a t or f.
            if (src.startsWith("true", idx)) {
                idx += 4
                return true
            } else if (src.startsWith("false", idx)) {
                idx += 5
                return false
            }
            throw InvalidBackupFormatException("Invalid boolean literal at index $idx")
        }

        private fun parseNull(): Any? {
            if (src.startsWith("null", idx)) {
                idx += 4
                return null
            }
            throw InvalidBackupFormatException("Invalid null literal at index $idx")
        }

        /**
         * Scans an optional minus sign followed by digits and dots only.
         */
        private fun parseNumber(): Number {
            val start = idx
            if (src[idx] == '-') idx++
            while (idx < src.length && (src[idx].isDigit() || src[idx] == '.')) {
                idx++
            }
            val raw = src.substring(start, idx)
            // Long is tried first, so 1700000000000 stays a Long and 1.5 becomes a Double; an
            // empty or malformed slice such as a lone minus sign throws.
            return raw.toLongOrNull() ?: raw.toDoubleOrNull() ?: throw InvalidBackupFormatException("Invalid number '$raw' at index $start")
        }
    }
}
