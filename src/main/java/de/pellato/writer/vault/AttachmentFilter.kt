package de.pellato.writer.vault

/** Whether the filter keeps every note, only notes with attachments, or only notes without. */
enum class AttachmentFilter { ANY, WITH, WITHOUT }
