/*
 * Serializable record of an attached file, holding its id, name, size and the id of its stored
 * blob.
 */
package com.tools.calc.data

import kotlinx.serialization.Serializable

@Serializable
data class Attachment(
    val id: String,
    val name: String,
    val size: Long,
    val blobId: String,
)
