/*
 * Holds the permissions to request, a flag to report a rationale step first, and a callback for
 * the outcome.
 */
package at.privatra.sdk.ui.presentation.viewservices.permission

class PermissionRequest(
    val permissions: Array<String>,
    val askPermissionRationale: Boolean = false,
    val result: (PermissionResult) -> Unit
) {
    enum class PermissionResult {
        GRANTED,
        DENIED,
        ASK_PERMISSION_RATIONALE,
        PERMANENTLY_DENIED
    }
}
