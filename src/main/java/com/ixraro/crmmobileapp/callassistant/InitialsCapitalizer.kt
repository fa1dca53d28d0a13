/*
 * Returns a word's first character uppercased; an empty word throws NoSuchElementException.
 */
package com.ixraro.crmmobileapp.callassistant

internal object InitialsCapitalizer : (String) -> CharSequence {
    override fun invoke(word: String): CharSequence = word.first().toString().uppercase()
}
