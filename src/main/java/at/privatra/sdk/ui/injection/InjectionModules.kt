/*
 * Builds the Koin dependency graph for the UI layer as four modules. Each repository and provider
 * is registered as a single lazily created instance under its interface, and its constructor
 * arguments are resolved by type from the graph. Service and view-model definitions come from
 * ServiceModule and ViewModelModuleDefinition, which are handed the module being built.
 */
package at.privatra.sdk.ui.injection

import android.content.Context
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
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiCardProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProvider
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProviderImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

internal object InjectionModules {

    /**
     * Built once, when the object is first accessed; each helper call creates a new Module, so
     * this list holds the only instances.
     */
    val modules: List<Module> = listOf(
        serviceModule(),
        repositoryModule(),
        providerModule(),
        viewModelModule(),
    )

    private fun providerModule() = module {
        // singleOf with bind makes one shared instance reachable both by the implementation type
        // and by the interface.
        singleOf(::BCUiSettingsProviderImpl) bind BCUiSettingsProvider::class
        singleOf(::BCUiLoadingViewProviderImpl) bind BCUiLoadingViewProvider::class
        singleOf(::BCUiCardProviderImpl) bind BCUiCardProvider::class
    }

    private fun repositoryModule() = module {
        // Registered under the SharedPreferences type, so any constructor asking for
        // SharedPreferences receives this private file. androidContext() throws if Koin was
        // started without an Android context.
        single {
            androidContext()
                .getSharedPreferences("at.privatra.sdk.ui.BCUiSharedPreferences", Context.MODE_PRIVATE)
        }
        // Puts existing SDK singletons into the graph so constructors can receive them by type;
        // the lambda runs on first request, not when the module loads.
        single { BCTokenManager.Instance.get() }
        single { BCBluetoothManager.Instance.get() }
        singleOf(::ProviderRepositoryImpl) bind ProviderRepository::class
        singleOf(::SettingsRepositoryImpl) bind SettingsRepository::class
        singleOf(::UserRepositoryImpl) bind UserRepository::class
        singleOf(::NotificationRepositoryImpl) bind NotificationRepository::class
        singleOf(::PinRepositoryImpl) bind PinRepository::class
        singleOf(::CardRepositoryImpl) bind CardRepository::class
        singleOf(::BlueBuyRepositoryImpl) bind BlueBuyRepository::class
    }

    /**
     * The module's DSL receiver is passed in, and ServiceModule adds its definitions to it.
     */
    private fun serviceModule() = module { ServiceModule(this) }

    private fun viewModelModule() = module { ViewModelModuleDefinition(this) }
}
