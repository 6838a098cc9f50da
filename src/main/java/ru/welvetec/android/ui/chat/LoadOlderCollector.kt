package ru.welvetec.android.ui.chat

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

internal class LoadOlderCollector<T>(
    private val viewModel: ChatViewModel,
) : FlowCollector<Pair<Int?, Int>> {

    override suspend fun emit(pair: Pair<Int?, Int>) {
        // A null index counts as 0, so a list of six or fewer items always triggers a load.
        val lastVisible = pair.component1() ?: 0
        val count = pair.component2()

        // Load older messages once the last visible item is within six of the end
        if (lastVisible >= count - 6) {
            viewModel.loadOlder()
        }
    }
}
