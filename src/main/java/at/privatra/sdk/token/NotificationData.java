/*
 * Holds the title, body, type and callback path of one notification. The values are set once in
 * the constructor and only read afterwards.
 */
package at.privatra.sdk.token;

final class NotificationData {
    private String title;
    private String body;
    private String callbackPath;
    private BCNotificationType type;

    /**
     * The parameter order differs from the field order: type comes before callbackPath.
     */
    protected NotificationData(String title, String body, BCNotificationType type, String callbackPath) {
        this.title = title;
        this.body = body;
        this.type = type;
        this.callbackPath = callbackPath;
    }

    protected final String getCallbackPath() {
        return callbackPath;
    }

    protected final String getBody() {
        return body;
    }

    protected final BCNotificationType getType() {
        return type;
    }

    protected final String getTitle() {
        return title;
    }
}
