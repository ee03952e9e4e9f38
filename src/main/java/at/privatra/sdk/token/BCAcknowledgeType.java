/*
 * Two answers to a notification; getValue gives the lowercase wire text of each constant.
 */
package at.privatra.sdk.token;

/**
 * Answer to a notification, sent to the server as "ack".
 */
public enum BCAcknowledgeType {
    ACCEPTED("accepted"),
    DECLINED("declined");

    private final String value;

    BCAcknowledgeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
