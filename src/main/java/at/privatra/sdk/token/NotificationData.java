package at.privatra.sdk.token;

final class NotificationData {
    private String tokenId;
    private String body;
    private String message;
    private BCNotificationType type;

    protected NotificationData(String tokenId, String body, BCNotificationType type, String message) {
        this.tokenId = tokenId;
        this.body = body;
        this.type = type;
        this.message = message;
    }

    protected final String getMessage() {
        return message;
    }

    protected final String getBody() {
        return body;
    }

    protected final BCNotificationType getType() {
        return type;
    }

    protected final String getTokenId() {
        return tokenId;
    }
}
