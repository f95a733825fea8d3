/*
 * Chooses the word list for generatePassphrase; ENGLISH maps to the BIP39 list.
 */
package com.dravetro.app.feature.generator

enum class PassphraseLanguage {
    FRENCH, ARABIC, ENGLISH
}
