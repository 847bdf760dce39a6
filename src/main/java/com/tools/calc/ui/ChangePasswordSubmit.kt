/*
 * Changes the master password on Dispatchers.Default, then clears busy, shows a toast and pops the
 * screen.
 */
package com.tools.calc.ui

import androidx.compose.runtime.MutableState
import com.tools.calc.data.VaultRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun changePasswordSubmit(actions: AppActions, nav: Nav, password: MutableState<String>, busy: MutableState<Boolean>) {
    withContext(Dispatchers.Default) {
        val pw = password.value.toByteArray(Charsets.UTF_8)
        VaultRepository.changeMasterPassword(pw)
    }
    // Reached only if the repository call returns; an exception leaves busy set.
    busy.value = false
    actions.toast("主密码已更新")
    nav.pop()
}
