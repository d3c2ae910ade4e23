/*
 * Shared base for the app's screens: it attaches long-press tooltips to views, opens and collapses
 * two slide-in menus (a dropdown menu and an info menu), stores an on/off tooltips setting, and
 * moves between screens. Static state is shared by every screen: one SharedPreferences file,
 * opened by the first onCreate, and the one tooltip currently on display. Helpers that read the
 * preferences need an onCreate to have run first, or they dereference null. The menu and tooltip
 * helpers look views up by fixed ids, so a layout must contain RootLayout and, where menus are
 * used, their ids.
 */
package com.WELRIVIO.general.en;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.WELRIVIO.ui.UiUtils;

public class BaseScreenActivity extends Activity {
    /**
     * Opened by the first onCreate in the process and reused by later screens; it stays null until
     * then.
     */
    private static SharedPreferences preferences;
    /**
     * At most one tooltip is visible at a time, because showing a new one first hides the one
     * recorded here; onCreate resets it to null.
     */
    protected static TextView openTooltip;
    private static boolean dropdownOpen = false;
    private static boolean infoOpen = false;
    protected boolean finishOnNavigate = false;

    /**
     * The returned label is not attached yet: showTooltip places it inside RootLayout on a long
     * press, and hideTooltip removes it.
     */
    public static TextView createTooltip(final Activity activity, View view, String text) {
        final TextView tooltip = createTooltipView(activity, text);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                // Blank text means the view has no tooltip, so the long press does nothing but is
                // still consumed.
                if (!tooltip.getText().toString().isEmpty()) {
                    if (openTooltip != null) {
                        hideTooltip(activity);
                    }
                    if (areTooltipsEnabled()) {
                        showTooltip(activity, tooltip, view);
                    }
                }

                // Returning true consumes the long press, so the view's click does not also fire.
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Lifting or cancelling the touch hides the tooltip, so it shows only while the
                // finger stays down.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (tooltip.getVisibility() == View.VISIBLE) {
                        hideTooltip(activity);
                    }
                }
                // Returning false leaves the touch unconsumed, so the view's own click and
                // long-click handling still run.
                return false;
            }
        });

        return tooltip;
    }

    protected static TextView createTooltipView(Activity activity, String text) {
        Drawable background = activity.getResources().getDrawable(R.drawable.background_tooltips);
        float textSize = activity.getResources().getDimension(R.dimen.tooltip_text_size);
        int textColor = activity.getResources().getColor(R.color.normal_text);

        return UiUtils.createLabel(activity, background, text, textSize, textColor);
    }

    protected static void hideTooltip(Activity activity) {
        // Acts on the tooltip recorded in openTooltip rather than on a given view, so any caller
        // can clear whichever tooltip is showing.
        if (openTooltip != null) {
            ViewGroup rootLayout = (ViewGroup) activity.findViewById(R.id.RootLayout);
            openTooltip.setVisibility(View.GONE);
            UiUtils.removeTooltip(rootLayout, openTooltip);
            openTooltip = null;
        }
    }

    protected static void collapseMatchingMenu(Activity activity, View view) {
        View dropdownLayout = activity.findViewById(R.id.DropdownMenuLayout);
        View infoLayout = activity.findViewById(R.id.InfoMenuLayout);
        // Only the two known menu layouts are collapsed; a view that matches neither is ignored.
        if (view == dropdownLayout) {
            collapseMenuLayout(activity, dropdownLayout, activity.findViewById(R.id.DropdownMenu));
        } else if (view == infoLayout) {
            collapseMenuLayout(activity, infoLayout, activity.findViewById(R.id.InfoMenu));
        }
    }

    protected static void collapseMenuLayout(Activity activity, View menuLayout, View menu) {
        // The menu moves up by dropdown_menu_T with zero duration, so it leaves the screen at
        // once; showDropdownMenu and showInfoMenu later slide it back to 0.
        float translationY = -activity.getResources().getDimension(R.dimen.dropdown_menu_T);
        menu.animate().translationY(translationY).setDuration(0);
        // INVISIBLE rather than GONE keeps the layout's space while it is hidden.
        menuLayout.setVisibility(View.INVISIBLE);
    }

    protected static void showTooltip(Activity activity, TextView tooltip, View view) {
        ViewGroup rootLayout = (ViewGroup) activity.findViewById(R.id.RootLayout);
        tooltip.setVisibility(View.VISIBLE);
        openTooltip = tooltip;
        UiUtils.showTooltip(rootLayout, view, tooltip);
    }

    protected static void setTooltipsIcon(ImageView tooltipsIcon, boolean enabled) {
        if (enabled) {
            tooltipsIcon.setImageResource(R.drawable.tooltips_on);
        } else {
            tooltipsIcon.setImageResource(R.drawable.tooltips_off);
        }
    }

    protected static void setMenuOpenState(boolean dropdown, boolean info) {
        dropdownOpen = dropdown;
        infoOpen = info;
    }

    protected static boolean refreshTooltipsIcon(ImageView tooltipsIcon) {
        // A missing "tooltips" key reads as true, so tooltips stay on until they are first
        // toggled.
        boolean enabled = preferences.getBoolean("tooltips", true);
        setTooltipsIcon(tooltipsIcon, enabled);
        return enabled;
    }

    protected static void closeMenus(Activity activity) {
        View dropdownMenuLayout = activity.findViewById(R.id.DropdownMenuLayout);
        View infoMenuLayout = activity.findViewById(R.id.InfoMenuLayout);

        // The null checks let this run on screens whose layouts have no menus, as it does from
        // onAttachedToWindow.
        if (dropdownMenuLayout != null) {
            collapseMenuLayout(activity, dropdownMenuLayout, activity.findViewById(R.id.DropdownMenu));
            // The background is disabled so its click handler cannot fire while the menu is
            // collapsed.
            activity.findViewById(R.id.DropdownMenuBackground).setEnabled(false);
        }
        if (infoMenuLayout != null) {
            collapseMenuLayout(activity, infoMenuLayout, activity.findViewById(R.id.InfoMenu));
            activity.findViewById(R.id.InfoMenuBackground).setEnabled(false);
        }
    }

    protected static SharedPreferences getAppPreferences() {
        return preferences;
    }

    public static boolean areTooltipsEnabled() {
        return preferences.getBoolean("tooltips", true);
    }

    protected static void showDropdownMenu(Activity activity) {
        RelativeLayout dropdownMenuLayout = (RelativeLayout) activity.findViewById(R.id.DropdownMenuLayout);
        RelativeLayout dropdownMenu = (RelativeLayout) activity.findViewById(R.id.DropdownMenu);

        // bringToFront draws the menu layer over its siblings before it is made visible and slid
        // down.
        dropdownMenuLayout.bringToFront();
        dropdownMenuLayout.setVisibility(View.VISIBLE);
        dropdownMenu.animate().translationY(0)
                .setDuration(activity.getResources().getInteger(R.integer.dropdown_slide_duration));
    }

    protected static void showInfoMenu(Activity activity) {
        RelativeLayout infoMenuLayout = (RelativeLayout) activity.findViewById(R.id.InfoMenuLayout);
        RelativeLayout infoMenu = (RelativeLayout) activity.findViewById(R.id.InfoMenu);

        infoMenuLayout.bringToFront();
        infoMenuLayout.setVisibility(View.VISIBLE);

        ImageView tooltipsIcon = (ImageView) activity.findViewById(R.id.Tooltips);
        // The icon is refreshed each time the menu opens, so it matches the stored setting even if
        // another screen changed it.
        refreshTooltipsIcon(tooltipsIcon);

        infoMenu.animate().translationY(0)
                .setDuration(activity.getResources().getInteger(R.integer.dropdown_slide_duration));
    }

    protected static void toggleTooltips(Activity activity) {
        // Inverts the stored value, which defaults to true, so the first toggle with no key stored
        // writes false. apply() updates the in-memory value at once and writes to disk in the
        // background, so later reads already see the new value.
        boolean enabled = !preferences.getBoolean("tooltips", true);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("tooltips", enabled);
        editor.apply();
        setTooltipsIcon((ImageView) activity.findViewById(R.id.Tooltips), enabled);
    }

    public void navigateTo(Class<?> cls) {
        // When finishOnNavigate is true, this screen stays in the back stack with its menus
        // closed; otherwise it finishes before the next screen starts.
        if (finishOnNavigate) {
            closeMenus(this);
        } else {
            finish();
        }

        Intent intent = new Intent(this, cls);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target already in the task and clears
        // the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each screen starts with both menus collapsed once its views are attached.
        closeMenus(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (preferences == null) {
            // The file is named after this class, so every subclass reads and writes the same
            // settings.
            preferences = getSharedPreferences(BaseScreenActivity.class.getSimpleName(), MODE_PRIVATE);
        }
        // A tooltip left over from an earlier screen belongs to another window, so the reference
        // is dropped.
        openTooltip = null;
    }

    public void onMenuBackgroundClick(View view) {

    }

    public void onOutsideMenuClick(final View view) {
        collapseMatchingMenu(this, view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.setImmersiveMode(getWindow());
    }

    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // The RootLayout view in every layout must be a RelativeLayout, or this cast throws.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.RootLayout);
        UiUtils.setSixteenNineLayout(layout);
    }

    public void showContactUs(View view) {
        navigateTo(ContactUsScreen.class);
    }

    public void showDropdownMenu(View view) {
        showDropdownMenu(this);
    }

    public void showHowThisWorks(View view) {
        navigateTo(HowThisWorksScreen.class);
    }

    public void showInfoMenu(View view) {
        showInfoMenu(this);
    }

    public void showLicenseAgreement(View view) {
        navigateTo(LicenseAgreementScreen.class);
    }

    public void showPrivacyStatement(View view) {
        navigateTo(PrivacyStatementScreen.class);
    }

    public void showSpeakMenu(View view) {
        navigateTo(SpeakMenuScreen.class);
    }

    public void showSubscriptionMenu(View view) {
        navigateTo(SubscriptionScreen.class);
    }

    public void showTestMenu(View view) {
        navigateTo(TestMenuScreen.class);
    }

    public void toggleTooltips(View view) {
        toggleTooltips(this);
    }
}
