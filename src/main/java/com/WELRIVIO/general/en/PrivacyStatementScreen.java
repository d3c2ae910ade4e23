/*
 * Shows the privacy statement in a WebView and disables its own entry in the base info menu.
 */
package com.WELRIVIO.general.en;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.WELRIVIO.ui.UiUtils;

public class PrivacyStatementScreen extends BaseScreenActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_statement);
        WebView webView = (WebView)findViewById(R.id.WebView);
        // Loaded from the APK's assets folder through the android_asset URL prefix.
        webView.loadUrl("file:///android_asset/html/privacy.htm");
    }

    @Override
    public void showInfoMenu(View view)
    {
        UiUtils.setViewEnabled(findViewById(R.id.PrivacyStatement), false);
        super.showInfoMenu(view);
    }
}
