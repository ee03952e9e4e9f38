/*
 * Three notification kinds, passed with each onReceiveNotification call of the payment callback.
 */
package at.privatra.sdk.token;

/**
 * Type of a notification pushed by the server.
 */
public enum BCNotificationType {
    INFO,
    CARD,
    ACTION;
}
