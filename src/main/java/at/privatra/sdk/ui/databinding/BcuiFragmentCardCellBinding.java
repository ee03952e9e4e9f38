/*
 * Keeps typed references to bcui_fragment_card_cell: a FrameLayout root holding card info,
 * barcode, card overlay and payment overlay views, plus two FrameLayouts. bind collects all of
 * them from one tree and passes them to the private constructor. Both inflate overloads end in
 * bind, so a binding never exists with a field unset. The one-argument inflate is the same as
 * passing a null parent and no attachment.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import at.privatra.sdk.ui.features.card.cardcell.BarcodeView;
import at.privatra.sdk.ui.features.card.cardcell.CardInfoView;
import at.privatra.sdk.ui.features.card.cardcell.CardOverlayView;
import at.privatra.sdk.ui.features.card.paymentoverlay.PaymentOverlayView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import at.privatra.sdk.ui.R;

/**
 * View binding of {@code res/layout/bcui_fragment_card_cell.xml}, written by hand in the form the view-binding generator
 * gives: one field per view the code uses, found by its id.
 */
public final class BcuiFragmentCardCellBinding implements ViewBinding {
    /**
     * This is the same object getRoot returns, typed as FrameLayout by the cast in bind.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final CardInfoView cardInfoView;

    @NonNull
    public final BarcodeView barcodeView;

    @NonNull
    public final CardOverlayView cardOverlayView;

    @NonNull
    public final PaymentOverlayView paymentOverlayView;

    /**
     * This one and loadingContainerCardCell are both FrameLayouts, so only their ids tell them
     * apart in bind.
     */
    @NonNull
    public final FrameLayout waitingView;

    @NonNull
    public final FrameLayout loadingContainerCardCell;

    /**
     * Arguments are positional and several share a type, so the order here must match the order of
     * the lookups in bind.
     */
    private BcuiFragmentCardCellBinding(@NonNull FrameLayout rootView, @NonNull CardInfoView cardInfoView, @NonNull BarcodeView barcodeView, @NonNull CardOverlayView cardOverlayView, @NonNull PaymentOverlayView paymentOverlayView, @NonNull FrameLayout waitingView, @NonNull FrameLayout loadingContainerCardCell) {
        this.rootView = rootView;
        this.cardInfoView = cardInfoView;
        this.barcodeView = barcodeView;
        this.cardOverlayView = cardOverlayView;
        this.paymentOverlayView = paymentOverlayView;
        this.waitingView = waitingView;
        this.loadingContainerCardCell = loadingContainerCardCell;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Without a parent, the root's layout_* attributes from the XML are not applied, and the
     * caller must attach the view itself.
     */
    @NonNull
    public static BcuiFragmentCardCellBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BcuiFragmentCardCellBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, so the inflater returns the layout's own root rather
        // than parent, which is what bind expects.
        View root = inflater.inflate(R.layout.bcui_fragment_card_cell, parent, false);
        // Both conditions are needed. If attachToParent is true but parent is null, nothing is
        // added and a detached, fully bound tree is still returned.
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BcuiFragmentCardCellBinding bind(@NonNull View rootView) {
        // A root that is not a FrameLayout fails at this cast before any child lookup. The
        // children are then found by id in constructor order.
        return new BcuiFragmentCardCellBinding(
                (FrameLayout) rootView,
                RequiredViews.find(rootView, R.id.cardInfoView),
                RequiredViews.find(rootView, R.id.barcodeView),
                RequiredViews.find(rootView, R.id.cardOverlayView),
                RequiredViews.find(rootView, R.id.paymentOverlayView),
                RequiredViews.find(rootView, R.id.waitingView),
                RequiredViews.find(rootView, R.id.loadingContainerCardCell));
    }
}
