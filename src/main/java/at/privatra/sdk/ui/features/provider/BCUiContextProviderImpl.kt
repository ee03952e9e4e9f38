/*
 * Holds the FragmentActivity that BCUiContextProvider exposes, passed in at construction.
 */
package at.privatra.sdk.ui.features.provider

import androidx.fragment.app.FragmentActivity

internal class BCUiContextProviderImpl(override val activity: FragmentActivity) : BCUiContextProvider
