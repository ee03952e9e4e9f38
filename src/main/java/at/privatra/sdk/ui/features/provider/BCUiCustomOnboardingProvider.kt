package at.privatra.sdk.ui.features.provider

import java.io.Serializable

/** Supplies a custom onboarding URL parameter and an interceptor for onboarding completion. */
interface BCUiCustomOnboardingProvider : Serializable
{
    /** Custom onboarding URL parameter. */
    val customOnboardingUrlParam: String

    /** Interceptor for onboarding completion. By default completes with true. */
    fun getCustomOnboardingInterceptor(enabled: Boolean, completed: (Boolean) -> Unit) {
        // The default ignores enabled and always reports true. Implementers override it to decide.
        completed(true)
    }
}
