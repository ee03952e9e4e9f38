/*
 * Three overlay kinds, from informational to error, carried by BCOverlay.
 */
package at.privatra.sdk.token;

/**
 * Kind of overlay shown on a card.
 */
public enum BCOverlayType {
    INFO,
    WARNING,
    ERROR;
}
