package com.tools.calc.data

import kotlinx.serialization.Serializable

/**
 * 保险库条目。
 *
 * - [category] 为 [Category] 的名称字符串；可通过 [Entry.category_] 还原为 [Category]。
 * - [deletedAt] 非 null 表示已删除。
 */
@Serializable
data class Entry(
    val id: String,
    val title: String,
    val category: String = "ACCOUNT",
    val pinned: Boolean = false,
    val sensitive: Boolean = false,
    val fields: List<Field> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val notes: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null,
) {
    /**
     * Rebuilt on every read from the stored name string; having no backing field, it is never
     * serialized, only [category] is.
     */
    val category_: Category get() = Category.of(category)
}
