/*
 * Home screen that starts a billing check and shows tooltips on its buttons. A Chronometer is
 * reset to zero on each resume; at the fifth second it shows an initial tooltip and at the
 * eleventh second it hides it. The billing result opens the base menu through setMenuOpenState.
 * onPause hides tooltips, stops the timer and clears tooltipView, so the initial tooltip can show
 * again after the next resume.
 */
package com.WELRIVIO.general.en;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Chronometer;
import android.widget.TextView;

import com.WELRIVIO.ui.Purchase;

import java.util.Locale;

public class MainScreen extends BaseScreenActivity
{
    /**
     * Whole seconds since the timer base was last reset in onResume.
     */
    private long elapsedSeconds;
    private BillingManager purchaseHelper;
    private Chronometer timer;
    /**
     * Non-null from showInitialTooltip until onPause. hideInitialTooltip does not null it, so
     * after the eleventh second the fifth-second check cannot fire again until the activity
     * pauses.
     */
    protected TextView tooltipView;

    protected void showInitialTooltip()
    {
        if (areTooltipsEnabled())
        {
            tooltipView = createTooltipView(this, getString(R.string.tooltip_initial));
            showTooltip(this, tooltipView, null);
            // Keeps the info menu layout drawn above the newly added tooltip.
            findViewById(R.id.InfoMenuLayout).bringToFront();
        }
    }

    protected void hideInitialTooltip()
    {
        if (tooltipView != null)
            hideTooltip(this);
    }

    /**
     * Activity results go to the billing helper first; super sees them only when the helper
     * reports it did not handle them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (purchaseHelper != null && !purchaseHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        finishOnNavigate = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen);

        // The listener runs once the billing check finishes and opens the base menu. Its second
        // argument is true only when no purchase was found.
        purchaseHelper = new BillingManager(this, new SubscriptionCheckListener()
        {
            @Override
            public void onSubscriptionChecked(Purchase purchase)
            {
                Log.d("onCreate Main", purchase == null ? "no purchase" : purchase.toString());
                if (purchase != null && purchase.isActive() && purchase.getPurchaseState() != 1)
                    setMenuOpenState(true, purchase == null);
                else
                    setMenuOpenState(true, purchase == null);
            }
        });
        // Setup starts the asynchronous check that later calls onSubscriptionChecked.
        purchaseHelper.startSetup();

        timer = (Chronometer)findViewById(R.id.Chronometer);
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
        {
            @Override
            public void onChronometerTick(Chronometer chronometer)
            {
                // Integer division floors the value, for example 5400 ms gives 5. With ticks about
                // one second apart, the value 5 is normally seen on just one tick per run.
                elapsedSeconds = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;

                // Skipped when another tooltip is open or the initial one was already shown in
                // this resume.
                if (elapsedSeconds == 5 && openTooltip == null && tooltipView == null)
                    showInitialTooltip();

                if (elapsedSeconds == 11)
                    hideInitialTooltip();
            }
        });

        createTooltip(this, findViewById(R.id.InfoButton), getString(R.string.tooltip_info_button));
        createTooltip(this, findViewById(R.id.SpeakButton), getString(R.string.tooltip_speak_button));
        createTooltip(this, findViewById(R.id.TestButton), getString(R.string.tooltip_test_button));
    }

    @Override
    protected void onDestroy()
    {
        // Releases the billing connection before the activity is torn down.
        if (purchaseHelper != null)
            purchaseHelper.dispose();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        hideTooltip(this);
        timer.stop();

        // Cleared so the fifth-second check can show the initial tooltip again after resuming.
        tooltipView = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Resetting the base restarts elapsedSeconds from 0 on every resume.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();

        Locale deviceLocale = Resources.getSystem().getConfiguration().locale;
        System.out.println("MainScreen Locale: " + deviceLocale.getLanguage());
    }
}
