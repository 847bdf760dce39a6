package com.tools.calc.data

import kotlinx.serialization.Serializable

/**
 * Serializable vault contents: the vault key, the stored entries, the settings and the decoy flag.
 */
@Serializable
data class VaultData(
    val vmk: String,
    val entries: List<Entry> = emptyList(),
    val settings: Settings = Settings(),
    val decoyConfigured: Boolean = false,
    val schema: Int = 1
)
