/*
 * Contact screen whose three View-taking handlers pass string resources to UiUtils to open an
 * email draft, a Facebook page or a Twitter profile.
 */
package com.WELRIVIO.general.en;

import android.os.Bundle;
import android.view.View;

import com.WELRIVIO.ui.UiUtils;

public class ContactUsScreen extends BaseScreenActivity
{
    public void launchEmail(View view)
    {
        // The recipient goes in as a one-element array; subject and body come from string
        // resources.
        UiUtils.launchEmail(this, new String[] { getString(R.string.contact_us_email) }, getString(R.string.contact_us_subject), getString(R.string.contact_us_message));
    }

    public void launchFacebook(View view)
    {
        UiUtils.launchFacebook(this, getString(R.string.facebook_yes_url));
    }

    public void launchTwitter(View view)
    {
        UiUtils.launchTwitter(this, getString(R.string.twitter_yes_url), getString(R.string.twitter_yes_user_id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
    }

    @Override
    public void showInfoMenu(View view)
    {
        // Greys out this screen's own ContactUs entry before the base class opens the info menu.
        UiUtils.setViewEnabled(findViewById(R.id.ContactUs), false);
        super.showInfoMenu(view);
    }
}
