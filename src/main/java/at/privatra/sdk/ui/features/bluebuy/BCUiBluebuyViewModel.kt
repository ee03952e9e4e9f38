/*
 * Drives the BlueBuy flow from the repository's streams. initialize starts one scan and can
 * auto-connect to a machine by name. connect stops the scan and marks a connection in progress
 * until the repository's connectedMachine emits. onClose disconnects and raises back navigation
 * through the private ViewRequestImpl. The connecting relay and the initialized and scanning flags
 * are the state shared across calls. Only initialize subscribes the reset of connecting, so it
 * must run before connect or the progress stays on.
 */
package at.privatra.sdk.ui.features.bluebuy

import android.app.Application
import androidx.lifecycle.ViewModel
import at.privatra.sdk.bluetooth.BCVendingMachine
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiBluetoothNotAvailableError
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * The BlueBuy flow: scan for vending machines, connect to the chosen (or preselected) one, choose
 * a product. The machine's payment request, success and errors reach the card screen as
 * BCUiBluebuyViewEvents posted by the BlueBuy repository.
 */
internal class BCUiBluebuyViewModel(
    private val app: Application,
    private val cardRepository: CardRepository,
    private val notificationRepository: NotificationRepository,
    private val bluebuyRepository: BlueBuyRepository,
    private val providerRepository: ProviderRepository,
) : ViewModel() {

    /**
     * Typed as the implementation and kept private, so only this model can raise navigation; the
     * view gets the read-only navigationRequest.
     */
    private val navigationRequestImpl = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestImpl
    val messageRequest: ViewRequest<MessageRequest> = ViewRequestImpl()
    val permissionRequest: ViewRequest<PermissionRequest> = ViewRequestImpl()

    /**
     * Holds the subscriptions made in initialize until onCleared disposes them.
     */
    private val disposables = CompositeDisposable()
    /**
     * Starts false so showProgress can combine at once. connect sets it to true, and every
     * emission of the repository's connectedMachine sets it back to false.
     */
    private val connecting = BehaviorRelay.createDefault(false)
    /**
     * Makes initialize run once per model, so calling it again neither rescans nor adds duplicate
     * subscriptions.
     */
    private var initialized = false
    /**
     * Set only after startScan ran, so onCleared stops a scan only when this model started one.
     */
    private var scanning = false

    val machines: Observable<List<BCVendingMachine>> get() = bluebuyRepository.vendingMachines

    /** The connected machine, or null while none is: then the machines are listed. */
    val connectedMachine: Observable<Connection> get() = bluebuyRepository.connectedMachine.map { Connection(it.value) }

    class Connection(val machine: BCVendingMachine?)

    /**
     * Shows progress while connecting, or while scanning with nothing found yet. For example,
     * scanning=true, found=[] and connecting=false give true, and the first found machine turns it
     * false. combineLatest emits only after all three sources have emitted once.
     */
    val showProgress: Observable<Boolean> = Observable.combineLatest(
        bluebuyRepository.isScanning, bluebuyRepository.vendingMachines, connecting,
    ) { scanning: Boolean, found: List<BCVendingMachine>, isConnecting: Boolean -> isConnecting || (scanning && found.isEmpty()) }
        .distinctUntilChanged()

    /**
     * [machine] is the name of the machine to connect to as soon as the scan finds it; null lists
     * the machines found.
     */
    fun initialize(machine: String?) {
        if (initialized) return
        initialized = true
        // Without Bluetooth the error event is posted and no scan starts. Because initialized is
        // already true, later calls do not retry.
        if (!bluebuyRepository.isBluetoothSupported()) {
            notificationRepository.post(BCUiBluebuyViewEventOnError(BCUiBluetoothNotAvailableError))
            return
        }
        // Any emission from the repository, whether a connection or its absence, ends the
        // connecting state.
        disposables.add(bluebuyRepository.connectedMachine.subscribe { connecting.accept(false) })
        // With a name given, this waits for the first scan list holding a machine with exactly
        // that name and connects to the first match. take(1) stops later list updates from
        // reconnecting, and a machine whose name is null never matches.
        if (machine != null) {
            disposables.add(bluebuyRepository.vendingMachines
                .map { list -> list.filter { it.name == machine } }
                .filter { it.isNotEmpty() }
                .take(1)
                .subscribe { connect(it.first()) })
        }
        // The subscriptions above are in place before the scan starts.
        bluebuyRepository.startScan()
        scanning = true
    }

    fun connect(machine: BCVendingMachine) {
        // The scan stops on every connect, whether the call came from the list or from the
        // auto-connect.
        bluebuyRepository.stopScan()
        // Set before repository.connect, so that if the repository emits the connection
        // synchronously, the reset to false lands after this and not before it.
        connecting.accept(true)
        bluebuyRepository.connect(machine)
    }

    fun selectProduct(productId: Int) = bluebuyRepository.selectProduct(productId)

    fun onClose() {
        // Disconnects first, then raises a new BackNavigationRequest for the view.
        bluebuyRepository.disconnect()
        navigationRequestImpl.raise(BackNavigationRequest())
    }

    override fun onCleared() {
        // Ends the auto-connect and connecting subscriptions. The scan is stopped only if this
        // model started it.
        disposables.dispose()
        if (scanning) bluebuyRepository.stopScan()
        super.onCleared()
    }
}
