/*
 * Turns string, attachment and reaction lists into single text columns for Room and parses them
 * back. Records are joined with the ASCII record separator and the fields inside a record with the
 * unit separator. A value with neither character is read back unchanged. Nullable attachment
 * fields pass through orNullMark when written and orNull when read. Each reader turns an empty
 * column into an empty list and skips any record that has too few fields.
 */
package ru.welvetec.core.database

import androidx.room.TypeConverter

class WelveTecConverters {
    @TypeConverter
    fun stringListToDb(value: List<String>): String = value.joinToString(FIELD_SEPARATOR.toString())

    /**
     * The empty check matters because splitting "" returns one empty string, which would read back
     * as a list holding "".
     */
    @TypeConverter
    fun stringListFromDb(value: String): List<String> =
        if (value.isEmpty()) emptyList() else value.split(FIELD_SEPARATOR)

    @TypeConverter
    fun attachmentsToDb(value: List<AttachmentJson>): String =
        value.joinToString(RECORD_SEPARATOR.toString()) { attachment ->
            listOf(
                attachment.id,
                attachment.url,
                orNullMark(attachment.type),
                orNullMark(attachment.name),
                orNullMark(attachment.mimeType),
                orNullMark(attachment.size?.toString()),
            ).joinToString(FIELD_SEPARATOR.toString())
        }

    @TypeConverter
    fun attachmentsFromDb(value: String): List<AttachmentJson> =
        if (value.isEmpty()) {
            emptyList()
        } else {
            value.split(RECORD_SEPARATOR).mapNotNull { record ->
                val parts = record.split(FIELD_SEPARATOR)
                // A record with fewer than six fields is skipped instead of throwing
                // IndexOutOfBounds, and any fields past the sixth are ignored.
                if (parts.size < 6) {
                    null
                } else {
                    // Size is parsed with toLongOrNull, so a stored size that is not a number
                    // becomes null instead of throwing.
                    AttachmentJson(
                        id = parts[0],
                        url = parts[1],
                        type = orNull(parts[2]),
                        name = orNull(parts[3]),
                        mimeType = orNull(parts[4]),
                        size = orNull(parts[5])?.toLongOrNull(),
                    )
                }
            }
        }

    /**
     * Each reaction is written as emoji, unit separator, userId; records are then joined by the
     * record separator.
     */
    @TypeConverter
    fun reactionsToDb(value: List<ReactionJson>): String =
        value.joinToString(RECORD_SEPARATOR.toString()) { reaction ->
            "${reaction.emoji}$FIELD_SEPARATOR${reaction.userId}"
        }

    @TypeConverter
    fun reactionsFromDb(value: String): List<ReactionJson> =
        if (value.isEmpty()) {
            emptyList()
        } else {
            value.split(RECORD_SEPARATOR).mapNotNull { record ->
                val parts = record.split(FIELD_SEPARATOR)
                // A record shorter than two fields is dropped, and any fields after the second are
                // ignored.
                if (parts.size < 2) {
                    null
                } else {
                    ReactionJson(emoji = parts[0], userId = parts[1])
                }
            }
        }

    private companion object {
        /**
         * These are the ASCII unit separator (0x1F) and record separator (0x1E). Any stored value
         * that contains either one is split in the wrong place when read.
         */
        const val FIELD_SEPARATOR = '\u001F'
        const val RECORD_SEPARATOR = '\u001E'
    }
}
