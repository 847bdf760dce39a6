/*
 * Handles one press on a field row: if revealing is not allowed, it only calls the gate callback;
 * otherwise the value stays revealed while the finger is down.
 */
package com.tools.calc.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class FieldRowTapPress(
    private val canReveal: Boolean,
    private val onNeedGate: () -> Unit,
    private val revealed: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        if (!canReveal) {
            onNeedGate(); return
        }
        revealed.value = true
        // Suspends until the press ends, whether it is released or cancelled, so the flag is reset
        // on both paths.
        scope.tryAwaitRelease()
        revealed.value = false
    }
}
