/*
 * Computes scale, alpha and horizontal shift for each ViewPager2 page from its position. Position
 * 0 is the centered page and -1 and 1 are its neighbours, and both the shrink and the fade follow
 * the distance from center.
 */
package at.privatra.sdk.ui.presentation.views.viewpager

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.max

/**
 * Pages beside the current one are shrunk (down to 85 %) and faded (down to 50 %).
 */
class ZoomOutPageTransformer : ViewPager2.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        page.apply {
            when {
                // Pages beyond a neighbour are only made transparent; their scale is left
                // unchanged.
                position < -1 || position > 1 -> alpha = 0f
                else -> {
                    // Example: position 0.1 gives scale 0.9 and alpha 0.5 + (0.05 / 0.15) * 0.5 ≈
                    // 0.67; position 0.5 is clamped to 0.85, which gives alpha 0.5.
                    val scale = max(MIN_SCALE, 1 - abs(position))
                    val verticalMargin = height * (1 - scale) / 2
                    val horizontalMargin = width * (1 - scale) / 2
                    // Example: for a 1000 × 2000 page at scale 0.9, horizontalMargin is 50 and
                    // verticalMargin is 100, so the shift is 50 − 50 = 0.
                    translationX = if (position < 0) horizontalMargin - verticalMargin / 2 else -horizontalMargin + verticalMargin / 2
                    scaleX = scale
                    scaleY = scale
                    alpha = MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA)
                }
            }
        }
    }

    private companion object {
        const val MIN_SCALE = 0.85f
        const val MIN_ALPHA = 0.5f
    }
}
