/*
 * Global access point to the Koin-provided settings repository.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.settings.SettingsRepository
import org.koin.core.component.inject

object DependencyProvider : KoinComponent {

    /**
     * Resolved lazily on first read, so Koin must be started first.
     */
    val settingsRepository: SettingsRepository by inject()

}
