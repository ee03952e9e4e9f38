/*
 * Stand-in for the frame convention that the vending machines and their backend share (the SDK relays
 * these frames without reading them): 0x02, a message id, its data, 0x03, where 0x10 precedes every
 * 0x02, 0x03 or 0x10 inside the frame. Used by VendingBackend and VendingMachineDevice.
 */
package at.privatra.sdk.bluetooth.stub;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class VendingFrames {
    /** To the machine: connect (data: machine serial), vend (product id, 4-byte vend tag), end (status). */
    public static final byte CONNECT = 0x01, VEND = 0x04, END = 0x05, DISCONNECT = 0x0F;
    /** From the machine: welcome (serial), product chosen on the machine (product id), vend result (product id, tag, status). */
    public static final byte WELCOME = (byte) 0x81, SELECTED = (byte) 0x83, RESULT = (byte) 0x84;

    private VendingFrames() {
    }

    public static byte[] build(byte id, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        for (int i = -1; i < data.length; i++) {
            byte b = i < 0 ? id : data[i];
            if (b == 0x02 || b == 0x03 || b == 0x10) {
                out.write(0x10);
            }
            out.write(b);
        }
        out.write(0x03);
        return out.toByteArray();
    }

    /** The message id and data of one whole frame, or null when the bytes are not one whole frame. */
    public static byte[] body(byte[] frame) {
        if (frame == null || frame.length < 3 || frame[0] != 0x02) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < frame.length; i++) {
            if (frame[i] == 0x10 && i + 1 < frame.length) {
                out.write(frame[++i]);
            } else if (frame[i] == 0x03) {
                return i == frame.length - 1 && out.size() > 0 ? out.toByteArray() : null;
            } else {
                out.write(frame[i]);
            }
        }
        return null;
    }

    static byte[] data(byte[] body) {
        return Arrays.copyOfRange(body, 1, body.length);
    }
}
