/*
 * Pairs each unlock type with the wire name the server receives, fixed at construction.
 */
package at.privatra.sdk.token;

/**
 * How the SDK was last unlocked; the name is sent to the server as pin_entry_mode.
 */
public enum BCUnlockType {
    /**
     * The one constant without a wire name, so getUnlockTypeName returns null for it.
     */
    BCUnlockTypeUnknown(null),
    BCUnlockTypePin4("pin4"),
    BCUnlockTypePin6("pin6"),
    BCUnlockTypePin8("pin8"),
    BCUnlockTypeTouchId("biometric");

    private final String unlockTypeName;

    BCUnlockType(String unlockTypeName) {
        this.unlockTypeName = unlockTypeName;
    }

    /**
     * @return the name sent to the server, null for an unknown unlock type
     */
    public String getUnlockTypeName() {
        return unlockTypeName;
    }
}
