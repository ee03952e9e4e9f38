/*
 * Exposes the host's extra settings menu items, which may be null.
 */
package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.token.BCCardMenuSectionItem

/**
 * Extra items the host adds to the settings menu.
 */
interface BCUiSettingsProvider {
    val customSettings: Collection<BCCardMenuSectionItem>?
}
