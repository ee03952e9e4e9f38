package at.privatra.sdk.ui.injection

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

/**
 * Object which holds the Koin context. This object is used to initialize the Koin context.
 * It also provides the Koin context to other classes via [koin].
 */
object KoinContext {
    /**
     * Must be set through init before koin is first read, otherwise configure throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var application: Application

    /**
     * Lazily initialized Koin instance.
     */
    val koin: Koin by lazy {
        // Built once on first access. koinApplication creates an isolated instance and does not
        // start the global Koin context.
        koinApplication(KoinAppConfigurer).koin
    }

    /**
     * Stores a reference to the application so we can inject it later.
     */
    fun init(application: Application) {
        // Has no effect on a Koin instance already built.
        this.application = application
    }

    /**
     * Configures the Koin application.
     */
    private object KoinAppConfigurer : (KoinApplication) -> Unit {
        override fun invoke(koinApplication: KoinApplication) {
            configure(koinApplication)
        }

        /**
         * Configures app modules and dependencies.
         */
        private fun configure(koinApplication: KoinApplication) {
            koinApplication.androidContext(application)
            koinApplication.modules(InjectionModules.modules)
        }
    }
}
