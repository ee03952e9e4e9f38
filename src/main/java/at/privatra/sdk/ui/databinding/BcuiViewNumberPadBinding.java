/*
 * Wraps bcui_view_number_pad: a ConstraintLayout root that doubles as numberPadView, a
 * LinearLayout of bubbles, ten digit buttons, a clear button and a biometrics button. bind takes
 * the root twice and then looks up the other thirteen views by id. Its arguments follow the
 * constructor's parameter order one for one. Both inflate overloads end in bind, and the
 * one-argument form passes a null parent with no attachment.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.button.MaterialButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import at.privatra.sdk.ui.R;

/**
 * View binding of {@code res/layout/bcui_view_number_pad.xml}, written by hand in the form the view-binding generator
 * gives: one field per view the code uses, found by its id.
 */
public final class BcuiViewNumberPadBinding implements ViewBinding {
    /**
     * This is the same object getRoot returns and that numberPadView holds.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * This is always identical to rootView, assigned from the root in bind rather than found by
     * id.
     */
    @NonNull
    public final ConstraintLayout numberPadView;

    /**
     * This is the only non-button child bound here. It is typed as LinearLayout.
     */
    @NonNull
    public final LinearLayout bubblesView;

    /**
     * button0 through button9 each hold the view with the matching id in bind, so the field's
     * digit is the id's digit. For example, button7 comes from R.id.button7.
     */
    @NonNull
    public final MaterialButton button0;

    @NonNull
    public final MaterialButton button1;

    @NonNull
    public final MaterialButton button2;

    @NonNull
    public final MaterialButton button3;

    @NonNull
    public final MaterialButton button4;

    @NonNull
    public final MaterialButton button5;

    @NonNull
    public final MaterialButton button6;

    @NonNull
    public final MaterialButton button7;

    @NonNull
    public final MaterialButton button8;

    @NonNull
    public final MaterialButton button9;

    /**
     * The clear and biometrics buttons are the same MaterialButton type as the digits, so only
     * their ids in bind set them apart.
     */
    @NonNull
    public final MaterialButton buttonClear;

    @NonNull
    public final MaterialButton buttonBiometrics;

    /**
     * All thirteen MaterialButton parameters share one type and are positional. Swapping two
     * lookups in bind would compile but wire a key to the wrong field.
     */
    private BcuiViewNumberPadBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout numberPadView, @NonNull LinearLayout bubblesView, @NonNull MaterialButton button0, @NonNull MaterialButton button1, @NonNull MaterialButton button2, @NonNull MaterialButton button3, @NonNull MaterialButton button4, @NonNull MaterialButton button5, @NonNull MaterialButton button6, @NonNull MaterialButton button7, @NonNull MaterialButton button8, @NonNull MaterialButton button9, @NonNull MaterialButton buttonClear, @NonNull MaterialButton buttonBiometrics) {
        this.rootView = rootView;
        this.numberPadView = numberPadView;
        this.bubblesView = bubblesView;
        this.button0 = button0;
        this.button1 = button1;
        this.button2 = button2;
        this.button3 = button3;
        this.button4 = button4;
        this.button5 = button5;
        this.button6 = button6;
        this.button7 = button7;
        this.button8 = button8;
        this.button9 = button9;
        this.buttonClear = buttonClear;
        this.buttonBiometrics = buttonBiometrics;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * With a null parent, the root's layout_* attributes are ignored, and the caller attaches the
     * view.
     */
    @NonNull
    public static BcuiViewNumberPadBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BcuiViewNumberPadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so the result is the layout's ConstraintLayout root, which is
        // what the casts in bind need.
        View root = inflater.inflate(R.layout.bcui_view_number_pad, parent, false);
        // Both conditions must hold to attach. With a null parent, the bound tree is returned
        // detached.
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BcuiViewNumberPadBinding bind(@NonNull View rootView) {
        // If the root is not a ConstraintLayout, the first cast throws. The root fills both
        // rootView and numberPadView, and the remaining arguments follow the constructor's order.
        return new BcuiViewNumberPadBinding(
                (ConstraintLayout) rootView,
                (ConstraintLayout) rootView,
                RequiredViews.find(rootView, R.id.bubblesView),
                RequiredViews.find(rootView, R.id.button0),
                RequiredViews.find(rootView, R.id.button1),
                RequiredViews.find(rootView, R.id.button2),
                RequiredViews.find(rootView, R.id.button3),
                RequiredViews.find(rootView, R.id.button4),
                RequiredViews.find(rootView, R.id.button5),
                RequiredViews.find(rootView, R.id.button6),
                RequiredViews.find(rootView, R.id.button7),
                RequiredViews.find(rootView, R.id.button8),
                RequiredViews.find(rootView, R.id.button9),
                RequiredViews.find(rootView, R.id.buttonClear),
                RequiredViews.find(rootView, R.id.buttonBiometrics));
    }
}
