/*
 * Builds and prints the byte frames sent to a machine. Each frame is 0x02, the message id, the
 * data and 0x03, and each id or data byte that equals 0x02, 0x03 or 0x10 is preceded by 0x10. With
 * the DISCONNECT id and data {0x41, 0x10}, buildMessage returns 02 0F 41 10 10 03.
 */
package at.privatra.sdk.bluetooth;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Builds machine frames: 0x02, the message id, the data, 0x03, where 0x10 precedes every 0x02,
 * 0x03 or 0x10 inside the frame.
 */
final class BCBluetoothPayloadUtil {
    /**
     * The message ids this class can frame; each constant holds its byte.
     */
    enum MessageID {
        DISCONNECT((byte) 0x0F);

        final byte value;

        MessageID(byte value) {
            this.value = value;
        }
    }

    static byte[] buildMessage(MessageID id, byte[] data, boolean flag) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x02);
        escape(frame, id.value);
        // Null data gives a frame of only the id: 02 0F 03.
        if (data != null) {
            for (byte b : data) {
                escape(frame, b);
            }
        }
        // The start and end bytes are written raw; only the id and data bytes in between are
        // escaped.
        frame.write(0x03);
        return frame.toByteArray();
    }

    private static void escape(ByteArrayOutputStream frame, byte b) {
        // 0x10 is escaped too, so that a lone 0x10 always marks an escape.
        if (b == 0x02 || b == 0x03 || b == 0x10) {
            frame.write(0x10);
        }
        frame.write(b);
    }

    /**
     * Renders bytes as upper-case hex pairs separated by spaces: {0x02, (byte) 0xAB} gives "02
     * AB", an empty array "" and null "null".
     */
    static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(text.length() > 0 ? " " : "").append(String.format(Locale.US, "%02X", b));
        }
        return text.toString();
    }
}
