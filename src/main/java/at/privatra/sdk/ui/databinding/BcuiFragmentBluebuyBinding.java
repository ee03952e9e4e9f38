/*
 * Wraps an inflated bcui_fragment_bluebuy tree and holds direct references to its FrameLayout root
 * and two child FrameLayouts. Both inflate overloads build the tree and then hand it to bind. bind
 * can also take a tree that already exists, and it is the one place where references are taken and
 * the private constructor is called.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import at.privatra.sdk.ui.R;

/**
 * View binding of {@code res/layout/bcui_fragment_bluebuy.xml}, written by hand in the form the view-binding generator
 * gives: one field per view the code uses, found by its id.
 */
public final class BcuiFragmentBluebuyBinding implements ViewBinding {
    /**
     * This is the same object that getRoot returns. Its FrameLayout type comes from the cast in
     * bind.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout fragmentContainer;

    @NonNull
    public final FrameLayout loadingContainer;

    /**
     * The constructor is private, so bind is the only way to get an instance, and every final
     * field is set before a caller sees it.
     */
    private BcuiFragmentBluebuyBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout fragmentContainer, @NonNull FrameLayout loadingContainer) {
        this.rootView = rootView;
        this.fragmentContainer = fragmentContainer;
        this.loadingContainer = loadingContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * With a null parent, the inflater drops the root's layout_* attributes, and the tree is
     * returned detached.
     */
    @NonNull
    public static BcuiFragmentBluebuyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BcuiFragmentBluebuyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build layout params from parent
        // while the check below decides whether to attach.
        View root = inflater.inflate(R.layout.bcui_fragment_bluebuy, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BcuiFragmentBluebuyBinding bind(@NonNull View rootView) {
        // The cast throws ClassCastException if the layout's root is not a FrameLayout. Each child
        // is resolved by its id through RequiredViews.find.
        return new BcuiFragmentBluebuyBinding(
                (FrameLayout) rootView,
                RequiredViews.find(rootView, R.id.fragmentContainer),
                RequiredViews.find(rootView, R.id.loadingContainer));
    }
}
