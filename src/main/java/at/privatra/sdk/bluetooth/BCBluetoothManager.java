package at.privatra.sdk.bluetooth;

import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * BCBluetoothManager is the main api of the Privatra Bluetooth SDK. 
 * 
 * It offers functionality to detect nearby vending machines.
 */
public interface BCBluetoothManager {
    
    /**
     * Sets the callback providing state changes and events for the bluetooth manager.
     * 
     * @param callback the callback to retrieve the results
     * 
     */
    public void setCallback(BCBluetoothManagerCallback callback);
    
    /**
     * Checks if the Bluetooth Hardware is supported by the device.
     * 
     * @return true if Hardware is supported
     */
    public boolean hardwareSupportsBluetooth();
        
    /**
     * Starts the discovery of vending machines.
     * 
     * After all vending machines were scanned the callback is called with a vending machine list.
     */
    public void startScanForVendingMachines();
    
    /**
     * Stops the scan for vending machines.
     */
    public void stopScanForVendingMachines();
    
    /**
     * Supported environments.
     * The environment defines the base URL.
     */
    public static enum Environment {
        /**
         * The production environment. 
         */
        PRODUCTION,
            
        /**
         * The sandbox environment.
         */
        SANDBOX,
            
        /**
         * The staging environment. 
         */
        STAGING;
        
        /**
         * Get the root url depending on the enviroment.
         * 
         * @param context the context used to get the root url from string resources.
         * @return the root url to be used for the environment.
         */
        protected String getRestRootUrl(Context context) {
            String restRootUrl = null;
            switch (this) {
                case SANDBOX:
                    restRootUrl = context.getString(R.string.privatra_sdk_bluetooth_rest_root_url_sandbox);
                    break;
                case STAGING:
                    restRootUrl = context.getString(R.string.privatra_sdk_bluetooth_rest_root_url_staging);
                    break;
                // Only PRODUCTION is expected here, but any constant added to the enum without its
                // own case also gets the production URL.
                default:
                    restRootUrl = context.getString(R.string.privatra_sdk_bluetooth_rest_root_url_production);
            }
            return restRootUrl;
        }
        
        /**
         * Get the log level depending on the environment.
         * 
         * @return the log level to be used for the environment.
         */
        protected int getLogLevel() {
            int logLevel;
            switch (this) {
                case SANDBOX:
                case STAGING:
                    logLevel = Log.DEBUG;
                    break;
                // PRODUCTION, and any constant added later without a case, gets 9; SANDBOX and
                // STAGING share Log.DEBUG.
                default:
                    logLevel = 9;
            }
            
            return logLevel;
        }
    }
    
    /**
     * BCBluetoothManagerCallback provides callback functionality.
     */
    static public interface BCBluetoothManagerCallback {
        
        /**
         * Delivers back the result when all vending machines were scanned in the proximity.
         * 
         * @param vendingMachineList List of found BCVendingMachine's 
         * @param error Error occured during final result
         */
        public void didFinishScanForVendingMachines(List<BCVendingMachine> vendingMachineList, Exception error);
        
        /**
         * Delivers back the single result as soon as one vending machine is found in scan.
         * 
         * @param vendingMachine found BCVendingMachine in scan
         */
        public void didFindVendingMachine(BCVendingMachine vendingMachine);
        
        /**
         * Called when permissions required for bluetooth are missing.
         * 
         * @param missingPermissions the missing permissions
         */
        public void onBluetoothPermissionMissing(String[] missingPermissions);
        
    }
    
    /**
     * Provides access to the shared instance of the Privatra Bluetooth Manager.
     */
    static public class Instance {
        
        /**
         * Created lazily by getInstance() and never replaced, so every init and get call works on
         * this one object.
         */
        private static BCBluetoothManagerImpl sharedImpl;
        
        /**
         * Returns a reference to the Bluetooth Manager instance.
         * An instance must already be initalized by calling {@link #init(Context, Environment)} before.
         * 
         * @return Bluetooth Manager reference
         */
        public static BCBluetoothManager get() {
            BCBluetoothManagerImpl manager = getInstance();
            // getInstance() also returns an instance that has never been initialized, so the flag
            // has to be checked here rather than relying on the null check.
            if (manager.isInitialized()) {
                return manager;
            } else {
                // Unchecked, so callers that skip init fail at the first get() call rather than at
                // compile time.
                throw new RuntimeException("BCBluetoothManager is not initialized! Call build(Context, Environment) first.");
            }
        }

        
        protected static BCBluetoothManagerImpl getInstance() {
            // The first call creates the instance without initializing it; initialization happens
            // only in init.
            if(sharedImpl == null) {
                sharedImpl = new BCBluetoothManagerImpl();
            }
            
            return sharedImpl;
        }
        
        /**
         * Initilizes an instance of the BCBluetoothManager for normal operations.
         * 
         * @param context The context of the calling application
         * @param environment The environment to be used
         */
        public static BCBluetoothManager init(Context context, Environment environment) {
            BCBluetoothManagerImpl privatraBluetoothManager = getInstance();
            // Passes null for the override. A repeated init call re-initializes the same shared
            // object instead of creating a second one.
            privatraBluetoothManager.initialize(context, environment, null);
            return privatraBluetoothManager;
        }
        
        /**
         * Initializes an instance of the BCBluetoothManager with a custom URL.
         *
         * @param context The context of the calling application
         * @param environment The environment to be used
         * @param baseUrlOverride Custom url instead of the normal environment
         */
        public static BCBluetoothManager init(Context context, Environment environment, String baseUrlOverride) {
            BCBluetoothManagerImpl privatraBluetoothManager = getInstance();
            // Same object as the two-argument form, so whichever init runs last decides the
            // settings that get() later returns.
            privatraBluetoothManager.initialize(context, environment, baseUrlOverride);
            return privatraBluetoothManager;
        }
    }
    
}
