/*
 * Immutable holder of one barcode's code, message, validity text and numeric format. All four are
 * set once in the constructor and read through getters; validity is kept as text and is not
 * parsed.
 */
package at.privatra.sdk.token;

/**
 * A barcode to show at the till.
 */
public class BCBarcode {

    private final String onlineLongCode;
    private final String message;
    private final String validity;
    private final int barcodeFormat;

    public BCBarcode(String onlineLongCode, String message, String validity, int barcodeFormat) {
        this.onlineLongCode = onlineLongCode;
        this.message = message;
        this.validity = validity;
        this.barcodeFormat = barcodeFormat;
    }

    public String getOnlineLongCode() {
        return onlineLongCode;
    }

    public String getMessage() {
        return message;
    }

    public String getValidity() {
        return validity;
    }

    public int getBarcodeFormat() {
        return barcodeFormat;
    }
}
