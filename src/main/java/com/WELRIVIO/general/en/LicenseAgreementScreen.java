/*
 * Shows the license text in a WebView and disables its own entry in the base info menu.
 */
package com.WELRIVIO.general.en;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.WELRIVIO.ui.UiUtils;

public class LicenseAgreementScreen extends BaseScreenActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_agreement);
        WebView webView = (WebView)findViewById(R.id.WebView);
        webView.loadUrl("file:///android_asset/html/license.htm");
    }

    @Override
    public void showInfoMenu(View view)
    {
        UiUtils.setViewEnabled(findViewById(R.id.LicenseAgreement), false);
        super.showInfoMenu(view);
    }
}
