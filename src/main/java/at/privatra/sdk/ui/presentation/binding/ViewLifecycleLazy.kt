/*
 * Backs a fragment property with a value tied to the view's lifecycle. An observer added to the
 * fragment's lifecycle at construction watches viewLifecycleOwnerLiveData and attaches a destroy
 * observer to each new view lifecycle. getValue creates the value lazily through the initializer,
 * setValue replaces it, and the destroy observer clears it.
 */
package at.privatra.sdk.ui.presentation.binding

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A value, typically a view binding, that lives as long as the fragment's view: read, it returns the value set or
 * created by [initializer]; when the view is destroyed, [onDestroyView] runs first (it may still read the value),
 * then the value is dropped. A read once the fragment has left its host (a late callback) gets the last value
 * instead of a new one, which could no longer be inflated.
 */
fun <T : Any> Fragment.viewLifecycleLazy(
    onDestroyView: (() -> Unit)? = null,
    initializer: () -> T
): ReadWriteProperty<Fragment, T> = ViewLifecycleLazy(this, onDestroyView, initializer)

private class ViewLifecycleLazy<T : Any>(
    fragment: Fragment,
    private val onDestroyView: (() -> Unit)?,
    private val initializer: () -> T
) : ReadWriteProperty<Fragment, T> {

    private var value: T? = null
    // The value as it was when the last view was destroyed; it is returned only while the fragment
    // is not added.
    private var last: T? = null

    init {
        fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                fragment.viewLifecycleOwnerLiveData.observe(fragment) { viewOwner ->
                    viewOwner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                        override fun onDestroy(owner: LifecycleOwner) {
                            // The callback runs only if a value was created or set for this view.
                            if (value != null) onDestroyView?.invoke()
                            last = value
                            value = null
                        }
                    })
                }
            }
        })
    }

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
        value ?: last.takeIf { !thisRef.isAdded } ?: initializer().also { value = it }

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        this.value = value
    }
}
