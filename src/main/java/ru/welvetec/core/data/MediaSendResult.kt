package ru.welvetec.core.data

/** Конечный результат цепочки «файл → загрузка → чат». */
sealed interface MediaSendResult {
    /** Сообщение создано локально; [localId] — его локальный идентификатор. */
    data class Sent(val localId: String) : MediaSendResult

    /** Загрузка или отправка не удалась. */
    data object UploadFailed : MediaSendResult
}
