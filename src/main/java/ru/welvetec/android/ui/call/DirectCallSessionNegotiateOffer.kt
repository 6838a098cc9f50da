package ru.welvetec.android.ui.call

/** Makes an offer only when neither a local nor a remote description has been set yet. */
internal suspend fun DirectCallSession.negotiateOffer(operation: Long) {
    // A null connection counts as unset here, so makeOffer still runs.
    if (pc?.localDescription == null &&
        pc?.remoteDescription == null
    ) {
        makeOffer(operation)
    }
}
