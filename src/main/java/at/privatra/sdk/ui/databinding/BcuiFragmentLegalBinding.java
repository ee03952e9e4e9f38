/*
 * Exposes the views of bcui_fragment_legal: a LinearLayout root, which also serves as
 * legalRootContainer, plus a title, a ScrollView around a text view, and a button. bind builds
 * every field from one tree, and both inflate overloads route through it. Because the container
 * field is the root itself, any change made through legalRootContainer also applies to getRoot.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.material.button.MaterialButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import at.privatra.sdk.ui.R;

/**
 * View binding of {@code res/layout/bcui_fragment_legal.xml}, written by hand in the form the view-binding generator
 * gives: one field per view the code uses, found by its id.
 */
public final class BcuiFragmentLegalBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * This is always the same object as rootView, assigned by bind from the root rather than found
     * by id.
     */
    @NonNull
    public final LinearLayout legalRootContainer;

    @NonNull
    public final TextView title;

    /**
     * The ScrollView and the text TextView are separate fields, so code can reach the scrolling
     * container apart from the text inside it.
     */
    @NonNull
    public final ScrollView scrollViewContainer;

    @NonNull
    public final TextView text;

    @NonNull
    public final MaterialButton button;

    /**
     * title and text share the TextView type and are positional, so their order in bind must match
     * this list.
     */
    private BcuiFragmentLegalBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout legalRootContainer, @NonNull TextView title, @NonNull ScrollView scrollViewContainer, @NonNull TextView text, @NonNull MaterialButton button) {
        this.rootView = rootView;
        this.legalRootContainer = legalRootContainer;
        this.title = title;
        this.scrollViewContainer = scrollViewContainer;
        this.text = text;
        this.button = button;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Delegates with a null parent and no attachment, which leaves the root's layout_* attributes
     * unapplied.
     */
    @NonNull
    public static BcuiFragmentLegalBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BcuiFragmentLegalBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so this returns the layout's LinearLayout root, not parent, and
        // the cast in bind holds.
        View root = inflater.inflate(R.layout.bcui_fragment_legal, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BcuiFragmentLegalBinding bind(@NonNull View rootView) {
        // The root is cast twice, once for rootView and once for legalRootContainer, so both
        // fields refer to the same view. The remaining four come from id lookups.
        return new BcuiFragmentLegalBinding(
                (LinearLayout) rootView,
                (LinearLayout) rootView,
                RequiredViews.find(rootView, R.id.title),
                RequiredViews.find(rootView, R.id.scrollViewContainer),
                RequiredViews.find(rootView, R.id.text),
                RequiredViews.find(rootView, R.id.button));
    }
}
