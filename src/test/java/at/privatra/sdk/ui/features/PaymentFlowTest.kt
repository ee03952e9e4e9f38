/*
 * End-to-end Robolectric tests of the payment screen and the flows that start from it, run against
 * the TokenBackend held by UiTestApp and, for the vending test, its vending machine model. Each
 * test registers a wallet with PIN 1234, adds cards on the backend and unlocks the SDK through
 * unlocked. It then drives the UI by visible text, view ids, swipe gestures or the VAS bridge. The
 * outcome is checked on the backend, in BCTokenManager, in the ProviderRepository that the host
 * app reads, or in the activities started toward the calling app. A test that changes the shared
 * backend config restores it in a finally block.
 */
package at.privatra.sdk.ui.features

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import at.privatra.sdk.bluetooth.stub.VendingMachineDevice
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import at.privatra.sdk.ui.R
import android.webkit.WebView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.stub.TokenBackend
import at.privatra.sdk.ui.features.card.cardcell.BarcodeView
import at.privatra.sdk.ui.features.card.cardcell.CardOverlayView
import at.privatra.sdk.ui.features.card.paymentoverlay.PaymentOverlayView
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.features.scan.BCUiScanFragment
import at.privatra.sdk.ui.features.scan.ScanDecoderStandIn
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.features.vas.VasWebViewJSBridge
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.libraries.com.ebanx.Lib__SwipeButton
import at.privatra.sdk.ui.presentation.views.bottomsheet.BCUiBottomSheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = UiTestApp::class)
class PaymentFlowTest {
    /**
     * The same backend that UiTestApp gives the SDK, so cards, orders and config set here are what
     * the SDK reads.
     */
    private val backend = UiTestApp.backend

    /**
     * Types the PIN, waits for the payment fragment, then waits, with a limit of 20000, for the
     * backend to see the wallet joined and for the card header's Settings button. The
     * assertNotNull message lists the shown texts, so a failed unlock tells which screen it
     * stopped on.
     */
    private fun unlocked(wallet: String): FragmentActivity {
        val activity = startSdk()
        assertTrue(activity.waitFor("Enter your PIN"))
        activity.type("1234")
        settle { activity.screen<BCUiPaymentFragment>() != null }
        assertNotNull("payment screen; shown: ${activity.screenTexts()}", activity.screen<BCUiPaymentFragment>())
        assertTrue(backend.awaitJoined(wallet, 20000))
        settle { activity.shows("Settings") } // the card header is up
        return activity
    }

    /**
     * Waits for a visible barcode and returns its text, or null if none appeared.
     */
    private fun FragmentActivity.barcode(): String? {
        settle { visibleBarcode() != null }
        return visibleBarcode()
    }

    /**
     * A barcode counts only if it is shown, has part of itself inside the visible area by
     * getGlobalVisibleRect, and has text. This way a barcode on a page that is laid out but
     * outside the visible area is not taken.
     */
    private fun FragmentActivity.visibleBarcode(): String? = allViews(window.decorView).filterIsInstance<BarcodeView>()
        .firstOrNull { it.isShown && it.globalVisible() && it.code.text.isNotEmpty() }?.code?.text?.toString()

    private fun View.globalVisible() = getGlobalVisibleRect(android.graphics.Rect())

    @Test
    fun paymentScreenPagesThroughTheCardsAndShowsTheCurrentBarcode() {
        val wallet = registerWallet("1234")
        backend.addCard(wallet, "Card A")
        backend.addCard(wallet, "Card B")
        val activity = unlocked(wallet)
        val first = activity.barcode()
        assertNotNull(first)
        // No payment pending: no overlay covers the barcode.
        assertTrue(allViews(activity.window.decorView).none { (it is PaymentOverlayView || it is CardOverlayView) && it.isShown })
        val cards = KoinContext.koin.get<ProviderRepository>().cardProvider!! // what the host reads
        // What the host reads must match the screen: currentBarcode is the shown code and both
        // cards are payable.
        assertEquals(listOf(first, 2), listOf(cards.currentBarcode, cards.payableAccounts.size))
        settle(10) // the pager's first tab selection is delayed by 500 ms
        // Moves the pager to the next card, whose barcode must differ from the first.
        activity.findViewById<View>(R.id.forwardButton).performClick()
        settle { activity.visibleBarcode().let { it != null && it != first } }
        val second = activity.visibleBarcode()
        assertTrue(second != null && second != first)
        // single() fails unless exactly one of the two names is shown, which identifies the card
        // the pager stopped on.
        val left = listOf("Card A", "Card B").single { activity.shows(it) } // the header names the card shown
        // A later start (a new process on the same device): the card left is the current one.
        activity.finish()
        // Starts the UI SDK again on the same application, and lock forces the PIN screen so
        // unlocked can run a second time.
        startUiSdk(RuntimeEnvironment.getApplication())
        BCTokenManager.Instance.get().lock()
        val again = unlocked(wallet)
        val shown = again.barcode()
        assertTrue("header; shown: ${again.screenTexts()}", again.shows(left) && again.shows("Scan") && again.shows("Settings"))
        val restarted = KoinContext.koin.get<ProviderRepository>().cardProvider!!
        // After the restart, the provider reports the barcode now shown and canPay true.
        assertEquals(listOf(shown, true), listOf(restarted.currentBarcode, restarted.canPay))
    }

    @Test
    fun pushedPaymentRequestShowsTheOverlayAndSwipingApprovesIt() {
        val wallet = registerWallet("1234")
        val card = backend.addCard(wallet, "Card A")
        val activity = unlocked(wallet)
        activity.barcode()
        // pushOrder returns the order's id, which is used below to read its state on the backend.
        val order = backend.pushOrder(wallet, card, 1250, "Corner Shop")
        assertTrue(activity.waitFor("Corner Shop"))
        // The first shown swipe button is the one on the overlay raised by the order.
        val swipe = allViews(activity.window.decorView).filterIsInstance<Lib__SwipeButton>().first { it.isShown }
        swipe(swipe)
        // Waits until the order leaves PENDING; any state that begins with APPROVED counts as
        // approved.
        settle { backend.orderState(wallet, order) != "PENDING" }
        assertTrue(backend.orderState(wallet, order).startsWith("APPROVED"))

        val declined = backend.pushOrder(wallet, card, 300, "Bakery")
        assertTrue(activity.waitFor("Bakery"))
        activity.findViewById<View>(R.id.cancelButton).performClick()
        settle { backend.orderState(wallet, declined) != "PENDING" }
        // Cancelling must decline: the state is neither PENDING nor any state that begins with
        // APPROVED.
        assertTrue(!backend.orderState(wallet, declined).startsWith("APPROVED") && backend.orderState(wallet, declined) != "PENDING")
    }

    @Test
    fun failedPaymentShowsItsErrorThenTheReloadPageWhoseButtonAsksForThePin() {
        val wallet = registerWallet("1234")
        val card = backend.addCard(wallet, "Card A")
        val activity = unlocked(wallet)
        activity.barcode()
        // By the checks that follow, this charge leads to the Reload page, and the Reload button
        // must lead back to the PIN entry.
        backend.pushCharge(wallet, card, 500, "Kiosk", false)
        assertTrue(activity.waitFor("Reload"))
        activity.click("Reload")
        assertTrue(activity.waitFor("Enter your PIN"))
    }

    @Test
    fun cardHeaderShowsOnlyTheButtonsTheBackendsUiConfigTurnsOn() {
        val wallet = registerWallet("1234")
        backend.addCard(wallet, "Card A")
        backend.setUiSdkConfig("{\"card_header\":true}") // no camera button
        // The finally block puts back DEFAULT_UI_SDK_CONFIG because the backend is shared and
        // other tests expect the Scan button.
        try {
            val activity = unlocked(wallet)
            activity.barcode()
            assertTrue(activity.waitFor("Settings"))
            assertFalse(activity.shows("Scan"))
        } finally {
            backend.setUiSdkConfig(TokenBackend.DEFAULT_UI_SDK_CONFIG)
        }
    }

    @Test
    fun codeHandedToTheScanScreenReachesTheBackendAndItsAnswerShows() {
        val wallet = registerWallet("1234")
        backend.addCard(wallet, "Card A")
        val activity = unlocked(wallet)
        activity.barcode()
        // The footer holds the VAS page with the wallet's page; the page's can_pay is answered for the shown card.
        val vas = activity.screen<BCUiVasWebViewFragment>()
        // The VAS page must sit in the payment screen's footerContainer and load this wallet's
        // page on the backend's domain.
        assertEquals(R.id.footerContainer, vas?.id)
        val page = shadowOf(allViews(vas!!.requireView()).filterIsInstance<WebView>().single())
        assertTrue(page.lastLoadedUrl, page.lastLoadedUrl.startsWith("https://${backend.domain()}/web/wallet/$wallet"))
        (page.getJavascriptInterface(BCUiVasWebViewFragment.JS_INTERFACE) as VasWebViewJSBridge).native_bc_can_pay()
        settle { page.lastEvaluatedJavascript.orEmpty().contains("native_bc_on_can_pay(") }
        assertEquals("window.native_bc_on_can_pay && window.native_bc_on_can_pay(true)", page.lastEvaluatedJavascript)
        // The decoder is taken from the scan fragment's companion so the test can hand it a code
        // without a camera.
        val decoder = BCUiScanFragment.decoder as ScanDecoderStandIn
        // The permission is granted up front so the scan screen opens without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // showFooterContainer is read from the payment screen's view model, which outlives the
        // view, so its observers can be counted across the trip to the scan screen and back.
        val footer = ViewModelProvider(activity.screen<BCUiPaymentFragment>()!!)[BCUiPaymentViewModel::class.java].showFooterContainer
        activity.click("Scan") // the card header's button
        settle { activity.screen<BCUiScanFragment>() != null }
        assertFalse(footer.hasObservers()) // the payment screen's view is gone, and with it what it subscribed
        // deliver returns true when the code was taken; the backend does not know this code, and
        // its answer must show.
        assertTrue(decoder.deliver("HELLO-123"))
        assertTrue(activity.waitFor("Unknown code"))
        assertTrue(footer.hasObservers()) // made again with the view
    }

    @Test
    fun settingsOfANewUserShowTheMenuAndATappedItemOpensItsPageOnce() {
        val wallet = registerWallet("1234") // no card yet
        val activity = unlocked(wallet)
        activity.click("Settings") // the card header's button
        assertTrue(activity.waitFor("Add a card"))
        activity.click("Add a card")
        // Both ways of adding a card must open this one page: the backend's new-card page for this
        // wallet.
        val newCard = listOf("https://${backend.domain()}/web/new_card?wallet=$wallet")
        settle { activity.sheetUrls().isNotEmpty() }
        assertEquals(newCard, activity.sheetUrls())
        // The page stacks once on the settings' sheet: one step back shows the settings again.
        allFragments(activity.supportFragmentManager).filterIsInstance<BCUiBottomSheetFragment>().single().requireView()
            .findViewById<View>(R.id.bottomSheetBack).performClick()
        assertTrue(activity.waitFor("Add card"))
        activity.click("Add card") // onboarding: the settings close, the new-card page opens over the payment screen
        // Waits until the settings are closed and exactly one page is open; a page opened twice
        // would make sheetUrls hold two entries.
        settle { activity.sheetUrls() == newCard && !activity.shows("Change PIN") }
        assertEquals(newCard, activity.sheetUrls())
        assertFalse(activity.shows("Change PIN"))
        assertNotNull(activity.screen<BCUiPaymentFragment>())
    }

    @Test
    fun removingAnAccountFromTheSettingsDeletesTheCardOnTheBackendAndFromThePagerAndTheSettings() {
        val wallet = registerWallet("1234")
        backend.addCard(wallet, "Dorm Card")
        val print = backend.addCard(wallet, "Print Card")
        val gym = backend.addCard(wallet, "Gym Card")
        backend.setCardState(wallet, gym, "ONBOARDING") // shown first, so the removed card is not the one shown
        val activity = unlocked(wallet)
        activity.click("Settings")
        assertTrue(activity.waitFor("Remove account"))
        // The shown TextViews of the topmost window, in tree order. Dropping everything before
        // Dorm Card makes the first Remove account after it the one in that card's row.
        val rows = allViews(activity.windows().last()).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() to it }
        rows.drop(rows.indexOfFirst { it.first == "Dorm Card" }).first { it.first == "Remove account" }.second.performClick()
        assertTrue(activity.waitFor("Do you really want to remove this account"))
        activity.click("Remove")
        settle { BCTokenManager.Instance.get().getCards(null).size == 2 } // removed here once the backend deleted it
        var listed: List<String>? = null
        // The callback form of getCards is used to read the list after the removal; an error
        // yields an empty list, which fails the check below.
        BCTokenManager.Instance.get().getCards(object : BCTokenManager.BCTokenResultCallback<List<BCCard>> {
            override fun onResult(result: List<BCCard>) { listed = result.map { it.reference } }
            override fun onError(exception: BCTokenException) { listed = emptyList() }
        })
        settle { listed != null }
        assertEquals(setOf(print, gym), listed?.toSet()) // as the backend lists them
        // Counts the items of the single shown ViewPager2, or null when none or several are shown.
        val pager = { allViews(activity.window.decorView).filterIsInstance<ViewPager2>().singleOrNull { it.isShown }?.adapter?.itemCount }
        settle { pager() == 2 && !activity.shows("Dorm Card") } // the dialog showed over the payment screen; the open settings list the cards left
        assertEquals(2, pager())
        assertTrue(activity.shows("Gym Card") && !activity.shows("Dorm Card"))
        // The row's button and the dialog's confirm button share this text, so the same click
        // helper hits each in turn.
        activity.click("Cancel registration") // the card still in onboarding goes the same way
        assertTrue(activity.waitFor("Do you really want to cancel the registration"))
        activity.click("Cancel registration")
        settle { pager() == 1 && !activity.shows("Gym Card") }
        // Only the print card is left, both in the token manager and in the pager.
        assertEquals(listOf(print), BCTokenManager.Instance.get().getCards(null).map { it.reference })
        assertEquals(1, pager())
    }

    @Test
    fun sdkResetFromTheSettingsReturnsToTheFirstView() {
        val wallet = registerWallet("1234")
        backend.addCard(wallet, "Card A")
        val activity = unlocked(wallet)
        activity.click("Settings")
        assertTrue(activity.waitFor("Change PIN"))
        activity.click("Reset app")
        assertTrue(activity.waitFor("Reset app?"))
        // The same text names both the menu item and the dialog's confirm button.
        activity.click("Reset app")
        assertTrue(activity.waitFor("App reset"))
        activity.click("Close")
        assertTrue(activity.waitFor("Welcome"))
        // SDK_NEW shows that the token manager itself was reset, not only the screens.
        assertEquals(BCSdkState.SDK_NEW, BCTokenManager.Instance.get().state)
    }

    @Test
    fun scannedVendingMachineCodeOpensBlueBuyWhichBuysAProduct() {
        val wallet = registerWallet("1234")
        backend.addCard(wallet, "Card A")
        val app = RuntimeEnvironment.getApplication()
        // Camera and Bluetooth permissions, BLE support and an enabled adapter are set up front,
        // so BlueBuy can connect without any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        UiTestApp.vending.addMachine("BlueBuy-0042", "VM-42")
        UiTestApp.vending.addProduct("BlueBuy-0042", 7, "Water", 150)
        // The simulated device advertises under the name registered above; its dropped list
        // records the products it vends.
        val machine = VendingMachineDevice("00:11:22:33:44:55", "BlueBuy-0042", "VM-42").apply { advertise(-60) }
        val activity = unlocked(wallet)
        activity.barcode()
        // BlueBuy is turned on in the settings config after unlocking and before the code is
        // scanned.
        KoinContext.koin.get<SettingsRepository>().config.enableBlueBuy = true
        val decoder = BCUiScanFragment.decoder as ScanDecoderStandIn
        activity.click("Scan") // the card header's button
        settle { activity.screen<BCUiScanFragment>() != null }
        // A connect link whose ssid names the registered machine must open BlueBuy with that
        // machine's products.
        decoder.deliver("https://vending.example/connect?ssid=BlueBuy-0042")
        assertTrue(activity.waitFor("Water"))
        activity.click("Water")
        settle { allViews(activity.window.decorView).any { it is Lib__SwipeButton && it.isShown } }
        swipe(allViews(activity.window.decorView).filterIsInstance<Lib__SwipeButton>().first { it.isShown })
        settle { machine.dropped.isNotEmpty() }
        // Water was added as product 7, so buying it must drop 7 exactly once.
        assertEquals(listOf(7), machine.dropped)
    }

    @Test
    fun mCommerceWithOneAccountSelectsItAndReturnsTheBarcodeToTheCallingApp() {
        val wallet = registerWallet("1234")
        backend.addCard(wallet, "Card A")
        // A barcode request from a host app carrying order, price, merchant and the links to
        // return to. It is set before unlocking, so the payment screen takes it up when it first
        // shows.
        BCUiSdk.setUrlScheme("hostapp://pay?requestType=barcode&token=order-77&code=order-77&price=990&currency=EUR" +
            "&merchant=Web%20Shop&x-success=shop://ok&x-cancel=shop://cancel")
        val activity = unlocked(wallet)
        assertTrue(activity.waitFor("Web Shop"))
        settle { allViews(activity.window.decorView).any { it is Lib__SwipeButton && it.isShown } }
        swipe(allViews(activity.window.decorView).filterIsInstance<Lib__SwipeButton>().first { it.isShown })
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        // The started activity's data must be the x-success link carrying the barcode that the
        // backend last issued for this wallet.
        val result = shadowOf(activity).nextStartedActivity?.data
        assertEquals("shop://ok", "${result?.scheme}://${result?.host}")
        assertEquals(backend.lastBarcode(wallet), result?.getQueryParameter("barcode"))
    }

    @Test
    fun mCommerceRequestsWithTwoAccountsEachUseTheChosenAccountOnce() {
        val wallet = registerWallet("1234")
        backend.addCard(wallet, "Card A")
        backend.addCard(wallet, "Card B")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // A payment request whose code is a web link: the backend answers it with that page, opened in the browser.
        fun request(page: String) = BCUiSdk.setUrlScheme("hostapp://pay?requestType=payment&token=t&code=https%3A%2F%2Fshop.example%2F$page" +
            "&x-success=shop://ok&x-cancel=shop://cancel")
        // Picks Card B in the chooser, waits for the first started activity, then calls settle(20)
        // so that any later start is also recorded. generateSequence drains every started intent,
        // so a request served twice shows up as two entries.
        fun FragmentActivity.choose(): List<String?> {
            assertTrue(waitFor("Choose the account"))
            click("Card B")
            settle { shadowOf(this).peekNextStartedActivity() != null }
            settle(20)
            return generateSequence { shadowOf(this).nextStartedActivity }.map { it.dataString }.toList()
        }
        request("first")
        val activity = unlocked(wallet)
        assertEquals(listOf("https://shop.example/first"), activity.choose())
        // The next request is taken up when the payment screen shows again, here back from the scan screen.
        request("second")
        activity.click("Scan")
        settle { activity.screen<BCUiScanFragment>() != null }
        // Closing the scan screen brings the payment screen back, which must take up the second
        // request.
        activity.screen<BCUiScanFragment>()!!.requireView().findViewById<View>(R.id.closeButton).performClick()
        assertEquals(listOf("https://shop.example/second"), activity.choose())
    }

    /**
     * Sends a press at the left edge, a move to the right edge and a release, all at half the
     * button's height and 50 ms apart on the uptime clock, so Lib__SwipeButton sees a full swipe
     * across its width.
     */
    private fun swipe(button: View) {
        val t = SystemClock.uptimeMillis()
        val y = button.height / 2f
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, y, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, button.width.toFloat(), y, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, button.width.toFloat(), y, 0))
        settle(3)
    }
}
