/*
 * Wraps bcui_fragment_generic_chooser: a LinearLayout root with a title TextView, a RecyclerView
 * and a FrameLayout loading container. bind takes all three children by id from a given tree and
 * hands them to the private constructor. Both inflate overloads inflate the layout unattached,
 * optionally add it to a parent, and then call bind.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import at.privatra.sdk.ui.R;

/**
 * View binding of {@code res/layout/bcui_fragment_generic_chooser.xml}, written by hand in the form the view-binding generator
 * gives: one field per view the code uses, found by its id.
 */
public final class BcuiFragmentGenericChooserBinding implements ViewBinding {
    /**
     * This is the same object getRoot returns, typed by the cast in bind.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView title;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final FrameLayout loadingContainer;

    /**
     * Being private, the constructor can only be reached through bind, so the order of arguments
     * there must match the order of these parameters.
     */
    private BcuiFragmentGenericChooserBinding(@NonNull LinearLayout rootView, @NonNull TextView title, @NonNull RecyclerView recyclerView, @NonNull FrameLayout loadingContainer) {
        this.rootView = rootView;
        this.title = title;
        this.recyclerView = recyclerView;
        this.loadingContainer = loadingContainer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * A null parent means the root's layout_* attributes are ignored, and the returned tree is
     * detached.
     */
    @NonNull
    public static BcuiFragmentGenericChooserBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BcuiFragmentGenericChooserBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with parent but attachToRoot false gives the root parent-based layout params,
        // and the explicit addView below attaches it.
        View root = inflater.inflate(R.layout.bcui_fragment_generic_chooser, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BcuiFragmentGenericChooserBinding bind(@NonNull View rootView) {
        // The root must be a LinearLayout or this cast throws. The three children are then
        // resolved by id.
        return new BcuiFragmentGenericChooserBinding(
                (LinearLayout) rootView,
                RequiredViews.find(rootView, R.id.title),
                RequiredViews.find(rootView, R.id.recyclerView),
                RequiredViews.find(rootView, R.id.loadingContainer));
    }
}
