/*
 * Gives direct access to the views of bcui_fragment_card_container: a LinearLayout root with a
 * ViewPager2, a TabLayout inside its own container, a spacer view, and back, forward and cancel
 * buttons. Every path to an instance goes through bind, which looks up all seven children by id in
 * one pass. The two-argument and three-argument inflate overloads differ only in whether a parent
 * supplies layout params and receives the view.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import at.privatra.sdk.ui.R;

/**
 * View binding of {@code res/layout/bcui_fragment_card_container.xml}, written by hand in the form the view-binding generator
 * gives: one field per view the code uses, found by its id.
 */
public final class BcuiFragmentCardContainerBinding implements ViewBinding {
    /**
     * This is the same object getRoot returns. The LinearLayout type gives callers layout-specific
     * API without a cast.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ViewPager2 viewPager;

    @NonNull
    public final MaterialButton backButton;

    /**
     * The container and the TabLayout are separate fields, so code can change the whole
     * container's visibility or layout apart from the tabs.
     */
    @NonNull
    public final FrameLayout tabLayoutContainer;

    @NonNull
    public final TabLayout tabLayout;

    /**
     * It is declared only as View, so callers get no subtype API through this field.
     */
    @NonNull
    public final View indicatorInvisibleSpacer;

    @NonNull
    public final MaterialButton forwardButton;

    @NonNull
    public final MaterialButton cancelButton;

    /**
     * The three MaterialButton parameters are positional. Swapping two lookups in bind would still
     * compile but wire the wrong button to each field.
     */
    private BcuiFragmentCardContainerBinding(@NonNull LinearLayout rootView, @NonNull ViewPager2 viewPager, @NonNull MaterialButton backButton, @NonNull FrameLayout tabLayoutContainer, @NonNull TabLayout tabLayout, @NonNull View indicatorInvisibleSpacer, @NonNull MaterialButton forwardButton, @NonNull MaterialButton cancelButton) {
        this.rootView = rootView;
        this.viewPager = viewPager;
        this.backButton = backButton;
        this.tabLayoutContainer = tabLayoutContainer;
        this.tabLayout = tabLayout;
        this.indicatorInvisibleSpacer = indicatorInvisibleSpacer;
        this.forwardButton = forwardButton;
        this.cancelButton = cancelButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Delegates with a null parent and no attachment, so the root's layout_* attributes are not
     * applied.
     */
    @NonNull
    public static BcuiFragmentCardContainerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BcuiFragmentCardContainerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is never attached by the inflater itself. The check below is the only place it
        // joins parent.
        View root = inflater.inflate(R.layout.bcui_fragment_card_container, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BcuiFragmentCardContainerBinding bind(@NonNull View rootView) {
        // This cast throws ClassCastException if the layout's root is not a LinearLayout. The
        // child lookups follow in the constructor's parameter order.
        return new BcuiFragmentCardContainerBinding(
                (LinearLayout) rootView,
                RequiredViews.find(rootView, R.id.viewPager),
                RequiredViews.find(rootView, R.id.backButton),
                RequiredViews.find(rootView, R.id.tabLayoutContainer),
                RequiredViews.find(rootView, R.id.tabLayout),
                RequiredViews.find(rootView, R.id.indicatorInvisibleSpacer),
                RequiredViews.find(rootView, R.id.forwardButton),
                RequiredViews.find(rootView, R.id.cancelButton));
    }
}
