/*
 * Registers the SDK's shared singletons into a Koin module: preferences, token and Bluetooth
 * managers, and the business repositories. The object is a function over Module, so a module
 * builder invokes it to apply these registrations. Every entry is a single, so one instance is
 * created lazily on first lookup and then shared.
 */
package at.privatra.sdk.ui.injection

import android.content.SharedPreferences
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepositoryImpl
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.notification.NotificationRepositoryImpl
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.pin.PinRepositoryImpl
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.provider.ProviderRepositoryImpl
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.settings.SettingsRepositoryImpl
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.business.user.UserRepositoryImpl
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind

@Suppress("MagicNumber")
internal object RepositoryModule : (Module) -> Unit {

    override fun invoke(module: Module) {
        module.registerRepositories()
    }

    private fun Module.registerRepositories() {
        single<SharedPreferences> { SharedPreferencesProvider(get()) }
        // TokenManagerProvider takes two dependencies resolved by type, so both must already be
        // registered in the graph.
        single<BCTokenManager> { TokenManagerProvider(get(), get()) }
        single<BCBluetoothManager> { BluetoothManagerProvider(get()) }
        // Implementations are registered under their own type and bound to their interface
        singleOf(::ProviderRepositoryImpl) bind ProviderRepository::class
        // singleOf resolves each constructor argument by type, so repositories that depend on one
        // another are built in order of first use, not listing order.
        singleOf(::SettingsRepositoryImpl) bind SettingsRepository::class
        singleOf(::UserRepositoryImpl) bind UserRepository::class
        singleOf(::NotificationRepositoryImpl) bind NotificationRepository::class
        singleOf(::PinRepositoryImpl) bind PinRepository::class
        singleOf(::CardRepositoryImpl) bind CardRepository::class
        singleOf(::BlueBuyRepositoryImpl) bind BlueBuyRepository::class
    }
}
