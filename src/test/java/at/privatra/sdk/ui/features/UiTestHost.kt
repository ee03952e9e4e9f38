/*
 * Hosts the UI tests: UiTestApp clears the SDK singletons and starts the token, bluetooth and UI
 * SDKs against in-process test backends, and top-level helpers drive the screens as a user would.
 * Screens are read by their shown text across the activity window and any open dialogs, and clicks
 * climb to the nearest clickable parent. settle is the common wait: it advances the main looper's
 * clock and sleeps so the SDK's worker threads run, returning as soon as a condition holds. Other
 * helpers reach fragments nested in child managers, the bottom sheets' web pages, the event bus,
 * permission answers and a ready wallet.
 */
package at.privatra.sdk.ui.features

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.bluetooth.stub.VendingBackend
import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.token.BCDomain
import at.privatra.sdk.token.BCLegal
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.stub.AndroidKeyStoreStandIn
import at.privatra.sdk.token.stub.TokenBackend
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragmentImpl
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.views.bottomsheet.BCUiBottomSheetFragment
import org.koin.dsl.module
import android.content.Context
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration
import java.util.Collections

/** The host app of the ui tests: token SDK against the backend stand-in, then the UI SDK. */
class UiTestApp : Application() {
    /**
     * The keystore replacement is installed and the old singletons cleared before any SDK inits;
     * the SDKs then start in the order token, bluetooth, UI.
     */
    override fun onCreate() {
        super.onCreate()
        applicationInfo.nonLocalizedLabel = "UI test" // a host app has a name (the token SDK sends it)
        AndroidKeyStoreStandIn.install()
        // A new device for each test: no token or bluetooth SDK singletons left over from an earlier test
        listOf(BCTokenManager.Instance::class.java.getDeclaredField("sharedImpl"), BCBluetoothManager.Instance::class.java.getDeclaredField("sharedImpl"),
            Class.forName("at.privatra.sdk.token.BCTokenCardStorage").getDeclaredField("instance"))
            .forEach { it.isAccessible = true; it.set(null, null) }
        // The reset callbacks do nothing; the token SDK is pointed at TokenBackend's domain.
        BCTokenManager.Instance.init(this, BCTokenManager.Environment.STAGING, object : BCTokenManager.BCTokenResetCallback {
            override fun onReset() {}
            override fun onResetInvalidKeystore() {}
            override fun onError(exception: BCTokenException) {}
        }, BCDomain.BCE, backend.domain())
        // The bluetooth SDK talks to VendingBackend's base URL.
        BCBluetoothManager.Instance.init(this, BCBluetoothManager.Environment.STAGING, vending.baseUrl())
        startUiSdk(this)
    }

    companion object {
        /**
         * Both backends are lazy companion values, so each starts once and then serves every test
         * in the JVM while the devices are new.
         */
        val backend: TokenBackend by lazy { TokenBackend.start() }
        val vending: VendingBackend by lazy { VendingBackend() }
    }
}

/** The UI SDK on new singletons bound to [app], as in a new process of the host app (the device's storage stays). */
fun startUiSdk(app: Application) {
    // Welcome and legal pages are on, so a first start shows both before the PIN.
    val config = BCUiConfig(sdkHost = "test", enableWelcomePage = true, enableLegalPage = true)
    // Fixed terms whose body "Use it well." is what the flow test waits for on the legal page.
    val legal = object : BCCustomLegalProvider { override fun getLegal() = BCLegal(1, "Terms", "Use it well.", null) }
    BCUiSdk.initialize(app, config, legal)
    // The SDK's Koin lives as long as the JVM: each start begins from new singletons bound to its own app
    KoinContext.koin.unloadModules(InjectionModules.modules)
    // The app is bound as both Application and Context next to the SDK's modules; allowOverride
    // lets these replace the previous test's bindings.
    KoinContext.koin.loadModules(listOf(module { single<Application> { app }; single<Context> { app } }) + InjectionModules.modules, allowOverride = true)
    // Runs again so the SDK is initialised on the modules just loaded.
    BCUiSdk.initialize(app, config, legal)
    // Biometrics, vibration and sound are off, so PIN entry goes through the keypad and
    // SdkServicesTest starts from silence.
    BCUiSdk.setUseBiometrics(false)
    BCUiSdk.setVibrate(false)
    BCUiSdk.setPlaySound(false)
}

/** Main looper and the SDK's worker threads, until [done] holds (or about 10 s). */
fun settle(done: () -> Boolean = { false }) = settle(100, done)

/**
 * Each round advances the main looper by 100 ms, checks done, then sleeps 100 ms for worker
 * threads. The default done never holds, so settle(n) always runs all n rounds, about 0.2 s each.
 */
fun settle(rounds: Int, done: () -> Boolean = { false }) {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        Thread.sleep(100)
    }
}

/**
 * commitNow adds the SDK's root fragment before returning, so its view exists at once.
 */
fun startSdk(): FragmentActivity {
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, BCUiPrivatraFragment.createInstance()).commitNow()
    return activity
}

/**
 * Collects the non-blank texts of shown TextViews depth-first; a view that is not shown drops its
 * whole subtree.
 */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The activity's window and the dialogs shown over it. */
fun FragmentActivity.windows(): List<View> = listOf(window.decorView) +
    org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

/**
 * The window comes first and the dialogs after it, so dialog texts come last.
 */
fun FragmentActivity.screenTexts() = windows().flatMap { texts(it) }

fun FragmentActivity.shows(text: String) = screenTexts().any { it.contains(text) }

/**
 * Answers the last permission request as the platform does, which also closes it (else a new request gets an empty answer
 * at once): each permission gets [result]; null, an interrupted request, carries no results.
 */
fun FragmentActivity.answerPermissionRequest(result: Int?) {
    val asked = shadowOf(this).lastRequestedPermission
    // dispatchRequestPermissionsResult is a hidden Activity method and is called by reflection
    // with the request code and an Intent of names and results; a null result passes a null
    // Intent.
    ReflectionHelpers.callInstanceMethod<Any?>(this, "dispatchRequestPermissionsResult",
        ClassParameter.from(Int::class.javaPrimitiveType, asked.requestCode),
        ClassParameter.from(Intent::class.java, result?.let { Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size) { result }) }))
}

/**
 * Waits up to 100 rounds, prints the shown texts when the text never appears, and returns whether
 * it shows now.
 */
fun FragmentActivity.waitFor(text: String): Boolean {
    settle { shows(text) }
    if (!shows(text)) System.err.println("\"$text\" not shown; screen: ${screenTexts()}")
    return shows(text)
}

/** The last shown view with [text] (buttons come after titles). */
fun find(view: View, text: String): View? =
    allViews(view).lastOrNull { it is TextView && it.isShown && it.text?.toString() == text }

/**
 * Depth-first: each fragment comes before those in its child manager.
 */
fun allFragments(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
    fm.fragments.flatMap { listOf(it) + allFragments(it.childFragmentManager) }

/** The visible fragment of type [T] anywhere in the activity. */
inline fun <reified T> FragmentActivity.screen(): T? =
    allFragments(supportFragmentManager).filter { it.isVisible }.filterIsInstance<T>().firstOrNull()

/** The URLs of the web pages on top of the open bottom sheets. */
fun FragmentActivity.sheetUrls() = allFragments(supportFragmentManager).filterIsInstance<BCUiBottomSheetFragment>()
    .filter { !it.isClosed }.mapNotNull { (it.currentContent as? BCUiWebViewFragmentImpl)?.url }

/**
 * Each character is clicked by its label, so a PIN may only use characters shown as keys.
 */
fun FragmentActivity.type(pin: String) = pin.forEach { click(it.toString()) }

fun FragmentActivity.click(text: String) {
    // Windows are searched top-most first, so a dialog's view wins over the activity's; with no
    // match it fails, listing the shown texts.
    var view: View? = windows().reversed().firstNotNullOfOrNull { find(it, text) } ?: error("no \"$text\" in ${screenTexts()}")
    // If no ancestor has a listener, view ends as null and nothing is clicked.
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View // rows take the click
    view?.performClick()
    // Three rounds let the click's effects run before the next step.
    settle(3)
}

/** Every event posted on the SDK's bus from now on. */
fun recordEvents(): List<BCUiEvent> {
    // Synchronized, so adds from any thread are serialised with the test's reads.
    val events = Collections.synchronizedList(mutableListOf<BCUiEvent>())
    val bus = KoinContext.koin.get<NotificationRepository>()
    // Only these streams are recorded; events on other streams of the repository are missed.
    listOf(bus.cardViewEvent, bus.pinViewEvent, bus.paymentViewEvent, bus.vasWebViewEvent, bus.genericChooserViewEvent,
        bus.scanViewEvent, bus.settingsViewEvent, bus.webViewEvent, bus.bluebuyViewEvent, bus.tutorialEvent)
        .forEach { stream -> stream.subscribe { events.add(it) } }
    return events
}

/** A registered wallet with [pin] whose terms are accepted, as after a first start; returns its reference. */
fun registerWallet(pin: String): String {
    val token = BCTokenManager.Instance.get()
    // Stays null until a callback answers; true only on success.
    var done: Boolean? = null
    token.setupPin(pin.toByteArray(), "test", false, object : BCTokenManager.BCTokenResultCallback<Boolean> {
        override fun onResult(result: Boolean) { done = result }
        override fun onError(exception: BCTokenException) { done = false }
    })
    // The callback may come from a worker thread, so the looper and threads run until it answers.
    settle { done != null }
    check(done == true) { "PIN set-up failed" }
    // Accepting the terms and locking leave the token as after a finished first start, so the SDK
    // next asks for the PIN.
    token.acceptLegalTerms()
    token.lock()
    return token.privaTraID
}

/**
 * The view first, then its descendants depth-first in child order; find relies on this order to
 * take the last match.
 */
fun allViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()
