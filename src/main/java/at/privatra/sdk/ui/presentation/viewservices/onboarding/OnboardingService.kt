package at.privatra.sdk.ui.presentation.viewservices.onboarding

/**
 * Starts the onboarding (adding a card) when a screen asks for it.
 */
interface OnboardingService
