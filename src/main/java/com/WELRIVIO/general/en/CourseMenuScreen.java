/*
 * Base activity for a course menu: a table of module headers, each followed by rows of unit tiles
 * built from server JSON. initialize (run by a subclass after onCreate) takes the language code
 * from the last package segment, sets the locale, and starts a BillingManager. Its subscription
 * callback sets the menu open state and then either sends the purchase to the server for
 * verification (which always goes on to fetch course data) or fetches course data directly.
 * populateCourseMenu builds the tiles, locking units of "generic" modules when there is no
 * subscription token unless they are samples. openUnit passes the unit id and both tokens to the
 * unit screen, and unit completion flags live in a static SharedPreferences that other screens
 * reach through sharedPreferences().
 */
package com.WELRIVIO.general.en;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.WELRIVIO.ui.Purchase;
import com.WELRIVIO.ui.UiUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CourseMenuScreen extends BaseScreenActivity implements View.OnClickListener {
	/**
	 * The row currently being filled with tiles; null after a module header so the next unit
	 * starts a new row.
	 */
	private TableRow currentRow;
    /**
     * Maximum tiles per row, read from resources in initialize.
     */
    private int unitsPerRow;
	/**
	 * Set by a verified purchase response; while it is null, non-sample units of "generic" modules
	 * are locked. It is also sent with the course request and passed on to opened units.
	 */
	protected String subscriptionToken;
	/**
	 * Reloaded in onResume from the app preferences key "access_code", defaulting to an empty
	 * string.
	 */
	protected String accessCodeToken;
	private BillingManager billingManager;
	/**
	 * Title view of the last unit opened, recolored in onResume once that unit is marked
	 * completed.
	 */
	TextView selectedUnitView;
    /**
     * Static and replaced in every onCreate; it maps unit ids to a completed flag. getPreferences
     * names the file after the activity class, so this points at the file of the most recently
     * created menu screen.
     */
    private static SharedPreferences menuPreferences;
	protected Resources resources;
	private String languageCode;
	protected String courseKey;
	protected int[] levelColors;
	protected int headerColor;
	protected int moduleBackgroundColor;
	protected int unitBackgroundColor;
	protected int unitTextColor;
	protected int disabledTextColor;
	protected int visitedTextColor;
	
	protected abstract void loadContent();
	
	/**
	 * A null url leaves the icon untouched, and load errors are only logged. Volley's ImageLoader
	 * may call onResponse once with no bitmap while loading, so a null bitmap is ignored and the
	 * later call sets the image.
	 */
	private void loadImage(final ImageView imageView, final String url) {
		if (url != null) {
			AppController.getInstance().getImageLoader().get(
				url,
				new ImageLoader.ImageListener() {
					public void onErrorResponse(VolleyError error) {
						System.out.println("Image Loading Error: " + url);
					}
			
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						Bitmap bitmap = response.getBitmap();
						if (bitmap == null) return;
						Drawable drawable = new BitmapDrawable(resources, bitmap);
						imageView.setImageDrawable(drawable);
					}
				});
		}
	}
	
	/**
	 * Clearing currentRow makes the next unit start a new row below this header instead of joining
	 * the previous module's last row.
	 */
	void addModuleHeader(TableLayout menu, String title) {
		TableRow moduleRow;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		moduleRow = (TableRow) inflater.inflate(R.layout.course_module_row, menu, false);
		TextView moduleTitle = (TextView) moduleRow.findViewById(R.id.ModuleTitle);
		moduleTitle.setBackgroundColor(moduleBackgroundColor);
		moduleTitle.setText(title);
		menu.addView(moduleRow);
		currentRow = null;
	}

	/**
	 * A new row is inflated when there is none or the current one already holds unitsPerRow tiles.
	 * Example: with 3 per row, a module of 7 units gives rows of 3, 3 and 1. A locked tile gets a
	 * disabled, 20% alpha icon, the disabled text color and no click listener.
	 */
	@SuppressLint("NewApi")
	private void addUnitView(TableLayout menu, String title, String id, String iconURL, int level, boolean locked) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (currentRow == null || currentRow.getChildCount() == unitsPerRow) {
			currentRow = (TableRow) inflater.inflate(R.layout.course_unit_row, menu, false);
		}
		View unitItem = inflater.inflate(R.layout.course_unit_item, currentRow, false);
		ImageView unitIcon = (ImageView) unitItem.findViewById(R.id.UnitIcon);
		loadImage(unitIcon, iconURL);
		if (locked) {
			unitIcon.setEnabled(false);
			unitIcon.setAlpha(0.2f);
		}
		
		TextView unitTitle = (TextView) unitItem.findViewById(R.id.UnitTitle);
		unitTitle.setBackgroundColor(unitBackgroundColor);
		
		// Locked takes priority over completed, so a completed unit that is locked again shows the
		// disabled color.
		int color = locked
			? disabledTextColor
			: (isUnitCompleted(id) ? visitedTextColor : unitTextColor);
		unitTitle.setTextColor(color);
		unitTitle.setEllipsize(TextUtils.TruncateAt.END);
		unitTitle.setText(title);
		// The unit id kept in the tag is what openUnit and onResume read back.
		unitTitle.setTag(id);

		if (!locked) {
			unitItem.setOnClickListener(this);
		}
		currentRow.addView(unitItem);

		// A row is added to the table only when its first tile arrives, so each row is added
		// exactly once.
		if (currentRow.getChildCount() == 1) {
			menu.addView(currentRow);
		}
	}

	/**
	 * Ids never written read as not completed; menuPreferences must already be set by onCreate.
	 */
	public boolean isUnitCompleted(String id) {
		return menuPreferences.getBoolean(id, false);
	}
	
	/**
	 * POSTs the purchase token for checking. Any response that arrives, even a non-success status
	 * or bad JSON, still goes on to fetchCourseData, so the menu loads with or without a token;
	 * only a network error stops here with the error dialog.
	 */
	private void verifyPurchase(final String productId, final String purchaseToken) {
		String url = resources.getString(R.string.server_url);
		JsonObjectRequest request = new JsonObjectRequest(
			Request.Method.POST, 
			url, 
			null,
			new Response.Listener<JSONObject>() {
				public void onResponse(JSONObject response) {
					System.out.println("getSubscriptionToken " + response.optString("status"));
					try {
						String status = response.getString("status");
						if (status.equals("success")) {
							saveSubscriptionToken(response);
						}
					} catch (JSONException e) {
						System.out.println(e.getMessage());
					}
					fetchCourseData();
				}
			}, 
			new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					showError(getString(R.string.connection_error));
				}
			}) {
			// The request is built with a null JSON body, so the params map is serialized here as
			// a JSON object and sent as the body.
			public byte[] getBody() { return new JSONObject(getParams()).toString().getBytes(); }
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "1");
				params.put("type", "2");
				params.put("purchase_token", purchaseToken);
				params.put("package_name", getPackageName());
				params.put("product_id", productId);
				return params;
			}
		};
		request.setShouldCache(false);
		// 5000 ms timeout with Volley's default retry count; a backoff multiplier of 1.0 keeps the
		// timeout the same on every retry.
		request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
		Volley.newRequestQueue(this).add(request);
	}

	/**
	 * response_code 0 stores token_id and any other code clears the token; a missing field is only
	 * logged and leaves the previous token in place.
	 */
	private void saveSubscriptionToken(JSONObject response) {
		try {
			JSONObject data = response.getJSONObject("data");
			int status = data.getInt("response_code");
			if (status == 0) {
				subscriptionToken = data.getString("token_id");
			} else {
				subscriptionToken = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismissing the dialog leaves this screen and returns to MainScreen.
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
					openMainScreen();
				}
			});
	}

	/**
	 * The extras are read back under the same keys in VideoPagerScreen.onCreate.
	 */
	protected void openUnit(TextView unitView, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("unit_id", (String) unitView.getTag());
		intent.putExtra("title_translation", (String) unitView.getText());
		intent.putExtra("token_id", subscriptionToken);
		intent.putExtra("access_code_token_id", accessCodeToken);
		selectedUnitView = unitView;
		startActivity(intent);
	}
	
	/**
	 * response_code 0 rebuilds the menu, 1 shows the session error and any other code the data
	 * error; a missing or mistyped field also ends in the data error.
	 */
	private void populateCourseMenu(JSONObject response) {
		TableLayout courseMenu = (TableLayout) findViewById(R.id.CourseMenu);
		try {
			JSONObject data = response.getJSONObject("data");
			int status = data.getInt("response_code");
			switch (status) {
			case 0:
				// Each fetch, such as the one after a purchases-updated broadcast, builds it anew.
				courseMenu.removeAllViews();
				JSONObject course = data.getJSONObject("course");
				JSONArray modules = course.getJSONArray("module");
				for (int i = 0; i < modules.length(); i++) {
					JSONObject module = modules.getJSONObject(i);
					String type = module.getString("type");
					String moduleTitle = module.getString("title_translation");
					addModuleHeader(courseMenu, moduleTitle);
					JSONArray units = module.getJSONArray("unit");
					for (int j = 0; j < units.length(); j++) {
						JSONObject unit = units.getJSONObject(j);
						String unitTitle = unit.getString("title_translation");
						int level = Integer.parseInt(unit.getString("level"));
						String iconUrl = unit.getString("icon");
						// Example: in a module of type "generic" with no subscription token, a
						// unit whose is_sample is "0" is locked, while one with "1" stays open;
						// units of other module types are never locked.
						addUnitView(
							courseMenu, 
							unitTitle, 
							unit.getString("id"), 
							iconUrl, 
							level, 
							type.equals("generic") 
								&& subscriptionToken == null
								&& unit.getString("is_sample").equals("0"));
					}
					// Runs inside the module loop, so the progress bar is hidden after the first
					// module and stays visible when the module list is empty.
					findViewById(R.id.ProgressBar).setVisibility(View.INVISIBLE);
				}
				break;
			case 1:
				showError(getString(R.string.session_error));
				break;
			default:
				showError(getString(R.string.data_error));
				break;
			}
		} catch (JSONException e) {
			// unexpected JSON format
			e.printStackTrace();
			showError(getString(R.string.data_error));
		}
	}

	/**
	 * Null until some CourseMenuScreen has run onCreate.
	 */
	protected static SharedPreferences sharedPreferences() {
		return menuPreferences;
	}

    /**
     * Sends the language code and only the tokens that are present: token_id when a subscription
     * token is set, access_code_token_id when the access code is not empty.
     */
    private void fetchCourseData() {
		String url = resources.getString(R.string.server_url);

		JsonObjectRequest request = new JsonObjectRequest(
			Request.Method.POST, 
			url, 
			null,
			new Response.Listener<JSONObject>() {
				public void onResponse(JSONObject response) {
					System.out.println(response);
					populateCourseMenu(response);
				}
			}, 
			new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					System.out.println("ERROR: " + error.getMessage());
					error.printStackTrace();
					showError(getString(R.string.data_error));
				}
			}) {
			public byte[] getBody() { return new JSONObject(getParams()).toString().getBytes(); }
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "2");
				params.put("language_code", languageCode);
				// Logs only whether each token is present, never its value.
				System.out.println("Subscription Token = " + (subscriptionToken != null ? "set" : "none"));
				if (subscriptionToken != null) {
					params.put("token_id", subscriptionToken);
				}
				System.out.println("Access Code Token = "
						+ (accessCodeToken == null || accessCodeToken.isEmpty() ? "none" : "set"));
				if (!accessCodeToken.isEmpty()) {
					params.put("access_code_token_id", accessCodeToken);
				}
				return params;
			}
		};
		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
		Volley.newRequestQueue(this).add(request);
    }
	
	private void openMainScreen() {
		Intent intent = new Intent(this, MainScreen.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 startActivity(intent);
	}
	
	/**
	 * resources must be set first because the billing callback's requests read the server url from
	 * it.
	 */
	protected void initialize() {
		resources = getResources();
        
		final String packageName = getPackageName();
		String[] packageParts = packageName.split("\\.");
		// Example: a package name ending in ".en" gives languageCode "en"; the locale below uses
		// its first two characters.
		languageCode = packageParts[packageParts.length - 1];

		// The callback runs after the asynchronous billing setup or query, which can be after the
		// rest of initialize has finished.
		billingManager = new BillingManager(this, new SubscriptionCheckListener() {
			public void onSubscriptionChecked(Purchase subscription) {
				System.out.println("onCheckSubscriptionFinished " + subscription);
				// Example: null calls setMenuOpenState(true, true) and fetches without a token; an
				// auto-renewing purchase not in state 1 calls it with (false, false); a purchase
				// that is not auto-renewing calls it with (true, false).
				if (subscription == null 
					|| !subscription.isAutoRenewing()
					|| subscription.getPurchaseState() == 1) 
				{
					setMenuOpenState(true, subscription == null);
				} else {
					setMenuOpenState(false, false);
				}
				// Every non-null purchase is sent for verification, auto-renewing or not.
				if (subscription != null) {
					verifyPurchase(subscription.getSku(), subscription.getToken());
				} else {
					fetchCourseData();
				}
			}
		});
		billingManager.startSetup();
		
		// set the locale to the language code taken from the package name
		Locale locale = new Locale(languageCode.substring(0,2));
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		unitsPerRow = resources.getInteger(R.integer.units_per_row);
		
		loadContent();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Set before any menu is built because isUnitCompleted reads this static field.
        menuPreferences = getPreferences(Context.MODE_PRIVATE);

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases billing and unregisters its broadcast receiver together with the activity.
		if (billingManager != null) {
			billingManager.dispose();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recolors the tile of a unit that was finished while its screen was open, without
		// rebuilding the menu.
		if (selectedUnitView != null && isUnitCompleted((String) selectedUnitView.getTag())) {
			selectedUnitView.setTextColor(visitedTextColor);
		}
		SharedPreferences preferences = getAppPreferences();
        // Reloaded on each resume so later requests and opened units carry the current access
        // code.
        accessCodeToken = preferences.getString("access_code", "");
	}
}
