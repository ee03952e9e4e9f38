/*
 * Drives the UI SDK's business layer end to end under Robolectric: the real token manager talks to
 * a local token backend, the androidx startup provider builds the Koin graph, and the tests reach
 * the repositories through that graph or build their own around a proxied token manager. Token
 * results are delivered on the main looper, so every wait pumps that looper through until, and
 * suspending calls run on IO threads through await. State passes from test to test through the
 * companion object (backend, cardReference) and through the one wallet, so a_ must run first, e_
 * must run before the payment tests, and z_ wipes everything last.
 */
package at.privatra.sdk.ui.business

import android.Manifest
import android.bluetooth.BluetoothAdapter
import at.privatra.sdk.bluetooth.stub.VendingBackend
import at.privatra.sdk.bluetooth.stub.VendingMachineDevice
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import at.privatra.sdk.token.BCTokenQRCodeResponse
import android.app.Activity
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.business.notification.NotificationRepositoryImpl
import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.token.BCUiSdkConfig
import at.privatra.sdk.token.BCTransactionType
import at.privatra.sdk.token.BCCardState
import at.privatra.sdk.token.BCCard
import org.junit.AfterClass
import java.lang.reflect.Proxy
import android.content.Context
import android.os.Looper
import androidx.startup.InitializationProvider
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCBarcode
import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.token.BCDomain
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.stub.AndroidKeyStoreStandIn
import at.privatra.sdk.token.stub.TokenBackend
import at.privatra.sdk.ui.business.card.ApprovePaymentCoroutine
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.BarcodeStateLoaded
import at.privatra.sdk.ui.business.models.CardHeaderModel.IconState
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.PaymentStateCancelled
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.business.models.PaymentStateSuccess
import at.privatra.sdk.ui.business.models.WalletStateLocked
import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventIsLoading
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepositoryImpl
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventOnClose
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.injection.KoinContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.koin.core.annotation.KoinInternalApi
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The UI SDK's business layer as the SDK joins it: the startup Initializer's Koin graph, BCUiSdk,
 * and the repositories on the real token manager against the token backend stand-in. The tests
 * build on one another (one wallet), so they run in name order.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@OptIn(KoinInternalApi::class, ExperimentalCoroutinesApi::class)
class UiBusinessTest {
    /**
     * JUnit creates a new test instance for every method, so anything later tests depend on lives
     * here rather than in instance fields.
     */
    companion object {
        /**
         * Started lazily on first use, which is backend.domain() in a_, and then kept for the
         * whole class.
         */
        private val backend: TokenBackend by lazy { TokenBackend.start() }
        /**
         * Assigned in e_ from backend.addCard and read by h_, ha_ and hb_ to push orders onto that
         * card; running one of those without e_ throws UninitializedPropertyAccessException.
         */
        private lateinit var cardReference: String
        /**
         * Only valid until d_ changes the PIN to "2468"; from then on the wallet unlocks with that
         * value, not with this constant.
         */
        private const val PIN = "1357"

        /** The SDKs' singletons outlive a test class: start and leave it as a new process would. */
        @AfterClass
        @JvmStatic
        fun freshProcess() {
            // Nulls the static singleton holders so the next init call builds new instances; the
            // storage class is looked up by name rather than referenced directly.
            listOf(BCTokenManager.Instance::class.java.getDeclaredField("sharedImpl"), BCBluetoothManager.Instance::class.java.getDeclaredField("sharedImpl"),
                Class.forName("at.privatra.sdk.token.BCTokenCardStorage").getDeclaredField("instance"))
                .forEach { it.isAccessible = true; it.set(null, null) }
            // Reads the Kotlin lazy delegate that backs KoinContext.koin, so checking
            // isInitialized does not itself build the graph.
            val koin = KoinContext::class.java.getDeclaredField("koin\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
            // Only for a graph that was actually built: unloading and reloading the modules
            // registers the definitions again without the instances this class resolved.
            if (koin.isInitialized()) KoinContext.koin.run { unloadModules(InjectionModules.modules); loadModules(InjectionModules.modules) }
        }
    }

    /**
     * Each of these getters resolves again on every access, so after freshProcess or a reload they
     * see the current graph and token manager rather than a cached one.
     */
    private val koin get() = KoinContext.koin
    private val tokenManager get() = BCTokenManager.Instance.get()
    private val cards get() = koin.get<CardRepository>()
    private val pins get() = koin.get<PinRepository>()
    /**
     * The wallet's privaTraID, which is the key the backend uses for cards, orders and the wallet
     * itself.
     */
    private val wallet get() = tokenManager.privaTraID

    /** Runs the main looper until the condition holds (token results arrive on the main thread). */
    private fun until(what: String, condition: () -> Boolean) {
        // A 20-second wall-clock deadline; the assertion is checked before each idle step, so a
        // condition that never holds fails with "timed out: <what>".
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            // Runs the main-looper tasks due within the next 10 ms; the sleep that follows gives
            // the backend and IO threads real time to produce the next result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Runs a suspending call of the SDK on an IO thread, as the screens' coroutines do. */
    private fun <T> await(block: suspend () -> T): T {
        // The block runs on an IO thread while the test thread keeps pumping the main looper in
        // until, so callbacks the suspending call waits on can still be delivered.
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        until("coroutine") { result.isCompleted }
        // If the coroutine failed, getCompleted rethrows its exception here, so a failing SDK call
        // fails the test.
        return result.getCompleted()
    }

    /**
     * Throws if no card is selected; blockingFirst takes the cell model's current value.
     */
    private fun currentCard() = cards.getCardCellModel(cards.currentCardId!!).blockingFirst()

    @Test
    fun a_startupInitializerBuildsTheGraph() {
        // Called here as well, so this class starts from cleared singletons even if another test
        // class ran earlier in the same JVM.
        freshProcess()
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nonLocalizedLabel = "Host app"
        // Installed before the token manager is initialised so that init already finds it.
        AndroidKeyStoreStandIn.install()
        // The reset callbacks do nothing; backend.domain() here is the first use of backend, which
        // starts it.
        BCTokenManager.Instance.init(app, BCTokenManager.Environment.STAGING, object : BCTokenManager.BCTokenResetCallback {
            override fun onReset() {}
            override fun onResetInvalidKeystore() {}
            override fun onError(exception: BCTokenException?) {}
        }, BCDomain.BCE, backend.domain())
        // Creating the provider runs its onCreate, which runs the SDK's startup Initializer and
        // builds the Koin graph.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "at.privatra.sdk.ui.androidx-startup")
        // A coarse check that the modules loaded: more than 40 registered instances.
        assertTrue(koin.instanceRegistry.instances.size > 40)
        // The same NotificationRepository object is injected into the card repository, so the bus
        // is one shared single definition.
        assertSame(koin.get<NotificationRepository>(), koin.get<CardRepositoryImpl>().notificationRepository)
        // The host initialises the UI SDK before its screens (the privatra view model sets providers).
        BCUiSdk.initialize(app, BCUiConfig(sdkHost = "host-app"))
    }

    @Test
    fun b_initializeAndSettersReachTheRepositoriesTheirReadersUse() {
        // The config is created with "first-host" and setSdkHost later sets "host-app"; because
        // settings.config is still the same object afterwards, the setter must change this
        // instance in place.
        val config = BCUiConfig(sdkHost = "first-host")
        val cardProvider = koin.get<BCUiCardProvider>()
        BCUiSdk.initialize(RuntimeEnvironment.getApplication(), config, BCCustomLegalProvider { null })
        BCUiSdk.setSdkHost("host-app")
        BCUiSdk.setCardProvider(cardProvider)
        BCUiSdk.setPinHandlingMode(BCUiPinHandlingMode.PINVERIFIEDBYAPP)
        BCUiSdk.setPlaySound(false)
        BCUiSdk.setVibrate(false)
        BCUiSdk.setUseBiometrics(true)
        // The query is parsed on set: promoCode=SPRING is returned by getPromoCode and retailer=r1
        // ends up in settings.retailer.
        BCUiSdk.setUrlScheme("hostapp://privatra?promoCode=SPRING&retailer=r1")
        val settings = koin.get<SettingsRepository>()
        assertSame(config, settings.config)
        assertEquals("host-app", settings.config.sdkHost)
        assertEquals("SPRING", settings.getPromoCode())
        assertEquals("r1", settings.retailer)
        assertSame(cardProvider, koin.get<ProviderRepository>().cardProvider)
        // The preferences persist in the SDK's own file: a new reader of that file sees them.
        val stored = UserRepositoryImpl(koin.get<Context>().getSharedPreferences("at.privatra.sdk.ui.BCUiSharedPreferences", Context.MODE_PRIVATE))
        assertEquals(BCUiPinHandlingMode.PINVERIFIEDBYAPP, stored.pinHandlingMode)
        // Choosing PINVERIFIEDBYAPP turns the SDK's own PIN verification off.
        assertFalse(stored.pinVerificationEnabled)
        assertFalse(stored.canPlaySound || stored.canVibrate)
        assertTrue(stored.useBiometrics)
        // Restores the default PIN mode and turns biometrics off, so d_ unlocks with the SDK's
        // PIN.
        BCUiSdk.setPinHandlingMode(BCUiPinHandlingMode.DEFAULT)
        BCUiSdk.setUseBiometrics(false)
        // An m-commerce request's result goes back to the calling app's x-success address.
        BCUiSdk.setUrlScheme("hostapp://privatra?requestType=barcode&token=t1&x-success=shop%3A%2F%2Fdone")
        val request = settings.mCommerceData!!
        assertEquals(MCommerceData.RequestType.BARCODE_REQUEST, request.requestType)
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        request.finishWithSuccess(activity, "t1", "b1")
        assertEquals("shop://done?token=t1&barcode=b1", shadowOf(activity).nextStartedActivity.dataString)
        // Once a card is chosen, the request is dropped when the app next goes to the background.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // The process is moved to STARTED first so that the ON_STOP below is a real transition to
        // the background.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        settings.setClearUrlSchemeOnBackground(true)
        // Turning the flag on does not clear anything by itself; the request is still held.
        assertSame(request, settings.mCommerceData)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // The elvis expression is null only when both the promo code and the m-commerce request
        // have been cleared by ON_STOP.
        assertEquals(null, settings.getPromoCode() ?: settings.mCommerceData)
    }

    @Test
    fun c_eventsReachTheListenersOfTheirFamilyOnly() {
        val bus = koin.get<NotificationRepository>()
        val sheetEvents = mutableListOf<BCUiEvent>()
        val cardEvents = mutableListOf<BCUiEvent>()
        // One subscriber per event family: bottom-sheet events and card-view events.
        val sheet = bus.bottomSheetViewEvent.subscribe { sheetEvents.add(it) }
        val card = bus.cardViewEvent.subscribe { cardEvents.add(it) }
        val close = BottomSheetViewEventOnClose("vas")
        // A tracking event belongs to neither family, so neither list may receive it.
        bus.post(BCUiTrackingEventIsLoading(true))
        bus.post(close)
        // The lists are checked right after posting without waiting, so the test relies on post
        // delivering to subscribers on the calling thread.
        sheet.dispose()
        card.dispose()
        assertEquals(listOf<BCUiEvent>(close), sheetEvents)
        assertTrue(cardEvents.isEmpty())
    }

    @Test
    fun d_pinSetupUnlockChangeAndLock() {
        val pins = pins
        // Setting up a PIN leaves the wallet unlocked, which is why updateLockState then returns
        // false.
        assertTrue(await { pins.setupPin(PIN.toByteArray(), false) })
        assertFalse(pins.updateLockState())
        pins.lock()
        assertTrue(pins.isLocked.blockingFirst())
        // A wrong PIN fails and raises the failed-unlock count to 1; the correct one succeeds and
        // sets the count back to 0.
        assertFalse(await { pins.unlock("0000".toByteArray(), false, false) })
        assertEquals(1, pins.numberOfFailedUnlocks.blockingFirst())
        assertTrue(await { pins.unlock(PIN.toByteArray(), false, false) })
        assertEquals(0, pins.numberOfFailedUnlocks.blockingFirst())
        assertTrue(await { pins.changePin(PIN.toByteArray(), "2468".toByteArray()) })
        pins.lock()
        // After the change only "2468" unlocks; the test ends with the wallet unlocked, which the
        // card and payment tests rely on.
        assertTrue(await { pins.unlock("2468".toByteArray(), false, false) })
        assertFalse(pins.isLocked.blockingFirst())
    }

    @Test
    fun e_cardSyncFillsTheWalletWithAPlaceholderFirst() {
        // With no card on the backend, a sync fills the list with the single placeholder id and
        // onboarding should start on its own.
        cards.reloadCards()
        until("placeholder") { cards.cardIds.blockingFirst() == listOf("DEFAULT_CARD") }
        assertTrue(await { cards.shouldAutoStartOnboarding() })
        cardReference = backend.addCard(wallet, "Card A")
        cards.reloadCards()
        // Waits for the placeholder to be replaced, not joined: exactly one id, and it is not
        // "DEFAULT_CARD".
        until("online card") { cards.cardIds.blockingFirst().let { it.size == 1 && it[0] != "DEFAULT_CARD" } }
        val cardId = cards.cardIds.blockingFirst()[0]
        // The barcode is requested after the sync; once it is there the first card is current at
        // index 0 and its barcode matches the one the backend issued last.
        until("barcode") { cards.getCurrentBarcode() != null }
        assertEquals(cardId, cards.currentCardId)
        assertEquals(0, cards.currentCardIndex.value)
        assertEquals(backend.lastBarcode(wallet), cards.getCurrentBarcode())
        assertEquals(listOf(cardId), cards.getPayableAccounts().map { it.cardId })
    }

    @Test
    fun f_hasOnboardedCardsAsksTheTokenManager() {
        // True because e_ left one onboarded card in the wallet.
        assertTrue(await { BCUiSdk.hasOnboardedCards() })
    }

    @Test
    fun g_cardHeaderFollowsTheCardAndItsPayment() {
        // The backend stand-in sends no header config; a token manager that enables the header stands in.
        val card = BCCard("c9", "r9", BCCardState.ACTIVE, "AT", "Bank", null, null, true, "Card B", null, null, 0, null, null, "k9", null, null, null, true)
        var payments: BCTokenManager.BCTokenPaymentCallback? = null
        // The proxy implements BCTokenManager at runtime. The first when answers callback-style
        // calls at once on the calling thread, and the second supplies return values: only
        // isShowCardSettings and isUnlocked return true, Int methods return 0, and everything else
        // returns null.
        val token = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BCTokenManager::class.java)) { _, method, args ->
            @Suppress("UNCHECKED_CAST")
            when (method.name) {
                "getCards" -> (args[0] as BCTokenManager.BCTokenResultCallback<List<BCCard>>).onResult(listOf(card))
                "requestBarcodeForCard" -> (args[1] as BCTokenManager.BCTokenResultCallback<BCBarcode>).onResult(BCBarcode("b9", null, null, 0))
                "setPaymentCallback" -> payments = args[0] as BCTokenManager.BCTokenPaymentCallback
            }
            when {
                method.name == "getUiSdkConfig" -> BCUiSdkConfig(BCUiSdkConfig.AppType.USER_SCAN, true, true, true, true)
                method.name == "getOfflineCards" -> listOf(card)
                method.returnType == Boolean::class.javaPrimitiveType -> method.name == "isShowCardSettings" || method.name == "isUnlocked"
                method.returnType == Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as BCTokenManager
        // A separate repository with its own event bus and the proxy, so nothing here touches the
        // wallet shared with the other tests.
        val repository = CardRepositoryImpl(RuntimeEnvironment.getApplication(), token, NotificationRepositoryImpl(), koin.get(), koin.get(), koin.get(), koin.get())
        val header = { repository.currentCardHeader.blockingFirst().value }
        repository.reloadCards()
        until("card") { repository.cardIds.blockingFirst() == listOf("c9") }
        // Selecting index 0 makes c9 current, which is what the header is built from.
        repository.resetCurrentCardIndex()
        until("header") { header()?.cardName == "Card B" }
        assertEquals(CardHeaderModel("Card B", IconState.ENABLED, IconState.HIDDEN, IconState.ENABLED), header())
        // Delivers a payment request for c9 with amount 500; while it is pending, the header
        // disables its scan and settings icons and leaves the hidden icon hidden.
        payments!!.onRequestPaymentConfirmation("c9", 7, false, 500, "EUR", "€", "Shop", false, null, BCTransactionType.UNKNOWN)
        until("payment disables scan and settings") { header()?.showScanButton == IconState.DISABLED }
        assertEquals(CardHeaderModel("Card B", IconState.DISABLED, IconState.HIDDEN, IconState.DISABLED), header())
    }

    @Test
    fun ga_selectedCardGoneWithOthersInOneSyncAndAFailedApprovalReachTheCaller() {
        // The store still holds three cards when the backend, in one sync, has all but the first removed.
        fun card(id: String) = BCCard(id, "r$id", BCCardState.ACTIVE, "AT", "Bank", null, null, true, id, null, null, 0, null, null, "k$id", null, null, null, true)
        val stored = listOf(card("c1"), card("c2"), card("c3"))
        // Read by the proxy on every getCards call, so changing it changes what the next sync
        // returns.
        var online = stored
        val token = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BCTokenManager::class.java)) { _, method, args ->
            @Suppress("UNCHECKED_CAST")
            when (method.name) {
                "getCards" -> (args[0] as BCTokenManager.BCTokenResultCallback<List<BCCard>>).onResult(online)
                "requestBarcodeForCard" -> (args[1] as BCTokenManager.BCTokenResultCallback<BCBarcode>).onResult(BCBarcode("b", null, null, 0))
                "approvePayment" -> (args[3] as BCTokenManager.BCTokenResultCallback<Boolean>).onError(BCTokenException("declined"))
            }
            when {
                // The stored cards stay at three, so the first sync shows c1, c2 and c3.
                method.name == "getOfflineCards" -> stored
                method.returnType == Boolean::class.javaPrimitiveType -> method.name == "isUnlocked"
                method.returnType == Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as BCTokenManager
        val events = NotificationRepositoryImpl()
        val repository = CardRepositoryImpl(RuntimeEnvironment.getApplication(), token, events, koin.get(), koin.get(), koin.get(), koin.get())
        repository.reloadCards()
        until("three cards") { repository.cardIds.blockingFirst() == listOf("c1", "c2", "c3") }
        // A card-changed event on the repository's own bus selects c3, so the repository listens
        // to the bus it was given.
        events.post(BCUiCardViewEventOnCardChanged("c3"))
        until("third card selected") { repository.currentCardId == "c3" }
        // The next sync returns only c1: the selected c3 and the unselected c2 disappear together,
        // and the selection has to fall back to c1.
        online = stored.take(1)
        repository.reloadCards()
        until("the card left selected") { repository.cardIds.blockingFirst() == listOf("c1") && repository.currentCardId == "c1" }
        // Without m-commerce data, a failed approval is thrown to the caller instead of passing as done.
        val approval = GlobalScope.async(Dispatchers.IO) { ApprovePaymentCoroutine(null, repository, 7, "b")() }
        until("approval") { approval.isCompleted }
        assertTrue(approval.getCompletionExceptionOrNull() is BCTokenException)
    }

    @Test
    fun h_pushedPaymentBecomesTheCardsStateAndTheAnswerReachesTheBackend() {
        // pushOrder returns the order's id, which is later used to read the order's state on the
        // backend.
        val accepted = backend.pushOrder(wallet, cardReference, 1250, "Shop")
        until("confirm state") { currentCard().paymentState is PaymentStateConfirm }
        val confirm = currentCard().paymentState as PaymentStateConfirm
        assertEquals(1250, (confirm.paymentOverlayModel as PaymentModel).amount)
        // While the order waits for confirmation, the wallet is locked on the current card.
        assertEquals(WalletStateLocked(cards.currentCardId, true), cards.walletState.blockingFirst())
        (confirm.paymentOverlayModel as PaymentModel).acceptedAction!!.invoke()
        until("approved") { backend.orderState(wallet, accepted) == "APPROVED:0" }
        val declined = backend.pushOrder(wallet, cardReference, 990, "Kiosk")
        // Compared by identity, because the card already holds the first confirm state; only a new
        // object shows the second order has arrived.
        until("second order") { (currentCard().paymentState as? PaymentStateConfirm)?.let { it !== confirm } == true }
        // Cancelling reaches the backend as "CANCELLED:0", and the card's state then changes to
        // cancelled.
        cards.cancelPayment(cards.currentCardId!!)
        until("cancelled") { backend.orderState(wallet, declined) == "CANCELLED:0" }
        until("cancelled state") { currentCard().paymentState is PaymentStateCancelled }
    }

    @Test
    fun ha_scannedCodeIsPostedWithTheCardsBarcode() {
        // The value returned by pushOrder is handed to processQrCode as the scanned code.
        val code = backend.pushOrder(wallet, cardReference, 300, "Cafe")
        val response = await { cards.processQrCode(cards.currentCardId, code, null) }
        assertEquals(BCTokenQRCodeResponse.QRCodeAction.SUCCESS, response.action)
        // A successful scan returns the current card's barcode as the response title.
        assertEquals(cards.getCurrentBarcode(), response.title)
    }

    @Test
    fun hb_merchantTokenIsConfirmedAndAChargeEndsInSuccess() {
        // A merchant-token request shows its own confirm state; accepting it marks the token as
        // "confirmed" on the backend, and a later charge on that token ends in success.
        val token = backend.pushMerchantTokenConfirmationRequest(wallet, cardReference, 700, "Parking")
        until("merchant token") { currentCard().paymentState is PaymentStateMerchantTokenConfirm }
        ((currentCard().paymentState as PaymentStateMerchantTokenConfirm).paymentOverlayModel as PaymentModel).acceptedAction!!.invoke()
        until("confirmed") { backend.merchantTokenState(wallet, token) == "confirmed" }
        backend.pushCharge(wallet, cardReference, 700, "Parking", true)
        until("success") { currentCard().paymentState is PaymentStateSuccess }
    }

    @Test
    fun hc_blueBuyPurchaseIsConfirmedOnTheCardAndPaidWithItsBarcode() {
        val app = RuntimeEnvironment.getApplication()
        // Bluetooth permissions are granted and the adapter is turned on so that scanning can
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The machine name "BlueBuy-0042" ties the backend entry to the advertising device;
        // product 7 costs 150.
        val vending = VendingBackend().apply { addMachine("BlueBuy-0042", "VM-42"); addProduct("BlueBuy-0042", 7, "Water", 150) }
        val machine = VendingMachineDevice("00:11:22:33:44:55", "BlueBuy-0042", "VM-42").apply { advertise(-60) }
        // The bluetooth SDK is initialised once per process, here with the vending-machine backend stand-in.
        BCBluetoothManager.Instance.init(app, BCBluetoothManager.Environment.STAGING, vending.baseUrl())
        val blueBuy = koin.get<BlueBuyRepository>()
        blueBuy.startScan()
        until("machine found") { blueBuy.vendingMachines.blockingFirst().isNotEmpty() }
        // Connects to the first machine the scan found.
        blueBuy.connect(blueBuy.vendingMachines.blockingFirst()[0])
        until("connected") { blueBuy.connectedMachine.blockingFirst().value != null }
        // Choosing a product puts a payment confirmation on the current card; its amount is the
        // product's price, 150.
        blueBuy.selectProduct(7)
        until("payment on the card") { (currentCard().paymentState as? PaymentStateConfirm)?.identifier == Long.MIN_VALUE }
        val payment = currentCard().paymentState!!.paymentOverlayModel as PaymentModel
        assertEquals(150, payment.amount)
        payment.acceptedAction!!.invoke()
        // Success needs both ends: the card reaches success and the machine has dropped product 7.
        until("dropped") { currentCard().paymentState is PaymentStateSuccess && machine.dropped == listOf(7) }
        // The purchase was paid with the current card's barcode.
        assertEquals(cards.getCurrentBarcode(), vending.purchases[0].barcode)
        vending.close()
    }

    @Test
    fun i_expiredBarcodeLocksTheWallet() {
        // applyBarcode is called on the implementation class.
        val repository = cards as CardRepositoryImpl
        assertTrue(currentCard().barcodeState is BarcodeStateLoaded)
        // A barcode whose expiry time is already past locks the whole wallet: the state becomes
        // WalletStateLocked() with its defaults, not the lock on the current card seen in h_.
        repository.applyBarcode(cards.currentCardId!!, BCBarcode("expired", null, "2000-01-01T00:00:00Z", 0))
        until("locked by expiry") { cards.walletState.blockingFirst() == WalletStateLocked() }
    }

    @Test
    fun z_resetWipesTheWalletAndTellsListeners() {
        val reference = wallet
        // The observer subscribes before reset is called, so the reset emission cannot be missed.
        val resets = pins.didReset.test()
        // After the reset the privaTraID changes, which is why the wallet id was read beforehand.
        pins.reset()
        until("reset") { resets.values().isNotEmpty() }
        // The reset also deletes the wallet on the backend.
        assertFalse(backend.hasWallet(reference))
    }
}
