package com.tools.calc.ui

import com.tools.calc.data.Attachment

/** 整个导航树共用的动作集合。 */
class AppActions(
    val copy: (String, String) -> Unit,
    val exportBackup: () -> Unit,
    val importBackup: () -> Unit,
    val pickAttachment: (((String, ByteArray) -> Unit) -> Unit),
    val saveAttachmentOut: (Attachment) -> Unit,
    val toast: (String) -> Unit,
    val notifyChange: () -> Unit,
)
