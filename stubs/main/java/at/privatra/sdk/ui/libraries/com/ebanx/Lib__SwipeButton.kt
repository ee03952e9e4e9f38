/*
 * Stand-in for com.ebanx.swipebtn.SwipeButton of the "swipe-button" library (Apache-2.0), which no registry serves
 * any more; written anew with only what the SDK's payment overlay uses: a label centred on a track and a thumb the
 * user drags to the end to confirm.
 */
package at.privatra.sdk.ui.libraries.com.ebanx

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.RelativeLayout
import android.widget.TextView

class Lib__SwipeButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val label = TextView(context)
    private val thumb = TextView(context)
    private var listener: Lib__OnStateChangeListener? = null
    private var dragging = false

    /** True once the thumb has been swiped to the end. */
    var isActive = false
        private set

    /** The label shown on the track. */
    var text: CharSequence?
        get() = label.text
        set(value) {
            label.text = value
        }

    /**
     * Unlike the library's SwipeButton, which is styled through its own XML attributes, this stub
     * passes attrs only to RelativeLayout and reads none of them. The colours, the thumb's ">>"
     * label and the corner radius are fixed here.
     */
    init {
        background = rounded(Color.parseColor("#FFBBDEFB"))
        label.setTextColor(Color.parseColor("#FF0D47A1"))
        label.gravity = Gravity.CENTER
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        thumb.text = ">>"
        thumb.gravity = Gravity.CENTER
        thumb.setTextColor(Color.WHITE)
        thumb.background = rounded(Color.parseColor("#FF1565C0"))
        addView(thumb, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    private fun rounded(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = 28 * resources.displayMetrics.density
    }

    fun setOnStateChangeListener(listener: Lib__OnStateChangeListener?) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (!isActive) thumb.layoutParams = thumb.layoutParams.apply { width = h }
    }

    /** Showing the button again starts a new swipe. */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == VISIBLE && isActive) collapse()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isActive) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragging = event.x <= thumb.x + thumb.width
                return dragging
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                thumb.x = (event.x - thumb.width / 2f).coerceIn(0f, (width - thumb.width).toFloat())
                label.alpha = 1f - thumb.x / width.coerceAtLeast(1)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                if (thumb.x + thumb.width > width * 0.9f) expand() else thumb.animate().x(0f).withEndAction { label.alpha = 1f }.start()
            }
        }
        return true
    }

    private fun expand() {
        isActive = true
        thumb.x = 0f
        thumb.layoutParams = thumb.layoutParams.apply { width = LayoutParams.MATCH_PARENT }
        listener?.onStateChange(true)
    }

    private fun collapse() {
        isActive = false
        thumb.x = 0f
        label.alpha = 1f
        val size = height
        thumb.layoutParams = thumb.layoutParams.apply { width = size }
        listener?.onStateChange(false)
    }
}
