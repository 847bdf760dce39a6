/*
 * Sets up the decoy vault from the entered password and decoySeed() on Dispatchers.Default, then
 * clears busy and updates the UI.
 */
package com.tools.calc.ui

import androidx.compose.runtime.MutableState
import com.tools.calc.data.VaultRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun decoySetupSubmit(actions: AppActions, nav: Nav, password: MutableState<String>, busy: MutableState<Boolean>) {
    withContext(Dispatchers.Default) {
        val pw = password.value.toByteArray(Charsets.UTF_8)
        VaultRepository.setupDecoy(pw, decoySeed())
    }
    busy.value = false
    // Unlike changePasswordSubmit, this also calls notifyChange before toasting.
    actions.notifyChange()
    actions.toast("诱饵库已设置")
    nav.pop()
}
