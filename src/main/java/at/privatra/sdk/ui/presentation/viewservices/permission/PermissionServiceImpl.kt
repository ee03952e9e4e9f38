package at.privatra.sdk.ui.presentation.viewservices.permission

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import timber.log.Timber

/**
 * ----- implementation ------
 **/


class PermissionServiceImpl(
    private val fragment: Fragment? = null
) : PermissionService {


    /**
     * ----- members -----
     **/

    private var currentRequest: PermissionRequest? = null
    private val disposables = CompositeDisposable()
    /**
     * registerForActivityResult must run before the fragment is created, so this service has to be
     * constructed during fragment setup. Without a fragment the launcher is null.
     */
    private val permissionLauncher = fragment?.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { onPermissionResult(it) }


    /**
     * ----- service methods ------
     **/

    override fun isPermissionGranted(permission: String): Boolean {
        // Returns false when there is no fragment or it is not attached to an activity.
        return getHostActivity()?.applicationContext?.let { context ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        } ?: false
    }

    override fun subscribePermissionRequest(viewRequest: ViewRequest<PermissionRequest>) {
        disposables.add(
            viewRequest
                .notifications
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { permissionRequest ->
                    Timber.d("Permission request $permissionRequest was received")
                    requestPermissions(permissionRequest)
                }
        )
    }

    override fun dispose() {
        disposables.dispose()
    }

    override fun isDisposed(): Boolean {
        return disposables.isDisposed
    }


    /**
     * ----- internal -----
     **/

    private fun requestPermissions(request: PermissionRequest) {
        // When no host activity is present, nothing is stored and the callback is never invoked.
        getHostActivity()?.apply {
            // Kept so onPermissionResult, which only receives the result map, can reach this
            // request's callback. A later request replaces it.
            currentRequest = request

            // reduce permissions to requests only if needed
            val requiredPermissions = request.permissions.filter { permission ->
                permission.isNotBlank() &&
                    ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
            }

            // check if necessary
            if (requiredPermissions.isEmpty()) {
                request.result(PermissionRequest.PermissionResult.GRANTED)
            }
            // present rationale, also for a permission refused before (the system would show a
            // rationale); whether a refusal is permanent is known only from the answer
            else if (request.askPermissionRationale) {
                request.result(PermissionRequest.PermissionResult.ASK_PERMISSION_RATIONALE)
            }
            // rationale if any is accepted, ask for permission
            else {
                permissionLauncher?.launch(requiredPermissions.toTypedArray())
            }
        }
    }

    private fun onPermissionResult(results: Map<String, Boolean>) {
        // All values must be true. An empty map, as returned when the request is interrupted,
        // grants nothing and reports DENIED. A refusal after which the system shows no rationale
        // is permanent: the system no longer asks the user.
        if (results.isNotEmpty() && results.values.filter { isGranted -> isGranted }.size == results.size) {
            currentRequest?.result?.invoke(PermissionRequest.PermissionResult.GRANTED)
        } else if (getHostActivity()?.let { activity ->
                results.any { (permission, isGranted) -> !isGranted && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) }
            } == true) {
            currentRequest?.result?.invoke(PermissionRequest.PermissionResult.PERMANENTLY_DENIED)
        } else {
            currentRequest?.result?.invoke(PermissionRequest.PermissionResult.DENIED)
        }
    }

    private fun getHostActivity(): FragmentActivity? = fragment?.activity
}
