/*
 * Stand-in for com.ebanx.swipebtn.OnStateChangeListener of the "swipe-button" library (Apache-2.0), which no
 * registry serves any more; written anew with only what the SDK's payment overlay uses.
 */
package at.privatra.sdk.ui.libraries.com.ebanx

/** Told when the swipe button turns active (swiped to the end) or back to inactive. */
interface Lib__OnStateChangeListener {
    fun onStateChange(active: Boolean)
}
