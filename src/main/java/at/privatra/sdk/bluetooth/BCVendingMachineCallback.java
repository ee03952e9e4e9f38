package at.privatra.sdk.bluetooth;

/**
 * Receives the results of {@link BCVendingMachine#connect}, {@link BCVendingMachine#selectProduct} and
 * {@link BCVendingMachine#confirmPayment}.
 */
public interface BCVendingMachineCallback {

    /**
     * @param vendingMachine the machine
     * @param error null when the machine is connected and its session started
     */
    void didConnectToVendingMachine(BCVendingMachine vendingMachine, Exception error);

    /**
     * A product was chosen (in the app or on the machine); the app answers with
     * {@link BCVendingMachine#confirmPayment(String)}.
     */
    void didRequestPayment(BCVendingMachine vendingMachine, int amount, String currency, String merchant);

    /**
     * @param error null when the machine dropped the product
     */
    void didDropProduct(Exception error);
}
