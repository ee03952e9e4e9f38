/*
 * Drives the SDK's UI in Robolectric by the text shown on screen, using the helpers of UiTestHost.
 * One test walks a first start from welcome through legal and PIN set-up to payment. The other
 * starts with a wallet already registered and checks PIN entry, a wrong PIN, a rotation and
 * closing the SDK. Each step waits with waitFor before acting, because screens appear only after
 * the SDK's worker threads and the main looper have run. UiTestApp gives every test a new device,
 * which is why the first test sees onboarding.
 */
package at.privatra.sdk.ui.features

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.presentation.views.bottomsheet.BCUiBottomSheetFragment
import at.privatra.sdk.ui.utils.timber.TimberDebugTree
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import timber.log.Timber

/**
 * UiTestApp runs before each test and starts the token, bluetooth and UI SDKs on new singletons.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = UiTestApp::class)
class PrivatraFlowTest {

    @Test
    fun firstStartWalksWelcomeLegalPinToPayment() {
        val activity = startSdk()
        assertTrue(activity.waitFor("Welcome"))
        activity.click("Continue")
        // "Use it well." is the body of the terms from startUiSdk's legal provider, so this shows
        // the legal page.
        assertTrue(activity.waitFor("Use it well."))
        activity.click("Accept and continue")
        assertTrue(activity.waitFor("Choose your PIN"))
        // type clicks one key per digit by its label; entering the same PIN twice completes
        // set-up.
        activity.type("1234")
        assertTrue(activity.waitFor("Repeat your PIN"))
        activity.type("1234")
        assertTrue(activity.waitFor("Show the barcode at the till."))
        // single fails unless exactly one TextView contains the help line; its link is a
        // ClickableSpan, which performClick on the view would not reach.
        val page = allViews(activity.window.decorView).filterIsInstance<TextView>().single { it.text.contains("How to pay") }
        (page.text as Spanned).getSpans(0, page.length(), ClickableSpan::class.java).single().onClick(page) // the link is tapped
        settle { activity.sheetUrls().isNotEmpty() }
        // The help link is built on TokenBackend's domain, and exactly one open sheet shows that
        // page.
        assertEquals(listOf("https://${UiTestApp.backend.domain()}/web/help/pay"), activity.sheetUrls())
        // Closing the sheet leaves the tutorial on top for the back press below.
        allFragments(activity.supportFragmentManager).filterIsInstance<BCUiBottomSheetFragment>().single().requireView()
            .findViewById<View>(R.id.bottomSheetClose).performClick()
        activity.screen<BCUiPrivatraFragment>()!!.onBackPressed() // back on the tutorial ends onboarding
        settle { activity.screen<BCUiPaymentFragment>() != null }
        assertNotNull(activity.screen<BCUiPaymentFragment>())
    }

    @Test
    fun laterStartAsksForThePinAndAWrongPinShakesAndCounts() {
        // Sets a PIN, accepts the terms and locks the token directly, so the SDK starts at PIN
        // entry instead of onboarding.
        registerWallet("1234")
        // The controller is kept so the activity can be recreated below.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, BCUiPrivatraFragment.createInstance()).commitNow()
        assertTrue(controller.get().waitFor("Enter your PIN"))
        controller.recreate() // the device turns: the PIN screen is made again and still takes the PIN
        val activity = controller.get()
        assertTrue(activity.waitFor("Enter your PIN"))
        assertFalse(activity.shows("Why a PIN?")) // the PIN info is for a new PIN only
        activity.type("9999")
        assertTrue(activity.waitFor("Wrong PIN"))
        // The token SDK counts the failed unlock: one wrong PIN gives 1.
        assertEquals(1, BCTokenManager.Instance.get().numOfFailedUnlocks)
        activity.type("1234")
        settle { activity.screen<BCUiPaymentFragment>() != null }
        assertNotNull(activity.screen<BCUiPaymentFragment>())
        // Closed right after the cards arrive, before the pager's delayed tab select: no crash.
        settle { activity.screen<CardContainerFragment>()?.view?.visibility == View.VISIBLE }
        activity.supportFragmentManager.beginTransaction().remove(activity.screen<BCUiPrivatraFragment>()!!).commitNow()
        // Ten rounds, each advancing the looper 100 ms, let the pager's delayed work run after the
        // removal; a crash there fails the test.
        settle(10)
        // A new SDK fragment plants no second log tree, so no line is logged twice.
        BCUiPrivatraFragment.createInstance()
        // Two fragment instances have been created by now, yet exactly one TimberDebugTree is
        // planted.
        assertEquals(1, Timber.forest().count { it is TimberDebugTree })
    }
}
