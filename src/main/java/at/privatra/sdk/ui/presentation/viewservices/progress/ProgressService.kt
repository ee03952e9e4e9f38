/*
 * Combines a visibility relay with a counted override to drive one blocking dialog.
 */
package at.privatra.sdk.ui.presentation.viewservices.progress

import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.disposables.Disposable

/**
 * The blocking progress dialog: shown while [progressVisible] holds true or a forced progress is outstanding.
 */
interface ProgressService : Disposable {
    /**
     * A BehaviorRelay replays its latest value to each new subscriber.
     */
    val progressVisible: BehaviorRelay<Boolean>

    /** Counted: each true must be matched by a false before the dialog hides. */
    fun forceProgress(visible: Boolean)
}
