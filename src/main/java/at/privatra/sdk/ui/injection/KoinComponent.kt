/*
 * Classes that implement this, such as the SDK's fragments, resolve their injected view models and
 * services from KoinContext.koin.
 */
package at.privatra.sdk.ui.injection

import org.koin.core.Koin

/**
 * Resolves from the SDK's own Koin (KoinContext.koin), never from the global Koin context, so the
 * SDK does not clash with a host app that uses Koin itself.
 */
interface KoinComponent : org.koin.core.component.KoinComponent {
    override fun getKoin(): Koin = KoinContext.koin
}
