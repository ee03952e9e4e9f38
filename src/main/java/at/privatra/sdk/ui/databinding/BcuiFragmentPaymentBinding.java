/*
 * Wraps bcui_fragment_payment: a ConstraintLayout root that doubles as paymentRootContainer, a
 * CardHeaderView, and header, card and footer FrameLayouts. bind takes the root twice and the four
 * children by id. Both inflate overloads inflate the layout unattached and then call bind. Since
 * the three containers share a type, only the order of lookups in bind ties each id to its field.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import at.privatra.sdk.ui.R;

/**
 * View binding of {@code res/layout/bcui_fragment_payment.xml}, written by hand in the form the view-binding generator
 * gives: one field per view the code uses, found by its id.
 */
public final class BcuiFragmentPaymentBinding implements ViewBinding {
    /**
     * This is the same object getRoot returns and that paymentRootContainer holds.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * This is always identical to rootView, assigned from the root in bind and never looked up by
     * id.
     */
    @NonNull
    public final ConstraintLayout paymentRootContainer;

    @NonNull
    public final CardHeaderView cardHeader;

    /**
     * headerContainer, cardContainer and footerContainer are all FrameLayouts, so a misplaced
     * lookup in bind would compile and put views in the wrong slot.
     */
    @NonNull
    public final FrameLayout headerContainer;

    @NonNull
    public final FrameLayout cardContainer;

    @NonNull
    public final FrameLayout footerContainer;

    /**
     * The constructor is private. bind is the only caller, and it must pass arguments in exactly
     * this order.
     */
    private BcuiFragmentPaymentBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout paymentRootContainer, @NonNull CardHeaderView cardHeader, @NonNull FrameLayout headerContainer, @NonNull FrameLayout cardContainer, @NonNull FrameLayout footerContainer) {
        this.rootView = rootView;
        this.paymentRootContainer = paymentRootContainer;
        this.cardHeader = cardHeader;
        this.headerContainer = headerContainer;
        this.cardContainer = cardContainer;
        this.footerContainer = footerContainer;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root's layout_* attributes are not applied, and the caller attaches the
     * view itself.
     */
    @NonNull
    public static BcuiFragmentPaymentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BcuiFragmentPaymentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false gives parent-based layout params without
        // attaching. The check below handles attaching.
        View root = inflater.inflate(R.layout.bcui_fragment_payment, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BcuiFragmentPaymentBinding bind(@NonNull View rootView) {
        // If the layout's root is not a ConstraintLayout, the first cast throws before any child
        // is looked up.
        return new BcuiFragmentPaymentBinding(
                (ConstraintLayout) rootView,
                (ConstraintLayout) rootView,
                RequiredViews.find(rootView, R.id.cardHeader),
                RequiredViews.find(rootView, R.id.headerContainer),
                RequiredViews.find(rootView, R.id.cardContainer),
                RequiredViews.find(rootView, R.id.footerContainer));
    }
}
