/*
 * Static help screen that inflates its layout and disables its own HowThisWorks entry whenever the
 * base info menu is opened.
 */
package com.WELRIVIO.general.en;

import android.os.Bundle;
import android.view.View;

import com.WELRIVIO.ui.UiUtils;

public class HowThisWorksScreen extends BaseScreenActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_this_works);
    }

    @Override
    public void showInfoMenu(View view)
    {
        UiUtils.setViewEnabled(findViewById(R.id.HowThisWorks), false);
        super.showInfoMenu(view);
    }
}
