/*
 * Binding helpers that map a Boolean to VISIBLE or to one of the two hidden states.
 */
package at.privatra.sdk.ui.presentation.binding

import android.view.View
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility

/** Shows the view when [visible], else removes it from the layout (GONE). */
fun booleanVisibility(view: View, visible: Boolean) = view.setBooleanVisibility(visible)

/** Shows the view when [visible], else hides it and keeps its space (INVISIBLE). */
fun View.booleanVisibilityInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/** The inverse of [booleanVisibility]: hidden keeps the view's space, so grid neighbours stay in place. */
fun invertedBooleanVisibility(view: View, hidden: Boolean) {
    // hidden = true gives INVISIBLE and false gives VISIBLE, so unlike booleanVisibility this
    // never makes the view GONE.
    view.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
}
