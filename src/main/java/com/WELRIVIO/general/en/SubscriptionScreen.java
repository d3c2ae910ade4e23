/*
 * Exchanges a username and password for an access code, or starts a subscription purchase.
 * Submitting the form posts the credentials to the server with Volley; the reply's response_code
 * decides which dialog is shown, and a successful reply appends the returned token to a
 * '|'-separated list in the app preferences. Purchases go through a BillingManager made in
 * onCreate: a subscribe button stores the product id in pendingSku and restarts setup, and the
 * setup callback launches the purchase and clears pendingSku. Two text watchers keep the Submit
 * button enabled only while both fields hold text.
 */
package com.WELRIVIO.general.en;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.WELRIVIO.ui.BillingHelper;
import com.WELRIVIO.ui.ErrorInfo;
import com.WELRIVIO.ui.Purchase;
import com.WELRIVIO.ui.UiUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionScreen extends BaseScreenActivity {
    private EditText usernameField;
    private EditText passwordField;
    /**
     * Replaced by setupIabHelper and disposed in onDestroy; startPurchase relies on onCreate
     * having created it already.
     */
    private BillingManager iabHelper;
    /**
     * Product id waiting for the setup callback; it is set by startPurchase and cleared by the
     * next callback, whether or not the launch succeeds.
     */
    private String pendingSku;
    
    /**
     * Hides the soft keyboard for both fields' windows and then applies immersive mode again; it
     * runs when a message dialog opens, on pause, and before the info menu.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        UiUtils.setImmersiveMode(getWindow());
    }
    
    private void showMessageDialog(String title, String message) {
        UiUtils.showDialog(this, title, message, getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        hideKeyboard();
    }
    
    /**
     * Reads data.response_code: 0 stores the token from data.token_id and clears the form, 1
     * reports that the user is already logged in and clears the form without storing anything, and
     * any other code keeps the username and clears only the password.
     */
    private void handleAccessCodeResponse(JSONObject response) {
        try {
            JSONObject responseData = response.getJSONObject("data");
            switch (responseData.getInt("response_code")) {
                case 0: {
                    String accessCode = responseData.getString("token_id");
                    showMessageDialog(getString(R.string.success_caption), getString(R.string.user_available));
                    // Clearing the fields fires the watchers: emptying the username while the
                    // password still has text disables Submit, and the password clear that follows
                    // changes nothing, so Submit stays off until both fields are filled again.
                    usernameField.setText("");
                    passwordField.setText("");
                    usernameField.requestFocus();
                    saveAccessCode(accessCode);
                    break;
                }
                case 1: {
                    showMessageDialog(getString(R.string.error_caption), getString(R.string.user_already_logged));
                    usernameField.setText("");
                    passwordField.setText("");
                    usernameField.requestFocus();
                    break;
                }
                default: {
                    showMessageDialog(getString(R.string.error_caption), getString(R.string.credentials_incorrect));
                    // Clearing only the password while the username is still filled makes the
                    // password watcher disable Submit.
                    passwordField.setText("");
                    break;
                }
            }
        } catch (JSONException e) {
            showMessageDialog(getString(R.string.error_caption), getString(R.string.data_error));
            e.printStackTrace();
            // Here the fields are left as they were and no watcher fires, so Submit has to be
            // enabled again directly, as the connection error path also does.
            UiUtils.setViewEnabled(findViewById(R.id.Submit), true);
        }
    }
    
    /**
     * Disposes any earlier helper before making a new one. startSetup runs at once, and its
     * callback is also where a pending purchase goes ahead.
     */
    private void setupIabHelper() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        iabHelper = new BillingManager(this, new SubscriptionCheckListener() {
            @Override
            public void onSubscriptionChecked(Purchase purchase) {
                // The check result itself is only logged; what this callback acts on is a pending
                // product id, if there is one.
                Log.d("CheckSubscription", purchase == null ? "no purchase" : purchase.toString());
                if (pendingSku != null) {
                    // A false return shows an error; pendingSku is cleared either way, so a later
                    // setup callback does not launch the same purchase again.
                    if (!iabHelper.launchPurchase(pendingSku)) {
                        showMessageDialog(getString(R.string.error_caption), getString(R.string.subscription_check_error));
                    }
                    pendingSku = null;
                }
            }
        });
        iabHelper.startSetup();
        // The purchase outcome is only logged here.
        iabHelper.setPurchaseListener(new BillingHelper.PurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(ErrorInfo error, Purchase purchase) {
                Log.d("Subscription\u00a0Screen", "onIabPurchaseFinished: " + error + " - " + error.getMessage());
                if (error.isFailure()) {
                    // nothing is done on failure
                }
            }
        });
    }
    
    /**
     * Appends to the stored list instead of replacing it, with '|' between codes: storing "A" on
     * an empty list gives "A", then "B" gives "A|B". A code that is already present is appended
     * again. apply() writes to disk asynchronously.
     */
    private void saveAccessCode(String accessCode) {
        SharedPreferences prefs = getAppPreferences();
        String allCodes = prefs.getString("access_code", "");
        if (!allCodes.isEmpty()) {
            allCodes += '|';
        }
        allCodes += accessCode;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("access_code", allCodes);
        editor.apply();
    }
    
    /**
     * Posts action 4 and type 2 with the credentials to the server URL from resources. Replies go
     * to handleAccessCodeResponse; any Volley error shows a connection error and enables Submit
     * again.
     */
    private void requestAccessCodeToken(final String username, final String password) {
        String serverURL = getString(R.string.server_url);
        JsonObjectRequest getAccessCode = new JsonObjectRequest(Request.Method.POST, serverURL, null,
                new  Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("getAccessCodeToken " + response);
                handleAccessCodeResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showMessageDialog(getString(R.string.error_caption), getString(R.string.connection_error));
                UiUtils.setViewEnabled(findViewById(R.id.Submit), true);
            }
        }) {
            @Override
            public byte[] getBody() { return new JSONObject(getParams()).toString().getBytes(); }
            @Override
            public Map<String, String> getParams() {
                HashMap<String, String>  params = new HashMap<String, String>();
                params.put("action", "4");
                params.put("type", "2");
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };
        // Caching is off so each submit reaches the server. The retry policy uses a 5000 ms
        // timeout, Volley's default retry count and a backoff multiplier of 1, so the timeout does
        // not grow between tries. Each submit creates a new request queue.
        getAccessCode.setShouldCache(false);
        getAccessCode.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
        Volley.newRequestQueue(this).add(getAccessCode);
    }
    
    public void startPurchase(String productId) {
        // pendingSku must be set before startSetup, because it is the setup callback that reads it
        // and launches the purchase.
        pendingSku = productId;
        iabHelper.startSetup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Subscription\u00a0Screen", "Subscription Screen onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results the billing manager reports as handled stop here; the rest go on to the base
        // class.
        if (iabHelper != null && !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        usernameField = (EditText)findViewById(R.id.Username);
        passwordField = (EditText)findViewById(R.id.Password);
        
        // Each watcher changes Submit only when the other field has text, so typing into one field
        // alone never enables it. Together they keep Submit enabled only while both fields are
        // non-empty.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (passwordField.getText().length() > 0) {
                    UiUtils.setViewEnabled(findViewById(R.id.Submit), (s.length() > 0));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (usernameField.getText().length() > 0) {
                    UiUtils.setViewEnabled(findViewById(R.id.Submit), (s.length() > 0));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });
        // Submit starts disabled and is enabled only by the watchers once both fields have text.
        UiUtils.setViewEnabled(findViewById(R.id.Submit), false);
        
        // pendingSku is still null at this point, so the first setup callback only logs the check.
        setupIabHelper();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing manager when the screen is destroyed; setupIabHelper also disposes
        // it before making a new one.
        if (iabHelper != null) {
            iabHelper.dispose();
        }
    }

    public void onMenuPressed(View v) {
        Intent mainIntent = new Intent(this, MainScreen.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing main screen instead of
        // stacking a new one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard();
    }
    
    @Override
    public void showInfoMenu(View v) {
        // SubscribeNow is disabled and the keyboard hidden before the base class shows the info
        // menu.
        UiUtils.setViewEnabled(findViewById(R.id.SubscribeNow), false);
        hideKeyboard();
        super.showInfoMenu(v);
   }
    
    public void submitAccessCode(View v) {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        System.out.println("Username = " + username);
        // Both fields must be non-empty. The tapped view is disabled before the request is sent,
        // and the reply handling decides when it is enabled again.
        if (!username.isEmpty() & !password.isEmpty()) {
            UiUtils.setViewEnabled(v, false);
            requestAccessCodeToken(username, password);
        }
    }
    
    /**
     * The three subscribe handlers differ only in the product id resource passed to startPurchase.
     */
    public void subscribeMonthly(View view) {
        startPurchase(getString(R.string.subscription_monthly));
    }

    public void subscribeTrimonthly(View view) {
        startPurchase(getString(R.string.subscription_trimonthly));
    }

    public void subscribeYearly(View view) {
        startPurchase(getString(R.string.subscription_yearly));
    }
}
