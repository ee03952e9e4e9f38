/*
 * Checks, under Robolectric, that requests raised on a ViewRequestImpl reach the screen through
 * services bound to a fragment. Message requests become dialog fragments in the host's child
 * fragment manager. Permission requests reach the system permission dialog, and each answer comes
 * back as one PermissionResult. Each test builds a fresh activity with the host committed into it,
 * subscribes a service to its own ViewRequestImpl, raises requests, and calls idle so that posted
 * main-thread work runs before each assertion.
 */
package at.privatra.sdk.ui.presentation

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiDialogModel.ActionModel
import at.privatra.sdk.ui.features.answerPermissionRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.DismissRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest.PermissionResult
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionServiceImpl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewServicesTest {

    class HostFragment : Fragment() {
        val permissionService = PermissionServiceImpl(this)
    }

    /**
     * setup() takes the activity to resumed, so the host commit below and the dialogs shown later
     * run against a live activity.
     */
    private val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * commitNow attaches the host synchronously, so its childFragmentManager and permission
     * service are ready when a test subscribes.
     */
    private val host = HostFragment().also { activity.supportFragmentManager.beginTransaction().add(it, "host").commitNow() }

    /**
     * Robolectric holds posted main-looper work until idled, so without an idle after each raise
     * or answer the dialogs and callbacks would not exist yet at the assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dialogs() = host.childFragmentManager.fragments.filterIsInstance<DialogFragment>()

    /**
     * Searches depth-first and returns the first TextView whose text equals text exactly, or null
     * when there is none. Buttons are TextViews too, so this also finds them by their label.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun dialogModel(vararg buttons: ActionModel) =
        BCUiDialogModel(R.drawable.bcui_ic_error, R.color.privatra_blue, title = "Remove account", message = "Really?", buttons = buttons.toList())

    @Test
    fun dialogButtonClosesTheDialogAndRunsItsActionAndDismissClosesEveryDialog() {
        val requests = ViewRequestImpl<MessageRequest>()
        MessageServiceImpl(host).subscribeMessageRequests(requests)
        var removed = 0
        // The action counts its calls, so the assertion further down proves the click ran it
        // exactly once.
        val remove = ActionModel("Remove", ActionModel.Type.ERROR).apply { action = { removed++ } }

        // Raised off the main thread, as the view models and providers do.
        Thread { requests.raise(DialogRequest(dialogModel(ActionModel("Cancel", ActionModel.Type.SECONDARY), remove))) }
            .apply { start(); join() }
        idle()
        val dialog = dialogs().single()
        // The !! fails the test when the model's message is not on screen.
        find(dialog.requireView(), "Really?")!!
        find(dialog.requireView(), "Remove")!!.performClick()
        idle()
        assertEquals(1, removed)
        // With no dialog left, the click has also closed the dialog it belongs to.
        assertEquals(0, dialogs().size)

        requests.raise(DialogRequest(dialogModel()))
        requests.raise(DialogRequest(dialogModel()))
        idle()
        // Two requests give two dialogs at once, so the DismissRequest that follows must close
        // both, not only the latest.
        assertEquals(2, dialogs().size)
        requests.raise(DismissRequest)
        idle()
        assertEquals(0, dialogs().size)
    }

    @Test
    fun permissionRequestReachesTheSystemDialogAndItsResultTheCallback() {
        val requests = ViewRequestImpl<PermissionRequest>()
        host.permissionService.subscribePermissionRequest(requests)
        val results = mutableListOf<PermissionResult>()

        requests.raise(PermissionRequest(arrayOf(Manifest.permission.CAMERA)) { results.add(it) })
        idle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // Granting in the shadow makes the app's granted state agree with the answer given next.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.answerPermissionRequest(PackageManager.PERMISSION_GRANTED)
        idle()
        assertEquals(listOf(PermissionResult.GRANTED), results)

        // An ungranted permission with askPermissionRationale asks the caller first, also one the user refused
        // before (the system would show a rationale); without it, that one is asked for again.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        requests.raise(PermissionRequest(arrayOf(Manifest.permission.BLUETOOTH_SCAN), askPermissionRationale = true) { results.add(it) })
        requests.raise(PermissionRequest(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), askPermissionRationale = true) { results.add(it) })
        requests.raise(PermissionRequest(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)) { results.add(it) })
        idle()
        val again = shadowOf(activity).lastRequestedPermission
        // BLUETOOTH_SCAN never reaches the system. The two rationale requests end in
        // ASK_PERMISSION_RATIONALE, so only the request without askPermissionRationale is shown.
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), again.requestedPermissions)
        // A request interrupted before the user answers (no results) grants nothing.
        activity.answerPermissionRequest(null)
        // The interrupted request is expected to report DENIED, the fourth entry of the list
        // checked at the end.
        idle()
        // Refused, and the system would show a rationale: asking again may help. Refused with none: permanently.
        for (rationale in listOf(true, false)) {
            // The first pass refuses with a rationale and gives DENIED. The second refuses without
            // one and gives PERMANENTLY_DENIED.
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, rationale)
            requests.raise(PermissionRequest(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)) { results.add(it) })
            idle()
            activity.answerPermissionRequest(PackageManager.PERMISSION_DENIED)
            idle()
        }
        // There is one result per request, in order: CAMERA granted, two rationale asks, the
        // interrupted request, then the two refusals.
        assertEquals(listOf(PermissionResult.GRANTED, PermissionResult.ASK_PERMISSION_RATIONALE, PermissionResult.ASK_PERMISSION_RATIONALE,
            PermissionResult.DENIED, PermissionResult.DENIED, PermissionResult.PERMANENTLY_DENIED), results)
    }
}
