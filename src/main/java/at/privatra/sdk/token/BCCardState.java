/*
 * Card lifecycle states; BCCard.isActive counts ACTIVE and PREVIEW as active.
 */
package at.privatra.sdk.token;

/**
 * State of a card, as the server sends it.
 */
public enum BCCardState {
    ACTIVE,
    PREVIEW,
    SUSPENDED,
    ONBOARDING,
    DELETED;
}
