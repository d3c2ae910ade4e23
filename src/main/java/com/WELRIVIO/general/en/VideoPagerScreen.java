/*
 * Base activity that pages through the videos of one unit. onCreate inflates the subclass's
 * layout, reads the unit id and tokens from the intent extras, and POSTs for the unit's video
 * list. handleVideoData stores that list, sets pageCount, attaches the adapter, runs the subclass
 * hooks setupNavigation and setupViews, and jumps to getStartPosition. The adapter builds each
 * page on demand through getVideoItem, which maps the pager position through mapPosition to an
 * index in the list before createVideoItem builds a VideoPageFragment from that entry. The menu
 * click handlers delegate to BaseScreenActivity or to openScreen, and markUnitViewed records
 * completion under the unit id.
 */
package com.WELRIVIO.general.en;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.WELRIVIO.ui.UiUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VideoPagerScreen extends FragmentActivity  {
	/**
	 * Uses platform fragments through the v13 FragmentStatePagerAdapter; page count and position
	 * resolution are delegated to the activity.
	 */
	protected class VideoPagerAdapter extends FragmentStatePagerAdapter {
		public VideoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		public Fragment getItem(int location) {
			return getVideoItem(location);
		}
		public int getCount() {
			// Reads the pageCount field rather than the list, so a change in page count must
			// update that field.
			return pageCount;
		}
		@Override
		public int getItemPosition(Object object) {
			return resolveItemPosition(object);
		}
	}
	/**
	 * Null until the video response arrives; getVideoCount and createVideoItem depend on it.
	 */
	protected JSONArray unitVideos;
	protected YteViewPager videoPager;
	protected VideoPagerAdapter pagerAdapter;
	protected int pageCount;
	/**
	 * Null when the course menu had no subscription token; then token_id is left out of the
	 * request.
	 */
	protected String tokenId;
	protected String accessCodeTokenId;
	protected String unitId;
	protected String titleTranslation;
	/**
	 * Layout resource a subclass must set before super.onCreate runs.
	 */
	protected int layoutId;
	
	protected abstract int getBackgroundColor();
	protected abstract void setupViews();
	protected abstract void setupNavigation();
	protected abstract void goBack();
	protected abstract void onVideoFocused(VideoPageFragment videoFragment, int videoType);
	protected abstract void onVideoPrepared(VideoPageFragment videoFragment, int videoType);
	protected abstract void onVideoPlayed(VideoPageFragment videoFragment, int playCount);
	
	/**
	 * Writes true under the unit id, the key CourseMenuScreen.isUnitCompleted looks up, only when
	 * it is not already set; apply saves asynchronously.
	 */
	protected void markUnitViewed() {
        SharedPreferences preferences = SpeakMenuScreen.sharedPreferences();
    	if (!preferences.getBoolean(unitId, false)) {
	        SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(unitId, true);
			editor.apply();
    	}
	}
	
	public void showContactUs(View view) {
		openScreen(ContactUsScreen.class);
	}

	public void showDropdownMenu(View view) {
		BaseScreenActivity.showDropdownMenu(this);
	}

	public void showHowThisWorks(View view) {
		openScreen(HowThisWorksScreen.class);
	}

	public void showInfoMenu(View view) {
		BaseScreenActivity.showInfoMenu(this);
	}

	public void showLicenseAgreement(View view) {
		openScreen(LicenseAgreementScreen.class);
	}

	public void showPrivacyStatement(View view) {
		openScreen(PrivacyStatementScreen.class);
	}

	public void showSubscriptionMenu(View view) {
		openScreen(SubscriptionScreen.class);
	}

	public void toggleTooltips(View view) {
		BaseScreenActivity.toggleTooltips(this);
	}

	public void onMenuBackgroundClick(View view) {
	}

	public void onMenuPressed(View view) {
		goBack();
	}

	public void onOutsideMenuClick(View view) {
		BaseScreenActivity.collapseMatchingMenu(this, view);
	}

	/**
	 * Finishes this pager before starting the target with CLEAR_TOP, so the pager is not left on
	 * the back stack.
	 */
	public void openScreen(Class<?> screen) {
		finish();
		Intent intent = new Intent(this, screen);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		BaseScreenActivity.closeMenus(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on every resume.
		UiUtils.setImmersiveMode(getWindow());
	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses set the layoutId field before this runs.
		setContentView(layoutId);
		UiUtils.setSixteenNineLayout((RelativeLayout) findViewById(R.id.RootLayout));
		unitId = getIntent().getStringExtra("unit_id");
		titleTranslation = getIntent().getStringExtra("title_translation");
		tokenId = getIntent().getStringExtra("token_id");
		accessCodeTokenId = getIntent().getStringExtra("access_code_token_id");
		// Must be looked up before the request is sent because handleVideoData sets its adapter.
		videoPager = (YteViewPager) findViewById(R.id.VideoPager);
		fetchVideoData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * location is the pager position and position the index into unitVideos. Returns null when any
	 * required field is missing, since the exception is only logged.
	 */
	protected VideoPageFragment createVideoItem(int location, int position) {
		VideoPageFragment fragment = null;
		try {
			JSONObject videoObject = unitVideos.getJSONObject(position);
			String videoId = videoObject.getString("id");
			String caption = videoObject.getString("caption_translation");
			// Android's org.json getString turns a JSON null into the text "null", so that value,
			// like an empty one, falls back to the untranslated caption.
			if (caption == null || caption.length() < 1 || caption.equals("null")) {
				caption = videoObject.getString("caption");
			}
			String thumbnailUrl = videoObject.getString("thumbnail_url");
			String videoUrl = videoObject.getString("url");
			// Only a value of exactly 1 marks the video as vocabulary.
			boolean vocabulary = videoObject.getInt("vocabulary") == 1;
			fragment = VideoPageFragment.newInstance(
				location,
				position,
				videoId, 
				videoUrl,
				caption,
				thumbnailUrl,
				vocabulary);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fragment;
	}

	/**
	 * Identity mapping by default, so page n shows video n.
	 */
	protected int mapPosition(int position) {
		return position;
	}

	protected int getVideoCount() {
		return unitVideos.length();
	}

	protected VideoPageFragment getVideoItem(int position) {
		return createVideoItem(position, mapPosition(position));
	}

	/**
	 * By default existing pages keep their place when the adapter is notified of a data change.
	 */
	protected int resolveItemPosition(Object object) {
		return PagerAdapter.POSITION_UNCHANGED;
	}

	/**
	 * No-op defaults for subclasses.
	 */
	protected void onItemSelected(VideoPageFragment pageFragment) {
	}

	protected void onItemDeselected(VideoPageFragment pageFragment) {
	}

	/**
	 * Dismissing the dialog calls goBack.
	 */
	private void showError(String message) {
		UiUtils.showDialog(
			this, 
			getString(R.string.error_caption), 
			message,
			getString(R.string.ok_button), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					goBack();
				}
			});
	}

	/**
	 * Sends the unit id, token_id only when tokenId is not null, and access_code_token_id only
	 * when it is not empty.
	 */
	private void fetchVideoData() {
		String url = getResources().getString(R.string.server_url);

		JsonObjectRequest request = new JsonObjectRequest(
			Request.Method.POST, 
			url, 
			null,
			new Response.Listener<JSONObject>() {
				public void onResponse(JSONObject response) {
					System.out.println(response);
					handleVideoData(response);
				}
			}, 
			new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					showError(getString(R.string.data_error));
				}
			}) {
			public byte[] getBody() { return new JSONObject(getParams()).toString().getBytes(); }
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "3");
				params.put("unit_id", unitId);
				if (tokenId != null) {
					params.put("token_id", tokenId);
				}
				if (!accessCodeTokenId.isEmpty()) {
					params.put("access_code_token_id", accessCodeTokenId);
				}
				return params;
			}
		};
		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
		Volley.newRequestQueue(this).add(request);
	}

	/**
	 * data is read before status, so a response without data gives the data error whatever its
	 * status. Both "success" and "fail" go on to response_code (0 shows videos, 1 the session
	 * error, other codes the data error); any other status shows the connection error.
	 */
	protected void handleVideoData(JSONObject response) {
		try {
			JSONObject data = response.getJSONObject("data");
			String status = response.getString("status");
			System.out.println("Status = " + status);
			if (status.equals("success") || status.equals("fail")) {
				int responseStatus = data.getInt("response_code");
				switch (responseStatus) {
				case 0:
					unitVideos = data.getJSONArray("unit_video");
					pageCount = getVideoCount();
					// Built after pageCount is set so the adapter's first getCount is already
					// correct.
					pagerAdapter = new VideoPagerAdapter(getFragmentManager());
					videoPager.setAdapter(pagerAdapter);
					// Keeps one page built on each side of the current one.
					videoPager.setOffscreenPageLimit(1);
					setupNavigation();
					setupViews();
					// Chosen after the subclass hooks have run; the jump is not animated.
					int startPosition = getStartPosition();
					videoPager.setCurrentItem(startPosition, false);
					findViewById(R.id.FrameProgressBar).setVisibility(View.INVISIBLE);
					break;
				case 1:
					showError(getString(R.string.session_error));
					break;
				default:
					showError(getString(R.string.data_error));
					break;
				}
			} else {
				showError(getString(R.string.connection_error));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showError(getString(R.string.data_error));
		}
	}
	
	protected int getStartPosition() {
		return 0;
	}
	
	protected TextView createTooltip(int viewId, int textId) {
		return BaseScreenActivity.createTooltip(this, findViewById(viewId),
				getString(textId));
	}
}
