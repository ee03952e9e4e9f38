/*
 * PIN-screen events. The biometrics, forgotten-PIN and PIN-info requests are INTERNAL; PIN
 * created, changed, verified, verified with biometrics and BCUIPinViewEventOnNeedsAuthentication
 * are ALL.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * BCUiPinFragment reacts to this event by starting the biometric unlock.
 */
object BCUiPinViewEventOnBiometrics : BCUiPinViewEvent(BCUiEventType.INTERNAL)

object BCUiPinViewEventOnPinForgot : BCUiPinViewEvent(BCUiEventType.INTERNAL)

object BCUiPinViewEventOnShowPinInfo : BCUiPinViewEvent(BCUiEventType.INTERNAL)

object BCUiPinViewEventOnPinCreated : BCUiPinViewEvent(BCUiEventType.ALL)

object BCUiPinViewEventOnPinChanged : BCUiPinViewEvent(BCUiEventType.ALL)

object BCUiPinViewEventOnPinVerified : BCUiPinViewEvent(BCUiEventType.ALL)

object BCUiPinViewEventOnPinVerifiedWithBiometrics : BCUiPinViewEvent(BCUiEventType.ALL)

object BCUIPinViewEventOnNeedsAuthentication : BCUiPinViewEvent(BCUiEventType.ALL)
