/*
 * Robolectric tests of single SDK screens and of the platform permission providers, each screen
 * hosted in a plain FragmentActivity. Most tests build a fragment, add it through host, and then
 * drive it by its visible text, by detach and attach transactions, or by calling its WebView's
 * JavaScript bridge directly. They check the result in recorded view events, in view visibility,
 * or in relays taken from the Koin graph that UiTestApp sets up. The permission test starts the
 * whole SDK and takes each provider through its rationale dialog and a shadow answer to the system
 * request.
 */
package at.privatra.sdk.ui.features

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager
import android.location.LocationManager
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.business.models.BCUiBluetoothNotAvailableError
import at.privatra.sdk.ui.business.models.BCUiCameraPermissionError
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiLocationPermissionError
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyFragmentImpl
import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEventOnSelected
import at.privatra.sdk.ui.features.legal.BCUiLegalFragment
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnClose
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOverlayWebView
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragment
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.views.bottomsheet.BCUiBottomSheetFragment
import com.jakewharton.rxrelay3.BehaviorRelay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = UiTestApp::class)
class FeatureScreensTest {

    /**
     * Builds and resumes an activity, then adds the fragment to its content view with commitNow so
     * it is attached before this returns. It calls settle(3) before handing the activity back, so
     * callers can look for the fragment's views at once.
     */
    private fun host(fragment: Fragment): FragmentActivity =
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get().also {
            it.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
            settle(3)
        }

    @Test
    fun genericChooserPostsTheChosenIndex() {
        // Recording starts before the fragment exists, so no early event is missed.
        val events = recordEvents()
        val activity = host(GenericChooserFragment.createInstance("Pay with", listOf(GenericChooserModel("Card A", null), GenericChooserModel("Card B", null))))
        assertTrue(activity.waitFor("Pay with"))
        activity.click("Card B")
        settle { events.isNotEmpty() }
        // Card B is the second model, so the posted index must be 1; single() also fails if the
        // click posted more than one event.
        assertEquals(1, (events.single() as GenericChooserViewEventOnSelected).index)
    }

    @Test
    fun genericChooserMadeWithoutAListShowsTheListGivenLaterAlsoInANewView() {
        // Made with a null list, so the chooser has nothing to show until update hands it one
        // after it is hosted.
        val chooser = GenericChooserFragment.createInstance("Pay with", null)
        val activity = host(chooser)
        chooser.update(listOf(GenericChooserModel("Card A", null)))
        assertTrue(activity.waitFor("Card A"))
        // The view is made again (the host switches away and back): the list stays.
        activity.supportFragmentManager.beginTransaction().detach(chooser).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(chooser).commitNow()
        assertTrue(activity.waitFor("Card A"))
    }

    @Test
    fun blueBuyFollowsItsProgressOnlyWhileItHasAView() {
        val blueBuy = BCUiBluebuyFragmentImpl.createInstance(null)
        val activity = host(blueBuy)
        // The cast to BehaviorRelay is what lets the test ask whether anything subscribes; it
        // fails if the repository exposes another type.
        val scanning = KoinContext.koin.get<BlueBuyRepository>().isScanning as BehaviorRelay<*>
        assertTrue(scanning.hasObservers())
        // Detaching destroys the view but keeps the fragment, so the subscription must end with
        // the view and start again when attach makes a new one.
        activity.supportFragmentManager.beginTransaction().detach(blueBuy).commitNow()
        assertFalse(scanning.hasObservers())
        activity.supportFragmentManager.beginTransaction().attach(blueBuy).commitNow()
        assertTrue(scanning.hasObservers())
    }

    @Test
    fun vasBridgeForwardsThePagesCalls() {
        val events = recordEvents()
        val fragment = BCUiVasWebViewFragment.createInstance(null, true)
        host(fragment)
        // Finds the WebView by walking the fragment's view tree; single() requires exactly one.
        val webView = fragment.requireView().let { allViews(it) }.filterIsInstance<WebView>().single()
        // The shadow WebView keeps the objects given to addJavascriptInterface, so the bridge is
        // fetched under JS_INTERFACE and called the way the page's script would call it.
        val bridge = shadowOf(webView).getJavascriptInterface(BCUiVasWebViewFragment.JS_INTERFACE) as at.privatra.sdk.ui.features.vas.VasWebViewJSBridge
        // heightInPercent arrives as the JSON string "60" and must come out as the number 60 in
        // the event.
        bridge.native_bc_open_webview_overlay_with_url("""{"url":"https://vas.example/deal","title":"Deal","heightInPercent":"60"}""")
        bridge.native_bc_close_miniapp()
        // Waits for both events; the checks below require them in the order of the calls.
        settle { events.size >= 2 }
        val overlay = events[0] as BCUiVasWebViewEventOnOverlayWebView
        assertEquals(listOf("https://vas.example/deal", "Deal", 60), listOf(overlay.url, overlay.title, overlay.heightInPercent))
        assertTrue(events[1] is BCUiVasWebViewEventOnClose)
    }

    @Test
    fun vasPageHidesAndShowsTheNavigationOfItsBottomSheet() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The page is pushed into a bottom sheet because the navigation it hides and shows belongs
        // to that sheet, not to the page.
        val page = BCUiVasWebViewFragment.createInstance(null, true)
        val sheet = BCUiBottomSheetFragment.createInstance(null, 95).apply { push("Deal", page) }
        // The sheet is added with no container id and committed at once, so both the sheet's and
        // the page's views exist before the bridge is looked up.
        activity.supportFragmentManager.beginTransaction().add(sheet, null).commitNow()
        settle(3)
        val bridge = shadowOf(allViews(page.requireView()).filterIsInstance<WebView>().single())
            .getJavascriptInterface(BCUiVasWebViewFragment.JS_INTERFACE) as at.privatra.sdk.ui.features.vas.VasWebViewJSBridge
        val navigation = sheet.requireView().findViewById<android.view.View>(at.privatra.sdk.ui.R.id.bottomSheetNavigation)
        bridge.native_bc_hide_navigation()
        settle(3)
        // Hiding must set the sheet's navigation to GONE, not INVISIBLE; showing must bring it
        // back to VISIBLE.
        assertEquals(android.view.View.GONE, navigation.visibility)
        bridge.native_bc_show_navigation()
        settle(3)
        assertEquals(android.view.View.VISIBLE, navigation.visibility)
    }

    @Test
    fun providersAskForTheirPermissionAndReportTheResult() {
        val activity = startSdk()
        settle(3)
        val providers = KoinContext.koin.get<ProviderRepository>()
        // ask runs one provider request with callbacks that store true on success or the error on
        // failure. It then confirms the rationale, answers the system request and waits until one
        // of the callbacks has run.
        fun ask(request: (() -> Unit, (BCUiError) -> Unit) -> Unit, grant: Boolean): Any? {
            var result: Any? = null
            request({ result = true }, { result = it })
            assertTrue(activity.waitFor("needs"))
            activity.click("Continue") // the rationale dialog
            val asked = shadowOf(activity).lastRequestedPermission
            // a first refusal, after which the system would explain a new request (not a permanent one)
            if (!grant) asked.requestedPermissions.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, true) }
            activity.answerPermissionRequest(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)
            settle { result != null }
            return result
        }
        // A refusal maps to an error per provider: camera gives BCUiCameraPermissionError and
        // bluetooth gives BCUiBluetoothNotAvailableError, while a grant gives true. Each provider
        // is asked twice, so a first refusal must not block a later request.
        assertEquals(BCUiCameraPermissionError, ask(providers.cameraProvider!!::requestCameraPermission, false))
        assertEquals(true, ask(providers.cameraProvider!!::requestCameraPermission, true))
        assertEquals(BCUiBluetoothNotAvailableError, ask(providers.bluetoothProvider!!::requestBluetoothPermission, false))
        assertEquals(true, ask(providers.bluetoothProvider!!::requestBluetoothPermission, true))
        assertEquals(true, ask(providers.locationProvider!!::requestLocationPermission, true))
        // Android 12 ignores a request for fine location without coarse
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Granted, but location services are off: each caller still gets an answer (no default location is set)
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        shadowOf(activity.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val answers = mutableListOf<Any>()
        // Both callbacks of each call add to the same list, so a call that answers twice or never
        // is caught by the count.
        providers.locationProvider!!.getLocation({ answers.add(it) }, { answers.add(it) })
        providers.locationProvider!!.requestLocationService({ answers.add(true) }, { answers.add(it) })
        settle { answers.size == 2 }
        // Both calls report BCUiLocationPermissionError even though the permissions are granted.
        assertEquals(listOf(BCUiLocationPermissionError, BCUiLocationPermissionError), answers)
    }

    @Test
    fun backPressGoesBack() {
        val activity = startSdk()
        assertTrue(activity.waitFor("Welcome"))
        activity.click("Continue")
        // Waits until the Continue on the welcome screen has led on to the legal screen.
        settle { activity.screen<BCUiLegalFragment>() != null }
        val sdk = activity.supportFragmentManager.fragments.filterIsInstance<BCUiPrivatraFragment>().single()
        // True means the SDK fragment handled the press itself and stepped back from the legal
        // screen to the welcome screen.
        assertTrue(sdk.onBackPressed())
        settle { activity.screen<BCUiWelcomeFragment>() != null }
        assertNotNull(activity.screen<BCUiWelcomeFragment>())
    }
}
