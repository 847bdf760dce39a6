/*
 * Keeps screen history as an observable list whose last entry is the screen shown; it starts at
 * the list page and never pops below one entry.
 */
package com.tools.calc.ui

import androidx.compose.runtime.mutableStateListOf

/** 极简返回栈。底部 Tab 切换根页用 [switchTab]；进入下级页面用 [push]。 */
class Nav {
    val stack = mutableStateListOf<Screen>(Screen.List)
    val current: Screen get() = stack.last()
    fun push(s: Screen) {
        stack.add(s)
    }

    /**
     * Returns false at the root so the caller can handle back itself.
     */
    fun pop(): Boolean {
        if (stack.size > 1) {
            stack.removeAt(stack.lastIndex); return true
        }; return false
    }

    fun switchTab(root: Screen) {
        stack.clear(); stack.add(root)
    }

    /** 三个根页：条目列表/随机密码/系统设置。 */
    val isRoot: Boolean
        get() = current is Screen.List || current is Screen.Generator || current is Screen.Settings
}
