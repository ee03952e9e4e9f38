/*
 * Registers the UI view services into a Koin module. The object is itself a function of a module,
 * and invoking it delegates to registerServices, which adds five factory definitions and eight
 * singletons. Factory entries pass the resolving scope and lookup parameters to a matching factory
 * object. The singleOf entries build each implementation through its constructor, resolving every
 * argument from the container. Definitions are resolved only on lookup, so registration order here
 * does not restrict which services may depend on one another.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.locale.LocaleProvider
import at.privatra.sdk.ui.presentation.viewservices.location.LocationService
import at.privatra.sdk.ui.presentation.viewservices.location.LocationServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.pin.PinServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.review.ReviewService
import at.privatra.sdk.ui.presentation.viewservices.review.ReviewServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind

internal object ServiceModule : (Module) -> Unit {

    private fun registerServices(module: Module) {
        // Factories: a new instance on every lookup
        module.factory<NavigationService> { NavigationServiceFactory(this, it) }
        module.factory<MessageService> { MessageServiceFactory(this, it) }
        module.factory<PermissionService> { PermissionServiceFactory(this, it) }
        module.factory<StatusBarColorManager> { StatusBarColorManagerFactory(this, it) }
        module.factory<LocaleProvider> { LocaleProviderFactory(this, it) }
        // Singletons: one shared instance
        module.singleOf(::ProgressServiceImpl) bind ProgressService::class
        module.singleOf(::ReviewServiceImpl) bind ReviewService::class
        module.singleOf(::NotificationServiceImpl) bind NotificationService::class
        // Because the instance is cached, only the first lookup's parameters reach the factory;
        // later requests receive the same object and their parameters are ignored.
        module.single<LifecycleObserver> { LifecycleObserverFactory(this, it) }
        module.singleOf(::LocationServiceImpl) bind LocationService::class
        module.singleOf(::DeviceServiceImpl) bind DeviceService::class
        module.singleOf(::OnboardingServiceImpl) bind OnboardingService::class
        module.singleOf(::PinServiceImpl) bind PinService::class
    }

    override fun invoke(module: Module) {
        registerServices(module)
    }
}
