/*
 * A function object that purges one entry by its id, then calls notifyChange and shows a toast.
 */
package com.tools.calc.ui

import com.tools.calc.data.Entry
import com.tools.calc.data.VaultRepository

class RecycleBinPurgeAction(val entry: Entry, val actions: AppActions) : () -> Unit {
    override fun invoke() { VaultRepository.purge(entry.id); actions.notifyChange(); actions.toast("已彻底删除") }
}
