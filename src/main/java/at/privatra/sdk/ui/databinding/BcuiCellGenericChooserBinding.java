/*
 * Inflates or binds the chooser cell layout, and exposes its root LinearLayout and its image and
 * title views as fields.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import at.privatra.sdk.ui.R;

/**
 * View binding of {@code res/layout/bcui_cell_generic_chooser.xml}, written by hand in the form the view-binding generator
 * gives: one field per view the code uses, found by its id.
 */
public final class BcuiCellGenericChooserBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView image;

    @NonNull
    public final TextView title;

    /**
     * The constructor is private, so instances come only from inflate or bind.
     */
    private BcuiCellGenericChooserBinding(@NonNull LinearLayout rootView, @NonNull ImageView image, @NonNull TextView title) {
        this.rootView = rootView;
        this.image = image;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BcuiCellGenericChooserBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the layout's own layout_ attributes are ignored, because
        // LayoutInflater needs a parent to build layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BcuiCellGenericChooserBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false returns the layout's own root, which bind needs; the
        // parent, if given, only supplies layout params.
        View root = inflater.inflate(R.layout.bcui_cell_generic_chooser, parent, false);
        // attachToParent with a null parent is ignored, and the view stays unattached.
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BcuiCellGenericChooserBinding bind(@NonNull View rootView) {
        // The cast throws ClassCastException if rootView is not a LinearLayout.
        return new BcuiCellGenericChooserBinding(
                (LinearLayout) rootView,
                RequiredViews.find(rootView, R.id.image),
                RequiredViews.find(rootView, R.id.title));
    }
}
