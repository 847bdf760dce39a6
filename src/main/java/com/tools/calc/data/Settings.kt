/*
 * Serializable settings; properties missing when decoding take their defaults, such as
 * autoLockSeconds 300.
 */
package com.tools.calc.data

import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val autoLockSeconds: Int = 300,
    val lockOnBackground: Boolean = true,
    val clipboardClearSeconds: Int = 30,
    val recycleBinDays: Int = 30,
)
