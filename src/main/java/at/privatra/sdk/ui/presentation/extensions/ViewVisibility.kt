package at.privatra.sdk.ui.presentation.extensions

import android.view.View

/** True while the view is visible; false removes it from the layout (GONE). */
var View.booleanVisibility: Boolean
    get() = visibility == View.VISIBLE
    set(value) = setBooleanVisibility(value)
