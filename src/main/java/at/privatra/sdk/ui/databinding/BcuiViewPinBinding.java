/*
 * Exposes the views of bcui_view_pin: a ConstraintLayout root that doubles as pinRootContainer, a
 * title, a NumberPad, and four MaterialButtons (settings, show-pin-info, button and
 * buttonTextButton). bind casts the root twice and looks up the rest by id. Both inflate overloads
 * build the tree unattached, add it to parent on request, and end in bind.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import at.privatra.sdk.ui.features.pin.NumberPad;
import com.google.android.material.button.MaterialButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import at.privatra.sdk.ui.R;

/**
 * View binding of {@code res/layout/bcui_view_pin.xml}, written by hand in the form the view-binding generator
 * gives: one field per view the code uses, found by its id.
 */
public final class BcuiViewPinBinding implements ViewBinding {
    /**
     * This is the same object getRoot returns and that pinRootContainer holds.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * This is always identical to rootView, assigned from the root in bind, never by id lookup.
     */
    @NonNull
    public final ConstraintLayout pinRootContainer;

    @NonNull
    public final MaterialButton settingsButton;

    @NonNull
    public final TextView title;

    @NonNull
    public final NumberPad numberPad;

    @NonNull
    public final MaterialButton buttonShowPinInfo;

    /**
     * button and buttonTextButton are separate views with ids of the same names, both
     * MaterialButtons.
     */
    @NonNull
    public final MaterialButton button;

    @NonNull
    public final MaterialButton buttonTextButton;

    /**
     * Four parameters share the MaterialButton type, so bind's lookups must follow this order
     * exactly. A swap would compile and mis-wire the buttons.
     */
    private BcuiViewPinBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout pinRootContainer, @NonNull MaterialButton settingsButton, @NonNull TextView title, @NonNull NumberPad numberPad, @NonNull MaterialButton buttonShowPinInfo, @NonNull MaterialButton button, @NonNull MaterialButton buttonTextButton) {
        this.rootView = rootView;
        this.pinRootContainer = pinRootContainer;
        this.settingsButton = settingsButton;
        this.title = title;
        this.numberPad = numberPad;
        this.buttonShowPinInfo = buttonShowPinInfo;
        this.button = button;
        this.buttonTextButton = buttonTextButton;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent, so the root's layout_* attributes are ignored and no attachment
     * happens.
     */
    @NonNull
    public static BcuiViewPinBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BcuiViewPinBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so this returns the layout's own root, which the casts in bind
        // require to be a ConstraintLayout.
        View root = inflater.inflate(R.layout.bcui_view_pin, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BcuiViewPinBinding bind(@NonNull View rootView) {
        // The first cast throws on a root of any other type. The root fills both rootView and
        // pinRootContainer before the six id lookups.
        return new BcuiViewPinBinding(
                (ConstraintLayout) rootView,
                (ConstraintLayout) rootView,
                RequiredViews.find(rootView, R.id.settingsButton),
                RequiredViews.find(rootView, R.id.title),
                RequiredViews.find(rootView, R.id.numberPad),
                RequiredViews.find(rootView, R.id.buttonShowPinInfo),
                RequiredViews.find(rootView, R.id.button),
                RequiredViews.find(rootView, R.id.buttonTextButton));
    }
}
