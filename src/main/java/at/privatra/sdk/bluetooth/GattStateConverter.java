/*
 * Shifts the codes down by one: 1 becomes 0 and 6 becomes 5, while 0 or 7 throws
 * IllegalArgumentException.
 */
package at.privatra.sdk.bluetooth;

/**
 * Turns the helper's state codes 1 to 6 (see {@link GattStateNames}) into the ordinals 0 to 5 that
 * its switch statements use.
 */
final class GattStateConverter {
    static int convert(int state) {
        if (state < 1 || state > 6) {
            throw new IllegalArgumentException("Unknown GATT state " + state);
        }
        return state - 1;
    }
}
