/*
 * Lists the destinations Nav can stack; isRoot treats the three tab pages as roots, and Detail and
 * Edit carry an entry id, which is nullable for Edit.
 */
package com.tools.calc.ui

sealed class Screen {
    data object List : Screen()            // 条目列表（底部 Tab）
    data object Generator : Screen()       // 随机密码（底部 Tab）
    data object Settings : Screen()        // 系统设置（底部 Tab）
    data object RecycleBin : Screen()
    data class Detail(val id: String) : Screen()
    data class Edit(val id: String?) : Screen()
    data object ChangePw : Screen()        // 子页：改密码
    data object DecoySetup : Screen()      // 子页：迷惑模式设置
}
