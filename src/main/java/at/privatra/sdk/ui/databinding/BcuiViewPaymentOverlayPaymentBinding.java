/*
 * Wraps bcui_view_payment_overlay_payment: a ConstraintLayout root holding an icon, amount, header
 * message and message texts, a loading FrameLayout, a reload button and a confirm button of type
 * Lib__SwipeButton. bind looks up the seven children by id and passes them to the private
 * constructor in the same order. Both inflate overloads inflate the layout unattached, optionally
 * add it to parent, and call bind.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import at.privatra.sdk.ui.libraries.com.ebanx.Lib__SwipeButton;
import com.google.android.material.button.MaterialButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import at.privatra.sdk.ui.R;

/**
 * View binding of {@code res/layout/bcui_view_payment_overlay_payment.xml}, written by hand in the form the view-binding generator
 * gives: one field per view the code uses, found by its id.
 */
public final class BcuiViewPaymentOverlayPaymentBinding implements ViewBinding {
    /**
     * This is the same object getRoot returns, typed by the cast in bind.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView icon;

    /**
     * amount, headerMessage and message are all TextViews, so the order of their lookups in bind
     * alone decides which text lands in which field.
     */
    @NonNull
    public final TextView amount;

    @NonNull
    public final TextView headerMessage;

    @NonNull
    public final TextView message;

    @NonNull
    public final FrameLayout loadingContainerOverlayPayment;

    @NonNull
    public final MaterialButton reloadButton;

    /**
     * This field is typed as Lib__SwipeButton, not MaterialButton, so code that treats it like the
     * reload button needs that class's own API.
     */
    @NonNull
    public final Lib__SwipeButton confirmButton;

    /**
     * The parameters are positional. bind must pass the lookups in exactly this order.
     */
    private BcuiViewPaymentOverlayPaymentBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView icon, @NonNull TextView amount, @NonNull TextView headerMessage, @NonNull TextView message, @NonNull FrameLayout loadingContainerOverlayPayment, @NonNull MaterialButton reloadButton, @NonNull Lib__SwipeButton confirmButton) {
        this.rootView = rootView;
        this.icon = icon;
        this.amount = amount;
        this.headerMessage = headerMessage;
        this.message = message;
        this.loadingContainerOverlayPayment = loadingContainerOverlayPayment;
        this.reloadButton = reloadButton;
        this.confirmButton = confirmButton;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root's layout_* attributes are not applied, and the tree stays detached.
     */
    @NonNull
    public static BcuiViewPaymentOverlayPaymentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BcuiViewPaymentOverlayPaymentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false gives parent-based layout params. Attachment is
        // left to the check below.
        View root = inflater.inflate(R.layout.bcui_view_payment_overlay_payment, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BcuiViewPaymentOverlayPaymentBinding bind(@NonNull View rootView) {
        // The cast throws if the root is not a ConstraintLayout. The children are resolved by id
        // in constructor order.
        return new BcuiViewPaymentOverlayPaymentBinding(
                (ConstraintLayout) rootView,
                RequiredViews.find(rootView, R.id.icon),
                RequiredViews.find(rootView, R.id.amount),
                RequiredViews.find(rootView, R.id.headerMessage),
                RequiredViews.find(rootView, R.id.message),
                RequiredViews.find(rootView, R.id.loadingContainerOverlayPayment),
                RequiredViews.find(rootView, R.id.reloadButton),
                RequiredViews.find(rootView, R.id.confirmButton));
    }
}
