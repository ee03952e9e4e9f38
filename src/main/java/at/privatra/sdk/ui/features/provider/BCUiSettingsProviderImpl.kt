/*
 * Stores the item list that customSettings exposes. setAdditionalSettingItems replaces the list
 * and clears the disposed flag; dispose sets the list to null and sets the flag.
 */
package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.token.BCCardMenuSectionItem
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Holds the host's extra settings menu items (given to the privatra screen); disposing drops them.
 */
class BCUiSettingsProviderImpl : BCUiSettingsProvider, Disposable {
    private var items: List<BCCardMenuSectionItem>? = null
    private var disposed = false

    override val customSettings: Collection<BCCardMenuSectionItem>?
        get() = items

    fun setAdditionalSettingItems(items: List<BCCardMenuSectionItem>?) {
        this.items = items
        // Setting items again brings a disposed provider back, so isDisposed turns false.
        disposed = false
    }

    override fun dispose() {
        items = null
        disposed = true
    }

    override fun isDisposed(): Boolean = disposed
}
