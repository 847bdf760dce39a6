/*
 * Holds one editable field's label, value and secret flag as Compose state, so any change
 * recomposes whatever reads it.
 */
package com.tools.calc.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class FieldState(label: String, value: String, secret: Boolean) {
    var label by mutableStateOf(label)
    var value by mutableStateOf(value)
    var secret by mutableStateOf(secret)
}
