/*
 * A function object that restores one entry by its id, then calls notifyChange, with no toast.
 */
package com.tools.calc.ui

import com.tools.calc.data.Entry
import com.tools.calc.data.VaultRepository

class RecycleBinRestoreAction(val entry: Entry, val actions: AppActions) : () -> Unit {
    override fun invoke() { VaultRepository.restore(entry.id); actions.notifyChange() }
}
