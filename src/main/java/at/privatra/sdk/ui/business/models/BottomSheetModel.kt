/*
 * Describes a bottom sheet; its content fragment is set after construction and may stay null.
 */
package at.privatra.sdk.ui.business.models

import androidx.fragment.app.Fragment

/**
 * A bottom sheet showing content; tag names the sheet in its close event.
 */
class BottomSheetModel(
    val title: String = "",
    val tag: String? = null,
    val maximumHeightPercent: Int = 95,
) {
    var content: Fragment? = null
}
