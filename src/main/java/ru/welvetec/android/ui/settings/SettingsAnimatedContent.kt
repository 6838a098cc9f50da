package ru.welvetec.android.ui.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import ru.welvetec.android.ui.component.SwipeToBack
import ru.welvetec.android.update.AppUpdater
import ru.welvetec.android.update.UpdateState
import ru.welvetec.core.designsystem.theme.WelveTecSpacing

/**
 * Content for each AnimatedContent target. A null current means no section is open, and the page
 * is then shown without the swipe-back wrapper.
 */
internal class SettingsAnimatedContent(
    private val viewModel: SettingsViewModel,
    private val sectionDelegate: MutableState<SettingsSection?>,
    private val stateDelegate: State<SettingsUiState>,
    private val spacing: WelveTecSpacing,
    private val performanceAvailable: Boolean,
    private val dashboardList: LazyListState,
    private val updater: AppUpdater,
    private val update: UpdateState,
    private val focus: FocusManager,
    private val onOpenNotes: () -> Unit,
) : Function4<AnimatedContentScope, SettingsSection?, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, current: SettingsSection?, composer: Composer, changed: Int) {
        sourceInformation(composer, "C237@10515L241,237@10491L265,244@10804L3748:SettingsScreen.kt#4pxvho")
        if (isTraceInProgress()) {
            traceEventStart(
                676327497, changed, -1,
                "ru.welvetec.android.ui.settings.SettingsScreen.<anonymous>.<anonymous> (SettingsScreen.kt:237)"
            )
        }
        // The effect block is stored in the slot table and rebuilt only when invalid is true or
        // nothing has been stored yet.
        composer.startReplaceGroup(-1633490746)
        sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
        // Recreate the effect block when the shown section or the view model changed
        val invalid = (((changed and 0x70) xor 0x30) > 32 && composer.changed(current?.ordinal ?: -1) || (changed and 0x30) == 32) or
            composer.changedInstance(viewModel)
        var remembered = composer.rememberedValue()
        // Composer.Empty means this group has not stored a value yet, as on first composition.
        if (invalid || remembered == Composer.Empty) {
            val block = SettingsSectionEffect(current, viewModel, null)
            composer.updateRememberedValue(block)
            remembered = block
        }
        @Suppress("UNCHECKED_CAST")
        val effect = remembered as suspend CoroutineScope.() -> Unit
        composer.endReplaceGroup()
        // Keyed on both current and the block. A change in either cancels the running effect and
        // starts a new one.
        LaunchedEffect(current, effect, composer, (changed shr 3) and 0xe)
        // One page lambda serves both branches, so the top-level view and an open section render
        // the same content.
        val page = rememberComposableLambda(-1216398752, true, SettingsPageLambda(current, viewModel, sectionDelegate, stateDelegate, spacing, performanceAvailable, dashboardList, updater, update, focus, onOpenNotes), composer, 54)
        if (current == null) {
            composer.startReplaceGroup(1410794767)
            sourceInformation(composer, "308@14586L6")
            page.invoke(composer, 6)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(1410795201)
            sourceInformation(composer, "308@14619L18,308@14598L56")
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):SettingsScreen.kt#9igjgp")
            // Back only clears sectionDelegate, which returns to the top level. It is rebuilt when
            // a different state object is passed in.
            val sectionChanged = composer.changed(sectionDelegate)
            var rememberedBack = composer.rememberedValue()
            if (sectionChanged || rememberedBack == Composer.Empty) {
                val back: () -> Unit = { sectionDelegate.value = null }
                composer.updateRememberedValue(back)
                rememberedBack = back
            }
            @Suppress("UNCHECKED_CAST")
            val onBack = rememberedBack as () -> Unit
            composer.endReplaceGroup()
            SwipeToBack(onBack, null, page, composer, 384, 2)
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
