/*
 * Supplies the content of a chat header dropdown menu as a Compose lambda that takes a
 * ColumnScope, a Composer and change flags. During composition it emits up to six DropdownMenuItem
 * entries in a fixed order. Search, shared, pins and alerts each appear only when their callback
 * is non-null. Call and video call follow when moreCall and moreVideo are true. Each item's click
 * handler is remembered in the composer and keyed on its callback. On click, the handler passes
 * moreOpenDelegate and false to ChatScreenKt.ChatHeader$lambda$152 before it runs the callback.
 */
package ru.welvetec.android.ui.chat;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.material3.AndroidMenu_androidKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

final class ChatHeaderDropdownContent implements Function3<ColumnScope, Composer, Integer, Unit> {
    /**
     * A null value for this callback or any of the next three leaves the matching menu item out.
     */
    private final Function0<Unit> onSearch;
    private final Function0<Unit> onOpenShared;
    private final Function0<Unit> onOpenPins;
    private final Function0<Unit> onOpenAlerts;
    /**
     * Gates the call item; onCall itself is not checked for null.
     */
    private final boolean moreCall;
    private final Function0<Unit> onCall;
    private final boolean moreVideo;
    private final Function0<Unit> onVideoCall;
    /**
     * Every click handler passes this state with false to ChatScreenKt.ChatHeader$lambda$152
     * before it runs its own callback.
     */
    private final MutableState<Boolean> moreOpenDelegate;

    /**
     * Stores every argument as given without checks, so null rules apply only where invoke reads
     * the fields.
     */
    ChatHeaderDropdownContent(
            Function0<Unit> onSearch,
            Function0<Unit> onOpenShared,
            Function0<Unit> onOpenPins,
            Function0<Unit> onOpenAlerts,
            boolean moreCall,
            Function0<Unit> onCall,
            boolean moreVideo,
            Function0<Unit> onVideoCall,
            MutableState<Boolean> moreOpenDelegate) {
        this.onSearch = onSearch;
        this.onOpenShared = onOpenShared;
        this.onOpenPins = onOpenPins;
        this.onOpenAlerts = onOpenAlerts;
        this.moreCall = moreCall;
        this.onCall = onCall;
        this.moreVideo = moreVideo;
        this.onVideoCall = onVideoCall;
        this.moreOpenDelegate = moreOpenDelegate;
    }

    /**
     * Entry point for callers that hold the generic three-argument function type; it unboxes the
     * flags and delegates to the int overload.
     */
    @Override
    public Unit invoke(ColumnScope glassDropdownMenu, Composer composer, Integer changedFlags) {
        // changedFlags must be non-null, since unboxing a null Integer throws
        // NullPointerException.
        invoke(glassDropdownMenu, composer, changedFlags.intValue());
        // Function3 must return a value, so the Unit singleton comes back once composition is
        // done.
        return Unit.INSTANCE;
    }

    /**
     * Does the composition work, and the item blocks below run in source order, which is also the
     * order of the items in the menu.
     */
    public final void invoke(
            ColumnScope glassDropdownMenu,
            Composer composer,
            int changedFlags) {
        // Attaches source-location metadata to the current group for Compose tooling and does not
        // change what is emitted.
        ComposerKt.sourceInformation(
                composer,
                "C1148@60640L35,1145@60362L348:ChatScreen.kt#m9mdxl");

        // Skip recomposition when nothing changed and the composer allows skipping
        if ((changedFlags & 0x11) == 16 && composer.getSkipping()) {
            // Skipping keeps the items from the previous composition in place, so this pass does
            // not re-read the fields.
            composer.skipToGroupEnd();
        } else {
            // Both trace start and trace end are guarded by isTraceInProgress, which keeps the
            // event pair balanced when tracing is off.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                        326048256,
                        changedFlags,
                        -1,
                        "ru.welvetec.android.ui.chat.ChatHeader.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreen.kt:1120)");
            }

            // Each of these outer groups is started and ended whether or not its item is shown.
            // One item appearing or disappearing then does not shift the slots of the items after
            // it.
            composer.startReplaceGroup(-200237131);
            ComposerKt.sourceInformation(
                    composer,
                    "1123@58641L32,1120@58357L351");

            if (onSearch != null) {
                // The click lambda captures these local copies, so a remembered handler keeps the
                // values it saw when it was built.
                Function0<Unit> onSearch = this.onSearch;

                MutableState<Boolean> moreOpenDelegate = this.moreOpenDelegate;

                // This nested group holds the remembered click handler for the search item.
                composer.startReplaceGroup(-1633490746);
                ComposerKt.sourceInformation(
                        composer,
                        "CC(remember):ChatScreen.kt#9igjgp");

                // changed compares onSearch with the value recorded in the previous composition
                // and stores the new one, so a new callback instance forces a new handler.
                boolean invalid = composer.changed(onSearch);

                Object rememberedValue = composer.rememberedValue();

                // Empty means nothing is stored at this slot yet, as on the first composition, and
                // either condition rebuilds the handler.
                if (invalid || rememberedValue == Composer.Companion.getEmpty()) {
                    rememberedValue = (Function0<Unit>) () -> searchItemClick(moreOpenDelegate, onSearch);

                    // Storing the handler lets later compositions pass the same instance to
                    // DropdownMenuItem while onSearch is unchanged. moreOpenDelegate is not a key,
                    // so a reused handler keeps the state object it captured.
                    composer.updateRememberedValue(rememberedValue);
                }

                composer.endReplaceGroup();

                // The first and fifth arguments are fixed lambdas held by
                // ComposableSingletons$ChatScreenKt, so only the click handler can vary between
                // compositions.
                AndroidMenu_androidKt.DropdownMenuItem(
                        ComposableSingletons$ChatScreenKt.INSTANCE.getLambda$1747711403$app_debug(),
                        (Function0<Unit>) rememberedValue,
                        null,
                        null,
                        ComposableSingletons$ChatScreenKt.INSTANCE.getLambda$1271510191$app_debug(),
                        false,
                        null,
                        null,
                        null,
                        composer,
                        24582,
                        492);
            }

            // The outer group is closed outside the if, which keeps startReplaceGroup and
            // endReplaceGroup paired when onSearch is null.
            composer.endReplaceGroup();

            composer.startReplaceGroup(-200224134);
            ComposerKt.sourceInformation(
                    composer,
                    "1128@59048L36,1125@58767L352");

            // The shared item follows the search pattern: it is shown only for a non-null
            // callback, with a handler remembered and keyed on onOpenShared.
            if (onOpenShared != null) {
                Function0<Unit> onOpenShared = this.onOpenShared;

                MutableState<Boolean> moreOpenDelegate = this.moreOpenDelegate;

                composer.startReplaceGroup(-1633490746);
                ComposerKt.sourceInformation(
                        composer,
                        "CC(remember):ChatScreen.kt#9igjgp");

                boolean invalid = composer.changed(onOpenShared);
                Object rememberedValue = composer.rememberedValue();

                if (invalid || rememberedValue == Composer.Companion.getEmpty()) {
                    // Clicking runs sharedItemClick, which calls
                    // ChatScreenKt.ChatHeader$lambda$152 with false before it runs onOpenShared.
                    rememberedValue = (Function0<Unit>) () -> sharedItemClick(moreOpenDelegate, onOpenShared);

                    composer.updateRememberedValue(rememberedValue);
                }

                composer.endReplaceGroup();

                AndroidMenu_androidKt.DropdownMenuItem(
                        ComposableSingletons$ChatScreenKt.INSTANCE.getLambda$1506624674$app_debug(),
                        (Function0<Unit>) rememberedValue,
                        null,
                        null,
                        ComposableSingletons$ChatScreenKt.INSTANCE.getLambda$_856206682$app_debug(),
                        false,
                        null,
                        null,
                        null,
                        composer,
                        24582,
                        492);
            }

            composer.endReplaceGroup();

            composer.startReplaceGroup(-200210991);
            ComposerKt.sourceInformation(
                    composer,
                    "1133@59452L34,1130@59176L345");

            // The pins item is left out when onOpenPins is null. Its handler is rebuilt only when
            // onOpenPins changes or the slot is empty.
            if (onOpenPins != null) {
                Function0<Unit> onOpenPins = this.onOpenPins;
                MutableState<Boolean> moreOpenDelegate = this.moreOpenDelegate;

                composer.startReplaceGroup(-1633490746);
                ComposerKt.sourceInformation(
                        composer,
                        "CC(remember):ChatScreen.kt#9igjgp");

                boolean invalid = composer.changed(onOpenPins);
                Object rememberedValue = composer.rememberedValue();

                if (invalid || rememberedValue == Composer.Companion.getEmpty()) {
                    rememberedValue = (Function0<Unit>) () -> pinsItemClick(moreOpenDelegate, onOpenPins);
                    composer.updateRememberedValue(rememberedValue);
                }

                composer.endReplaceGroup();

                AndroidMenu_androidKt.DropdownMenuItem(
                        ComposableSingletons$ChatScreenKt.INSTANCE.getLambda$_761530269$app_debug(),
                        (Function0<Unit>) rememberedValue,
                        null,
                        null,
                        ComposableSingletons$ChatScreenKt.INSTANCE.getLambda$1170605671$app_debug(),
                        false,
                        null,
                        null,
                        null,
                        composer,
                        24582,
                        492);
            }

            composer.endReplaceGroup();

            composer.startReplaceGroup(-200198120);
            ComposerKt.sourceInformation(
                    composer,
                    "1138@59859L36,1135@59580L350");

            // The alerts item follows the same pattern and is keyed on onOpenAlerts.
            if (onOpenAlerts != null) {
                Function0<Unit> onOpenAlerts = this.onOpenAlerts;

                MutableState<Boolean> moreOpenDelegate = this.moreOpenDelegate;

                composer.startReplaceGroup(-1633490746);
                ComposerKt.sourceInformation(
                        composer,
                        "CC(remember):ChatScreen.kt#9igjgp");

                boolean invalid = composer.changed(onOpenAlerts);
                Object rememberedValue = composer.rememberedValue();
                if (invalid || rememberedValue == Composer.Companion.getEmpty()) {
                    rememberedValue = (Function0<Unit>) () -> alertsItemClick(moreOpenDelegate, onOpenAlerts);

                    composer.updateRememberedValue(rememberedValue);
                }

                composer.endReplaceGroup();

                AndroidMenu_androidKt.DropdownMenuItem(
                        ComposableSingletons$ChatScreenKt.INSTANCE.getLambda$1265282084$app_debug(),
                        (Function0<Unit>) rememberedValue,
                        null,
                        null,
                        ComposableSingletons$ChatScreenKt.INSTANCE.getLambda$_1097549272$app_debug(),
                        false,
                        null,
                        null,
                        null,
                        composer,
                        24582,
                        492);
            }

            composer.endReplaceGroup();

            composer.startReplaceGroup(-200185057);
            ComposerKt.sourceInformation(
                    composer,
                    "1143@60249L30,1140@59977L337");

            // Here the boolean decides visibility, not the callback, so onCall must be non-null
            // whenever moreCall is true because callItemClick invokes it without a check.
            if (moreCall) {
                Function0<Unit> onCall = this.onCall;

                MutableState<Boolean> moreOpenDelegate = this.moreOpenDelegate;

                composer.startReplaceGroup(-1633490746);
                ComposerKt.sourceInformation(
                        composer,
                        "CC(remember):ChatScreen.kt#9igjgp");

                // While moreCall stays true across compositions, the same handler is reused until
                // onCall changes.
                boolean invalid = composer.changed(onCall);
                Object rememberedValue = composer.rememberedValue();

                if (invalid || rememberedValue == Composer.Companion.getEmpty()) {
                    rememberedValue = (Function0<Unit>) () -> callItemClick(moreOpenDelegate, onCall);

                    composer.updateRememberedValue(rememberedValue);
                }

                composer.endReplaceGroup();

                AndroidMenu_androidKt.DropdownMenuItem(
                        ComposableSingletons$ChatScreenKt.INSTANCE.getLambda$_1002872859$app_debug(),
                        (Function0<Unit>) rememberedValue,
                        null,
                        null,
                        ComposableSingletons$ChatScreenKt.INSTANCE.getLambda$929263081$app_debug(),
                        false,
                        null,
                        null,
                        null,
                        composer,
                        24582,
                        492);
            }

            composer.endReplaceGroup();

            // The video call item is last and appears whenever moreVideo is true. onVideoCall must
            // be non-null in that case, as with onCall.
            if (moreVideo) {
                Function0<Unit> onVideoCall = this.onVideoCall;
                MutableState<Boolean> moreOpenDelegate = this.moreOpenDelegate;

                composer.startReplaceGroup(-1633490746);
                ComposerKt.sourceInformation(
                        composer,
                        "CC(remember):ChatScreen.kt#9igjgp");

                // The handler is keyed only on onVideoCall, so it is rebuilt when that callback
                // instance changes or the slot is empty.
                boolean invalid = composer.changed(onVideoCall);
                Object rememberedValue = composer.rememberedValue();
                if (invalid || rememberedValue == Composer.Companion.getEmpty()) {
                    rememberedValue = (Function0<Unit>) () -> videoCallItemClick(moreOpenDelegate, onVideoCall);

                    composer.updateRememberedValue(rememberedValue);
                }

                composer.endReplaceGroup();

                AndroidMenu_androidKt.DropdownMenuItem(
                        ComposableSingletons$ChatScreenKt.INSTANCE.getLambda$1023939494$app_debug(),
                        (Function0<Unit>) rememberedValue,
                        null,
                        null,
                        ComposableSingletons$ChatScreenKt.INSTANCE.getLambda$_1338891862$app_debug(),
                        false,
                        null,
                        null,
                        null,
                        composer,
                        24582,
                        492);
            }

            // Closes the trace event opened at the start of this pass, again only when tracing is
            // active.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    /**
     * Passes moreOpenDelegate and false to ChatScreenKt.ChatHeader$lambda$152 before invoking
     * onSearch, so that call finishes before the search action starts. The Unit return satisfies
     * Function0.
     */
    private static Unit searchItemClick(MutableState<Boolean> moreOpenDelegate, Function0<Unit> onSearch) {
        ChatScreenKt.ChatHeader$lambda$152(moreOpenDelegate, false);
        onSearch.invoke();
        return Unit.INSTANCE;
    }

    /**
     * Uses the same order as the search handler: first the ChatHeader$lambda$152 call with false,
     * then onOpenShared.
     */
    private static Unit sharedItemClick(MutableState<Boolean> moreOpenDelegate, Function0<Unit> onOpenShared) {
        ChatScreenKt.ChatHeader$lambda$152(moreOpenDelegate, false);
        onOpenShared.invoke();
        return Unit.INSTANCE;
    }

    /**
     * Makes the ChatHeader$lambda$152 call with false before it runs onOpenPins.
     */
    private static Unit pinsItemClick(MutableState<Boolean> moreOpenDelegate, Function0<Unit> onOpenPins) {
        ChatScreenKt.ChatHeader$lambda$152(moreOpenDelegate, false);
        onOpenPins.invoke();
        return Unit.INSTANCE;
    }

    /**
     * Makes the ChatHeader$lambda$152 call with false before it runs onOpenAlerts.
     */
    private static Unit alertsItemClick(MutableState<Boolean> moreOpenDelegate, Function0<Unit> onOpenAlerts) {
        ChatScreenKt.ChatHeader$lambda$152(moreOpenDelegate, false);
        onOpenAlerts.invoke();
        return Unit.INSTANCE;
    }

    /**
     * Makes the ChatHeader$lambda$152 call with false, then invokes onCall, which must be
     * non-null.
     */
    private static Unit callItemClick(MutableState<Boolean> moreOpenDelegate, Function0<Unit> onCall) {
        ChatScreenKt.ChatHeader$lambda$152(moreOpenDelegate, false);
        onCall.invoke();
        return Unit.INSTANCE;
    }

    /**
     * Makes the ChatHeader$lambda$152 call with false, then invokes onVideoCall, which must be
     * non-null.
     */
    private static Unit videoCallItemClick(MutableState<Boolean> moreOpenDelegate, Function0<Unit> onVideoCall) {
        ChatScreenKt.ChatHeader$lambda$152(moreOpenDelegate, false);
        onVideoCall.invoke();
        return Unit.INSTANCE;
    }
}
