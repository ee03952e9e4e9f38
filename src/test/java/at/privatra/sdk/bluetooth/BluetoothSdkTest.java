/*
 * Runs the Bluetooth vending SDK end to end under Robolectric against an in-test backend
 * (VendingBackend) and a scripted machine device, covering buying and each way a purchase can
 * fail. setUp resets the singleton, grants the scan and connect permissions and enables the
 * adapter. It then registers one machine with two products and initializes the manager with the
 * backend's URL. App records every callback in fields that tests poll through await, which pumps
 * the main looper while SDK work runs on other threads. scan() and connected() give tests a found
 * or connected machine, and lastFrame() reads the first byte of the newest frame the device
 * received.
 */
package at.privatra.sdk.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import at.privatra.sdk.bluetooth.BCBluetoothManager.Environment;
import at.privatra.sdk.bluetooth.stub.VendingBackend;
import at.privatra.sdk.bluetooth.stub.VendingFrames;
import at.privatra.sdk.bluetooth.stub.VendingMachineDevice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSdkTest {
    /**
     * The name the scans wait for, and the key under which setUp registers the machine and its
     * products.
     */
    private static final String NAME = "BlueBuy-0042";
    /**
     * The serial the machine reports; the merchant in each payment request ends with it, as the
     * purchase tests check.
     */
    private static final String SERIAL = "VM-0042-LOBBY-EAST-WING";

    /** What the app hears, in order. */
    static final class App implements BCBluetoothManager.BCBluetoothManagerCallback, BCVendingMachineCallback {
        /**
         * Volatile so that values written by whichever thread delivers a callback are seen by the
         * test thread polling in await.
         */
        volatile BCVendingMachine found;
        volatile List<BCVendingMachine> finished;
        volatile Exception scanError, connectError, dropError;
        volatile boolean connected, dropped;
        volatile String payment;
        String[] missing;

        @Override public void didFinishScanForVendingMachines(List<BCVendingMachine> list, Exception error) {
            // Copied, so the assertion sees the list as it was reported; a non-null value marks
            // the end of the scan.
            finished = new ArrayList<>(list);
            scanError = error;
        }

        @Override public void didFindVendingMachine(BCVendingMachine vm) {
            found = vm;
        }

        @Override public void onBluetoothPermissionMissing(String[] permissions) {
            missing = permissions;
        }

        @Override public void didConnectToVendingMachine(BCVendingMachine vm, Exception error) {
            // The error is written before the flag, so a poller that sees connected also sees the
            // matching error. The flag is set on failure too, and tests tell the outcomes apart by
            // connectError.
            connectError = error;
            connected = true;
        }

        @Override public void didRequestPayment(BCVendingMachine vm, int amount, String currency, String merchant) {
            // Flattened to one string: 220, "EUR" and "Vending " + SERIAL give "220 EUR Vending "
            // + SERIAL.
            payment = amount + " " + currency + " " + merchant;
        }

        @Override public void didDropProduct(Exception error) {
            dropError = error;
            dropped = true;
        }
    }

    private final App app = new App();
    private Application context;
    private VendingBackend backend;
    private VendingMachineDevice machine;
    private BCBluetoothManager manager;

    @Before
    public void setUp() throws Exception {
        dropSharedManager();
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        backend = new VendingBackend();
        backend.addMachine(NAME, SERIAL);
        // Product 7 costs 150 and product 9 costs 220. The expected payment strings carry these
        // prices, and connectStartsASession expects id 9 in second place.
        backend.addProduct(NAME, 7, "Water", 150);
        backend.addProduct(NAME, 9, "Chocolate", 220);
        machine = new VendingMachineDevice("00:11:22:33:44:55", NAME, SERIAL);
        // Points the manager at the local backend; Instance.get() must then return this same
        // object, as the first test checks.
        manager = BCBluetoothManager.Instance.init(context, Environment.STAGING, backend.baseUrl());
        manager.setCallback(app);
    }

    @After
    public void tearDown() {
        backend.close();
    }

    /** The shared manager outlives a test in Robolectric's sandbox: each test starts without one. */
    private static void dropSharedManager() throws ReflectiveOperationException {
        // sharedImpl is a static field, so set(null, null) clears it without an instance. If the
        // field is renamed, getDeclaredField throws and every setUp fails.
        Field shared = BCBluetoothManager.Instance.class.getDeclaredField("sharedImpl");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    /** Runs the main looper, moving its clock only over short waits (the 75 ms between written chunks). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Example: with a chunk due 75 ms ahead, idleFor(75 ms) runs it at once. A timeout due far
        // ahead is never reached, so the timeout tests move the clock with idleFor themselves.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline is in real time, not looper time, because the wait also covers work on
        // other threads.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            looper.idle();
            long next = looper.getNextScheduledTaskTime().toMillis();
            // Only a task due within 100 ms of the looper clock is fast-forwarded; Math.max turns
            // an already overdue task into idleFor(0).
            if (next > 0 && next - SystemClock.uptimeMillis() <= 100) {
                looper.idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
            } else {
                // Otherwise sleeps 5 ms of real time so that threads outside the looper can make
                // progress.
                Thread.sleep(5);
            }
        }
    }

    private BCVendingMachine scan() throws InterruptedException {
        machine.advertise(-60);
        manager.startScanForVendingMachines();
        await(() -> app.found != null && NAME.equals(app.found.getName()));
        return app.found;
    }

    private BCVendingMachine connected() throws InterruptedException {
        BCVendingMachine vm = scan();
        vm.connect(app);
        await(() -> app.connected);
        assertNull(app.connectError);
        return vm;
    }

    private byte lastFrame() {
        // The first byte of the newest frame the device received, compared against the
        // VendingFrames constants.
        return machine.received.get(machine.received.size() - 1)[0];
    }

    @Test
    public void setUpGivesTheSharedManagerAndChecksHardware() throws Exception {
        assertSame(manager, BCBluetoothManager.Instance.get());
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(manager.hardwareSupportsBluetooth());
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertTrue(!manager.hardwareSupportsBluetooth());
        dropSharedManager();
        try {
            BCBluetoothManager.Instance.get();
            // AssertionError is not a RuntimeException, so it escapes the catch and fails the test
            // if get() returns.
            throw new AssertionError("get() before init must fail");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("not initialized"));
        }
    }

    @Test
    public void scanReportsTheMachineAndEndsWithTheList() throws Exception {
        new VendingMachineDevice("00:11:22:33:44:66", "BB1234", "-").advertise(-70);
        new VendingMachineDevice("00:11:22:33:44:77", "BF-unknown", "-").advertise(-70);
        new VendingMachineDevice("00:11:22:33:44:88", "Headphones", "-").advertise(-50);
        scan();
        // Moves the looper clock 10 s in one step so that a scan end scheduled within that time
        // runs; await only skips gaps of up to 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> app.finished != null);
        assertNull(app.scanError);
        HashSet<String> names = new HashSet<>();
        for (BCVendingMachine vm : app.finished) {
            names.add(vm.getName());
        }
        // the BB machine is built without the backend, the unknown one is dropped, other names are ignored
        assertEquals(new HashSet<>(Arrays.asList(NAME, "BB1234")), names);
    }

    @Test
    public void connectStartsASession() throws Exception {
        BCVendingMachine vm = connected();
        // A connected session waits for a product choice, with id 9 second, as setUp added it.
        assertEquals(BCVendingMachineState.APP_PRODUCT_SELECTION, vm.getState());
        assertEquals(2, vm.getProducts().size());
        assertEquals(9, vm.getProducts().get(1).getId());
        assertEquals(VendingFrames.CONNECT, machine.received.get(0)[0]);
    }

    @Test
    public void buyingAProductDropsIt() throws Exception {
        BCVendingMachine vm = connected();
        vm.selectProduct(9);
        await(() -> app.payment != null);
        assertEquals("220 EUR Vending " + SERIAL, app.payment);
        vm.confirmPayment("900100200300");
        // Waits for the END frame as well as the drop callback, so the frame check does not depend
        // on which arrives first.
        await(() -> app.dropped && lastFrame() == VendingFrames.END);
        assertNull(app.dropError);
        assertEquals(Arrays.asList(9), machine.dropped);
        assertEquals("delivered", backend.purchases.get(0).status);
        assertEquals(BCVendingMachineState.VENDING_COMPLETE, vm.getState());
    }

    @Test
    public void aSessionEndedWithoutAnEndFrameStaysComplete() throws Exception {
        backend.endsWithoutPayload = true;
        BCVendingMachine vm = connected();
        vm.selectProduct(9);
        await(() -> app.payment != null);
        vm.confirmPayment("900100200300");
        // the end-session task has run out once no background task is active
        await(() -> app.dropped && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // Runs anything the finished task left on the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.dropError);
        assertEquals("delivered", backend.purchases.get(0).status);
        assertEquals(BCVendingMachineState.VENDING_COMPLETE, vm.getState());
        // VEND was the last frame and the link is still open, so nothing followed the vend.
        assertTrue(lastFrame() == VendingFrames.VEND && machine.isConnected());
    }

    @Test
    public void aProductChosenOnTheMachineIsPaidAndDropped() throws Exception {
        BCVendingMachine vm = connected();
        // The product is picked on the device itself; the SDK still raises the payment request,
        // with product 7's price.
        machine.choose(7);
        await(() -> app.payment != null);
        assertEquals("150 EUR Vending " + SERIAL, app.payment);
        vm.confirmPayment("900100200300");
        await(() -> app.dropped);
        assertNull(app.dropError);
        assertEquals(Arrays.asList(7), machine.dropped);
    }

    @Test
    public void disconnectSendsTheAbortFrameAndClosesTheLink() throws Exception {
        BCVendingMachine vm = connected();
        vm.disconnect();
        await(() -> !machine.isConnected());
        assertEquals(VendingFrames.DISCONNECT, lastFrame());
        assertEquals(BCVendingMachineState.NOT_CONNECTED, vm.getState());
        assertNull(app.connectError); // the user's own disconnect is no lost link
    }

    @Test
    public void aDeviceWithoutTheServiceLeavesLaterLinksToClose() throws Exception {
        backend.addMachine("BlueBuy-0043", "VM-0043");
        VendingMachineDevice other = new VendingMachineDevice("00:11:22:33:44:AA", "BlueBuy-0043", "VM-0043");
        other.incompatible = true;
        other.advertise(-50);
        manager.startScanForVendingMachines();
        await(() -> app.found != null && app.found.getName().equals("BlueBuy-0043"));
        app.found.connect(app);
        await(() -> app.connected);
        assertTrue(app.connectError instanceof BCBluetoothException);
        // Reset so that connected() below waits for a fresh callback instead of returning on the
        // old flag. app.found can stay, because scan() waits for NAME.
        app.connected = false;
        app.connectError = null;
        // the next scan closes the failed link, whose abort frame has nowhere to go
        BCVendingMachine vm = connected();
        vm.disconnect();
        await(() -> !machine.isConnected());
        assertEquals(VendingFrames.DISCONNECT, lastFrame());
    }

    @Test
    public void aPaymentTheBackendRefusesEndsInItsError() throws Exception {
        BCVendingMachine vm = connected();
        vm.selectProduct(7);
        await(() -> app.payment != null);
        vm.confirmPayment("not a barcode");
        // Also waits for the link to close, which the state check below needs.
        await(() -> app.dropped && !machine.isConnected());
        assertEquals(402, ((BCRestBlueBuyStatusRestException) app.dropError).getErrorCode());
        assertTrue(backend.purchases.isEmpty() && machine.dropped.isEmpty());
        assertEquals(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR, vm.getState());
    }

    @Test
    public void aPaymentConfirmedAfterTheSelectionTimedOutChargesNothing() throws Exception {
        BCVendingMachine vm = connected();
        vm.selectProduct(7);
        await(() -> app.payment != null);
        // Moves the looper clock by the SDK's timeout, a gap await never skips. The pending
        // selection then times out and reports through didDropProduct.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BCBluetoothManagerImpl.TIMEOUT_MILLIS));
        await(() -> app.dropped);
        app.dropped = false;
        vm.confirmPayment("900100200300");
        // Checked without await, so the late confirmation must be refused within the call itself.
        assertTrue(app.dropped && app.dropError instanceof BCBluetoothException);
        assertTrue(backend.purchases.isEmpty());
    }

    @Test
    public void aFailedVendEndsInTheVendError() throws Exception {
        // Set before connecting; the vend then fails after payment, and the backend shows the
        // purchase as refunded.
        machine.jammed = true;
        BCVendingMachine vm = connected();
        vm.selectProduct(7);
        await(() -> app.payment != null);
        vm.confirmPayment("900100200300");
        await(() -> app.dropped);
        assertEquals(context.getString(R.string.privatra_sdk_bluetooth_error_vend_failure), app.dropError.getMessage());
        assertEquals("refunded", backend.purchases.get(0).status);
    }

    @Test
    public void aLinkLostAfterThePaymentEndsInTheDropError() throws Exception {
        machine.hangsUpOnVend = true;
        BCVendingMachine vm = connected();
        vm.selectProduct(7);
        await(() -> app.payment != null);
        vm.confirmPayment("900100200300");
        // Waits for VEND before moving the clock, so the timeout that expires is the one after the
        // vend was sent.
        await(() -> lastFrame() == VendingFrames.VEND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BCBluetoothManagerImpl.TIMEOUT_MILLIS));
        await(() -> app.dropped);
        assertEquals(context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure), app.dropError.getMessage());
    }

    @Test
    public void aLinkLostBeforeThePaymentIsReportedAndChargesNothing() throws Exception {
        BCVendingMachine vm = connected();
        // Reset because the lost link is reported again through didConnectToVendingMachine.
        app.connected = false;
        vm.selectProduct(9);
        machine.hangUp();
        // Both callbacks arrive: the lost link through didConnectToVendingMachine, and the open
        // selection through didDropProduct.
        await(() -> app.connected && app.dropped);
        assertEquals(context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed), app.connectError.getMessage());
        assertTrue(app.payment == null && app.dropError instanceof BCBluetoothException);
        app.dropped = false;
        // Selecting and confirming again on the lost link ends in another drop, with no payment
        // request and no purchase.
        vm.selectProduct(9);
        vm.confirmPayment("900100200300");
        await(() -> app.dropped);
        assertTrue(app.payment == null && backend.purchases.isEmpty());
    }

    @Test
    public void aLinkLostAfterTheSelectionEndsInTheDropError() throws Exception {
        BCVendingMachine vm = connected();
        vm.selectProduct(9);
        await(() -> app.payment != null);
        // Hanging up after the payment request ends the open purchase with the connection-failed
        // message.
        machine.hangUp();
        await(() -> app.dropped);
        assertEquals(context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed), app.dropError.getMessage());
        vm.confirmPayment("900100200300");
        assertTrue(backend.purchases.isEmpty());
    }

    @Test
    public void aMachineThatNeverAnswersTimesOut() throws Exception {
        machine.silent = true;
        BCVendingMachine vm = scan();
        vm.connect(app);
        // Waits for the first frame to reach the device, so the connect attempt is known to be
        // pending before the clock moves.
        await(() -> !machine.received.isEmpty());
        assertTrue(!app.connected);
        // await does not skip a gap this long, so the clock is moved past the timeout here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BCBluetoothManagerImpl.TIMEOUT_MILLIS));
        await(() -> app.connected);
        assertEquals(context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed), app.connectError.getMessage());
        assertEquals(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR, vm.getState());
    }

    @Test
    public void scanNeedsPermissionsAndBluetoothOn() throws Exception {
        // Only BLUETOOTH_SCAN is denied, so the report lists just that permission; it is read
        // without await.
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        manager.startScanForVendingMachines();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN}, app.missing);
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // With the permissions back, a disabled adapter ends the scan at once with an error and an
        // empty list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.startScanForVendingMachines();
        assertTrue(app.scanError instanceof BCBluetoothException);
        assertTrue(app.finished.isEmpty());
    }

    @Test
    public void aMachineBuiltWithoutTheBackendIsNotConnected() throws Exception {
        VendingMachineDevice local = new VendingMachineDevice("00:11:22:33:44:99", "BB1234", "-");
        local.advertise(-40);
        manager.startScanForVendingMachines();
        await(() -> app.found != null && app.found.getName().equals("BB1234"));
        app.found.connect(app);
        // Asserted without await: the refusal is reported within connect, and the device never
        // sees a link.
        assertTrue(app.connected && app.connectError instanceof BCBluetoothException);
        assertTrue(!local.isConnected());
        // a product chosen with no machine connected is refused, not a crash of the main thread
        app.found.selectProduct(1);
        await(() -> app.dropped);
        assertTrue(app.dropError instanceof BCBluetoothException);
    }
}
