/*
 * Routes tap detection on a field row to FieldRowTapPress, which decides whether a press reveals
 * the value or only calls the gate callback.
 */
package com.tools.calc.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FieldRowPointerInput(
    private val canReveal: Boolean,
    private val onNeedGate: () -> Unit,
    private val revealed: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Each press builds a new handler, but every handler shares the same revealed state.
        scope.detectTapGestures(onPress = { FieldRowTapPress(canReveal, onNeedGate, revealed).invoke(this, it) })
    }
}
