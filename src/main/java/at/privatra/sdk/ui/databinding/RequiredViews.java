/*
 * Finds a child view by id for the bindings. A missing view becomes a NullPointerException naming
 * the id's resource, so a layout mismatch fails while binding instead of later.
 */
package at.privatra.sdk.ui.databinding;

import android.view.View;

import androidx.viewbinding.ViewBindings;

/** Looks up the views of the hand-written bindings in this package. */
final class RequiredViews {
    private RequiredViews() {
    }

    /** The view with this id under rootView; a layout without it is an error. */
    static <T extends View> T find(View rootView, int id) {
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) {
            // Resources.getResourceName throws NotFoundException if the id itself is unknown.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
