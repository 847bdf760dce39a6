/*
 * Serializable labelled string value; secret is false unless passed explicitly.
 */
package com.tools.calc.data

import kotlinx.serialization.Serializable

@Serializable
data class Field(
    val label: String,
    val value: String,
    val secret: Boolean = false,
)
