/*
 * Tests the SDK's view services through its Koin container instead of by tapping: navigation and
 * back, the bridge given to a paying web page, the language and status bar colour set while the
 * SDK is shown, the order of the first screens, the progress dialog and its loading events, the
 * process foreground flag, sound and vibration, and the payment notification. Each test runs on
 * UiTestApp, so the UI SDK starts fresh and Koin holds new singletons. Services that need a
 * fragment get the SDK's root fragment as a Koin parameter; the others come straight from Koin.
 */
package at.privatra.sdk.ui.presentation

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.media.ToneGenerator
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventIsLoading
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.UiTestApp
import at.privatra.sdk.ui.features.allViews
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyFragment
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventOnClose
import at.privatra.sdk.ui.features.legal.BCUiLegalFragment
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragment
import at.privatra.sdk.ui.features.pin.BCUIPinViewEventOnNeedsAuthentication
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.features.provider.BCUiContextProviderImpl
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BluebuyNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.ExternalBrowserRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.LegalPageNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.navigation.PinNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.RootNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.WelcomePageNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressServiceImpl
import at.privatra.sdk.ui.presentation.views.bottomsheet.BCUiBottomSheetFragment
import at.privatra.sdk.ui.presentation.views.progress.ProgressDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
@Config(application = UiTestApp::class)
class SdkServicesTest {

    /**
     * The Robolectric application, which is the UiTestApp started for this test.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Runs the main looper and lets the SDK's worker threads work, until [done] holds (at most about 5 s). */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Unlike the shared settle, this runs only the looper's due tasks without advancing its clock,
     * for at most 50 rounds with a 100 ms sleep each.
     */
    private fun settle(done: () -> Boolean) {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(100)
        }
    }

    @Test
    fun navigationRequestsShowTheirScreensAndBackReturns() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        // Read before the SDK is added, so it can be compared once the activity pauses.
        val hostColor = activity.window.statusBarColor
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, BCUiPrivatraFragment.createInstance()).commitNow()
        val root = activity.supportFragmentManager.fragments.filterIsInstance<BCUiPrivatraFragment>().single()
        // Full screens go into the root's fragmentContainer; this returns whichever is there now.
        fun screen() = root.childFragmentManager.findFragmentById(R.id.fragmentContainer)
        // The root's view model raised the first screen (welcome) on its own.
        settle { screen() != null }

        // While the SDK is shown, the host's status bar has the SDK's colour.
        assertEquals(ContextCompat.getColor(activity, R.color.privatra_blue), activity.window.statusBarColor)

        // The navigation service is bound to this root fragment through its Koin parameter.
        val navigation = KoinContext.koin.get<NavigationService> { parametersOf(root) }
        // idle after each request lets the fragment transactions run before the assertions.
        fun go(request: NavigationRequest) = navigation.executeNavigationRequest(request).also { idle() }

        go(LegalPageNavigationRequest)
        assertTrue(screen() is BCUiLegalFragment)
        go(PinNavigationRequest(canGoBack = false, canSkipPin = false))
        assertTrue(screen() is BCUiPinFragment)
        go(BackNavigationRequest())
        assertTrue("this PIN screen cannot go back", screen() is BCUiPinFragment)
        // The true argument backs out of the PIN screen despite canGoBack false, returning to the
        // legal page beneath.
        go(BackNavigationRequest(true))
        assertTrue(screen() is BCUiLegalFragment)
        // The bluebuy screen opens on top of legal, and one plain back returns there.
        go(BluebuyNavigationRequest("VM-1"))
        assertTrue(screen() is BCUiBluebuyFragment)
        go(BackNavigationRequest())
        assertTrue(screen() is BCUiLegalFragment)

        val closed = mutableListOf<BCUiEvent>()
        // Records the bottom sheet's events, so the close posted on back can be checked.
        KoinContext.koin.get<NotificationRepository>().bottomSheetViewEvent.subscribe { closed.add(it) }
        go(BottomSheetWebViewNavigationRequest("Help", "https://help.example/pin/why"))
        // The sheet is a child fragment of the root, not a screen in the container, so screen()
        // stays on legal while it is open.
        val sheet = root.childFragmentManager.fragments.filterIsInstance<BCUiBottomSheetFragment>().single()
        assertTrue(sheet.currentContent is BCUiWebViewFragment)
        // Back closes the open sheet first, posting one close event and leaving legal in place.
        go(BackNavigationRequest())
        assertTrue(root.childFragmentManager.fragments.none { it is BCUiBottomSheetFragment })
        assertTrue(closed.single() is BottomSheetViewEventOnClose)
        assertTrue(screen() is BCUiLegalFragment)

        go(ExternalBrowserRequest("https://help.example/terms"))
        // The browser request starts an activity whose data is the URL; the shadow records it
        // instead of launching it.
        assertEquals("https://help.example/terms", shadowOf(activity).nextStartedActivity.dataString)

        // Root closes every screen opened on top of the first one.
        go(RootNavigationRequest())
        // Root empties the back stack, leaving welcome, the first screen, with zero entries.
        assertTrue(screen() is BCUiWelcomeFragment)
        assertEquals(0, root.childFragmentManager.backStackEntryCount)

        // Paused, the SDK gives the host its status bar colour back.
        controller.pause()
        assertEquals(hostColor, activity.window.statusBarColor)
    }

    @Test
    fun aPageThatMayPayGetsTheJavaScriptBridgeItPaysThrough() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, BCUiPrivatraFragment.createInstance()).commitNow()
        val root = activity.supportFragmentManager.fragments.filterIsInstance<BCUiPrivatraFragment>().single()
        settle { root.childFragmentManager.findFragmentById(R.id.fragmentContainer) != null } // the first screen
        // canPay true makes the page one that can pay, which should carry the JavaScript
        // interface.
        KoinContext.koin.get<NavigationService> { parametersOf(root) }
            .executeNavigationRequest(BottomSheetWebViewNavigationRequest(null, "https://mini.example/app", canPay = true))
        idle()
        // currentContent is the page inside the sheet; !! fails if the sheet shows nothing.
        val page = root.childFragmentManager.fragments.filterIsInstance<BCUiBottomSheetFragment>().single().currentContent!!
        // single fails unless the page holds exactly one WebView.
        val webView = allViews(page.requireView()).filterIsInstance<android.webkit.WebView>().single()
        assertNotNull(shadowOf(webView).getJavascriptInterface(BCUiVasWebViewFragment.JS_INTERFACE))
    }

    @Test
    @Config(qualifiers = "fr")
    fun theSdkLanguageHoldsWhileTheSdkIsShownAndTheHostsComesBackAfter() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, BCUiPrivatraFragment.createInstance()).commitNow()
        idle()
        // French is no SDK language: the SDK falls back to German.
        assertEquals("de", activity.resources.configuration.locales[0].language)
        // Pausing gives the host its own locale back.
        controller.pause()
        assertEquals("fr", activity.resources.configuration.locales[0].language)
    }

    @Test
    fun firstScreenIsWelcomeThenLegalThenPinOrAPinEventWhenTheAppHandlesThePin() {
        // PinService only raises requests on the ViewRequestImpl it is given; subscribing to it
        // captures them instead of navigating.
        val pinService = KoinContext.koin.get<PinService>()
        val requests = ViewRequestImpl<NavigationRequest>()
        val raised = mutableListOf<NavigationRequest>()
        requests.notifications.subscribe { raised.add(it) }

        // A new SDK with welcome and legal pages enabled (UiTestApp's configuration).
        pinService.toFirstView(requests)
        pinService.toLegalOrPinView(requests)
        pinService.toPinView(requests, canGoBack = true)
        assertEquals(WelcomePageNavigationRequest, raised[0])
        assertEquals(LegalPageNavigationRequest, raised[1])
        assertTrue((raised[2] as PinNavigationRequest).canGoBack)

        // With the app verifying the PIN, toPinView raises no navigation (raised stays at 3) and
        // posts a PIN event instead.
        BCUiSdk.setPinHandlingMode(BCUiPinHandlingMode.PINVERIFIEDBYAPP)
        val events = mutableListOf<BCUiEvent>()
        KoinContext.koin.get<NotificationRepository>().pinViewEvent.subscribe { events.add(it) }
        pinService.toPinView(requests)
        assertEquals(3, raised.size)
        // The SDK is still new (locked), so the app is asked to authenticate first.
        assertEquals(listOf(BCUIPinViewEventOnNeedsAuthentication), events)
        // Set back to the default mode that the other tests expect.
        BCUiSdk.setPinHandlingMode(BCUiPinHandlingMode.DEFAULT)
    }

    @Test
    fun progressDialogShowsAndHidesAndPostsLoadingEvents() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The SDK places its dialogs on the activity given by its context provider.
        BCUiSdk.setContextProvider(BCUiContextProviderImpl(activity))
        val bus = KoinContext.koin.get<NotificationRepository>()
        val posted = mutableListOf<BCUiEvent>()
        // A wrapper that records every posted event and forwards it to the real bus replaces the
        // binding; the finally block binds the real bus again even if an assertion fails.
        KoinContext.koin.loadModules(listOf(module {
            single<NotificationRepository> {
                object : NotificationRepository by bus {
                    override fun post(event: BCUiEvent) = posted.add(event).let { bus.post(event) }
                }
            }
        }))
        try {
            // Built by hand after the override, so Koin hands it the recording wrapper.
            val progress: ProgressService = ProgressServiceImpl(KoinContext.koin.get())
            // Waits for whatever the new service posts on start and drops it, so only the events
            // from the toggles below remain.
            settle { posted.isNotEmpty() }
            posted.clear()
            fun dialog() = activity.supportFragmentManager.fragments.filterIsInstance<ProgressDialog>().singleOrNull()

            // Each value on progressVisible shows or hides the dialog and posts a loading event
            // with the same flag.
            progress.progressVisible.accept(true)
            settle { dialog() != null }
            assertTrue(dialog()!!.isAdded)
            progress.progressVisible.accept(false)
            settle { dialog() == null }
            assertEquals(null, dialog())
            // Exactly one true event then one false, in the order of the toggles.
            assertEquals(listOf(true, false), posted.filterIsInstance<BCUiTrackingEventIsLoading>().map { it.isLoading })
            progress.dispose()
        } finally {
            KoinContext.koin.loadModules(listOf(module { single<NotificationRepository> { bus } }))
        }
    }

    @Test
    fun appGoesToTheForegroundAndBackground() {
        // Each blockingFirst below subscribes anew and takes the first value, which follows the
        // latest process event.
        val foreground = KoinContext.koin.get<LifecycleObserver>().isForeground()
        // Under Robolectric the process lifecycle is a LifecycleRegistry, so the test drives its
        // events directly.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(foreground.blockingFirst())
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertFalse(foreground.blockingFirst())
    }

    @Test
    fun paymentSoundAndVibrationOnlyWhenTheUserAllowsThem() {
        val device = KoinContext.koin.get<DeviceService>()
        // The default vibrator's shadow tells whether a vibration is running.
        val vibrator = shadowOf((app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator)

        // UiTestApp turns both off.
        device.playSound("YES")
        device.vibrate()
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        assertFalse(vibrator.isVibrating)

        BCUiSdk.setPlaySound(true)
        BCUiSdk.setVibrate(true)
        device.playSound("YES")
        device.playSound("NO")
        device.vibrate()
        // YES plays TONE_PROP_ACK and NO plays TONE_PROP_NACK, in call order.
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_PROP_NACK), ShadowToneGenerator.getPlayedTones().map { it.type() })
        assertTrue(vibrator.isVibrating)
    }

    @Test
    fun paymentNotificationOnlyWhenTheAppMayPostNotifications() {
        val service = KoinContext.koin.get<NotificationService>()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The channel is created first, so a notification has a channel to post to.
        service.createNotificationChannel(app)
        service.schedulePaymentSuccess(app, "Corner Café", "3.50 €")
        // Without the POST_NOTIFICATIONS permission, nothing is posted.
        assertTrue(notifications.allNotifications.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.schedulePaymentSuccess(app, "Corner Café", "3.50 €")
        // single fails unless exactly one notification was posted after the grant.
        val notification = shadowOf(notifications.allNotifications.single())
        assertEquals("Payment successful", notification.contentTitle)
        // The text joins the two arguments with a middle dot.
        assertEquals("Corner Café · 3.50 €", notification.contentText)
    }
}
