/*
 * Splash activity that lays itself out at 16:9 in immersive mode and, after splashtime
 * milliseconds, opens MainScreen and finishes. onDestroy removes the pending runnable. onPause and
 * onResume report app deactivation and activation to the Facebook app events logger.
 */
package com.WELRIVIO.general.en;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.WELRIVIO.ui.UiUtils;
import com.facebook.appevents.AppEventsLogger;

public class SplashScreen extends Activity
{

	/**
	 * Delay in milliseconds before MainScreen is opened.
	 */
	int splashtime = 1000;
	/**
	 * Created on the UI thread, so the delayed runnable runs there and can start an activity.
	 */
	Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		UiUtils.setSixteenNineLayout((RelativeLayout)findViewById(R.id.RootLayout));
		UiUtils.setImmersiveMode(getWindow());
		handler.postDelayed(new Runnable()
		{ 	 	        				    
		     @Override 
		     public void run()
		     { 
	    		Intent intent = new Intent(SplashScreen.this, MainScreen.class);
	    		startActivity(intent);
                // Finishing removes the splash from the back stack, so Back from MainScreen does
                // not return to it.
                finish();
	    	 }
	    }, splashtime);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Back during the splash: MainScreen is not opened after the user left.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with activateApp in onResume so the logger sees each foreground session.
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppEventsLogger.activateApp(this);
	}
	
}
