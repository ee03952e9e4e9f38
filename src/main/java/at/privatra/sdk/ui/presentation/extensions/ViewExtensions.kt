/*
 * Helpers for views, lists, windows and images: visibility, background colour and tint from
 * resources, vertical margins, spacing between list items, screen brightness and Glide loading.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import android.graphics.Rect

/** Shows the view when [visible], else removes it from the layout (GONE). */
fun View.setBooleanVisibility(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setBackgroundColorRes(@ColorRes colorRes: Int) {
    setBackgroundColor(ContextCompat.getColor(context, colorRes))
}

/** Tints the background with a colour (state list) resource. */
fun View.setBackgroundTintRes(@ColorRes colorRes: Int) {
    ViewCompat.setBackgroundTintList(this, ContextCompat.getColorStateList(context, colorRes))
}

/** Sets top and bottom margin to the given dimension. */
fun View.setVerticalMargins(@DimenRes dimenRes: Int) {
    val size = resources.getDimensionPixelSize(dimenRes)
    setVerticalMarginsPx(size, size)
}

/** Sets the given margins in pixels; a null margin stays as it is. */
fun View.setVerticalMarginsPx(top: Int? = null, bottom: Int? = top) {
    // Views whose layout params hold no margins are left unchanged.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    top?.let { params.topMargin = it }
    bottom?.let { params.bottomMargin = it }
    // Reassigning layoutParams makes the view request a new layout, so the margins take effect.
    layoutParams = params
}

/** Spaces the items of a vertical list by [sizePx]; a divider set before is replaced. */
fun RecyclerView.setDivider(sizePx: Int) {
    // Walks backwards, so removing one decoration does not shift the index of those still to be
    // checked.
    for (i in itemDecorationCount - 1 downTo 0) {
        if (getItemDecorationAt(i) is SpacingDecoration) removeItemDecorationAt(i)
    }
    addItemDecoration(SpacingDecoration(sizePx))
}

private class SpacingDecoration(private val sizePx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The gap goes above every item but the first, so nothing is added at the top of the list.
        // A view not yet bound to a position gets -1 and no gap.
        if (parent.getChildAdapterPosition(view) > 0) outRect.top = sizePx
    }
}

fun Window.setBrightnessToMax() {
    // The attributes must be set back on the window for the change to apply; FULL forces full
    // brightness while this window is shown.
    attributes = attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL }
}

fun Window.resetBrightness() {
    // NONE hands brightness back to the user's system setting.
    attributes = attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
}

/** Loads the image at [url] into [imageView]; no url clears it. */
@Suppress("UnusedReceiverParameter")
fun Glide.loadInto(url: String?, imageView: ImageView) {
    // Clearing also cancels a pending load, so an old image cannot land in a reused view.
    if (url == null) Glide.with(imageView).clear(imageView) else Glide.with(imageView).load(url).into(imageView)
}
