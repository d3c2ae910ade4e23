/*
 * Shows one unit's test results, read once from a JSON string in the launching intent, and lets
 * the user share them or take the test again. onCreate calls loadAchievements, which walks every
 * timestamped entry to find the newest attempt and to collect fastest, slowest and average figures
 * into fields. onResume then copies those fields into the text views. buildResultText turns the
 * newest attempt into the text for the email and Twitter actions, and shareFacebook builds an Open
 * Graph story from the same fields. Back and the menu button both return to the test menu.
 */
package com.WELRIVIO.general.en;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.WELRIVIO.ui.UiUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;

import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsScreen extends BaseScreenActivity {
    /**
     * Set in onCreate after the Facebook SDK is initialized, so it is non-null by the time
     * onActivityResult forwards results to it.
     */
    private CallbackManager callbackManager;
    /**
     * These four values come from the launching intent in loadAchievements; takeAgain passes them
     * on unchanged to the test video screen, and unitTitle is also shown and shared.
     */
    private String unitId;
    private String unitTitle;
    private String tokenId;
    private String accessCodeTokenId;
    
    /**
     * These three describe the newest attempt only: mostRecent stays null until an entry is seen,
     * and timeTaken and accuracy are replaced together whenever a later timestamp turns up.
     */
    private Date mostRecent = null;
    private int timeTaken = 0;
    private float accuracy = 0F;
    private float averageAccuracy = 0F;
    private int totalCompleted = 0;
    /**
     * Starts at Integer.MAX_VALUE, and slowestTime at 0, so the first entry replaces both; with no
     * entries they keep these starting values, and the averages stay 0.
     */
    private int fastestTime = Integer.MAX_VALUE;
    private int slowestTime = 0;
    private int averageTime = 0;

    /**
     * Running totals over all entries, used only to compute the two averages once the last entry
     * is reached.
     */
    private int totalTimeSum = 0;
    private int totalCorrectSum = 0;
    private int totalQuestionSum = 0;

    /**
     * Called from onResume, so every view is rewritten each time the screen comes back to the
     * foreground; the values themselves are fixed once loadAchievements has run in onCreate.
     */
    private void populateViews() {
        ((TextView)findViewById(R.id.UnitTitle)).setText(unitTitle);
        ((TextView)findViewById(R.id.MostRecent)).setText(UiUtils.formatDate(mostRecent));
        ((TextView)findViewById(R.id.TimeTaken)).setText(UiUtils.formatDuration(timeTaken));
        ((TextView)findViewById(R.id.Accuracy)).setText(UiUtils.formatPercent(accuracy));
        ((TextView)findViewById(R.id.TotalCompleted)).setText(UiUtils.formatNumber(totalCompleted));
        ((TextView)findViewById(R.id.FastestTime)).setText(UiUtils.formatDuration(fastestTime));
        ((TextView)findViewById(R.id.SlowestTime)).setText(UiUtils.formatDuration(slowestTime));
        ((TextView)findViewById(R.id.AverageTime)).setText(UiUtils.formatDuration(averageTime));
        ((TextView)findViewById(R.id.AverageAccuracy)).setText(UiUtils.formatPercent(averageAccuracy));
    }
    
    private void loadAchievements() {
        // The id and token extras play no part in the statistics; they are kept so takeAgain can
        // reopen the same unit.
        unitId = getIntent().getStringExtra("unit_id");
        unitTitle = getIntent().getStringExtra("title_translation");
        tokenId = getIntent().getStringExtra("token_id");
        accessCodeTokenId = getIntent().getStringExtra("access_code_token_id");
        String achievements = getIntent().getStringExtra("achievement");
        try {
            // A JSONException here, or from any malformed entry below, jumps to the catch and
            // leaves the fields with whatever the earlier entries produced.
            JSONObject achievementList = new JSONObject(achievements);
            System.out.println("==== loaded JSON: " + achievementList);
            // each entry: timestamp -> [time taken, correct answers, total questions]
            for (Iterator<String> rememberIterator = achievementList.keys(); rememberIterator.hasNext();) {
                String key = rememberIterator.next();
                // Keys are read as milliseconds since the epoch, which is what new Date(long)
                // expects.
                long timestamp = Long.valueOf(key);
                JSONArray stats = (JSONArray)achievementList.get(key);
                int currentTimeTaken = stats.getInt(0);
                int correctAnswers = stats.getInt(1);
                int totalQuestions = stats.getInt(2);

                Date currentDate = new Date(timestamp);

                // JSONObject key order is not guaranteed, so the newest attempt is found by
                // comparing dates, not by position; only a strictly later date replaces it.
                if ((mostRecent == null) || currentDate.after(mostRecent)) {
                    mostRecent = currentDate;
                    timeTaken = currentTimeTaken;
                    // Example: 8 correct out of 10 gives 0.8; turning that into a percent is left
                    // to UiUtils.formatPercent.
                    accuracy = (float)correctAnswers / (float)totalQuestions;
                }

                if (currentTimeTaken > slowestTime)
                    slowestTime = currentTimeTaken;
                if (currentTimeTaken < fastestTime)
                    fastestTime = currentTimeTaken;
                totalCompleted++;
                totalTimeSum += currentTimeTaken;
                totalCorrectSum += correctAnswers;
                totalQuestionSum += totalQuestions;
                
                // The averages are computed inside the loop once the iterator is exhausted, that
                // is on the last entry; with an empty object, or if an exception stops the loop
                // early, they stay 0. Example: times 30, 45 and 50 sum to 125, and 125 / 3 = 41.67
                // rounds to 42.
                if (!rememberIterator.hasNext()) {
                    averageTime = Math.round((float)totalTimeSum / (float)totalCompleted);
                    // Accuracy is pooled over all questions, not a mean of per-attempt ratios:
                    // 8/10 and 3/5 give 11/15 ≈ 0.733, where averaging 0.8 and 0.6 would give 0.7.
                    averageAccuracy = (float)totalCorrectSum / (float)totalQuestionSum;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds four lines, for the unit title, date, time taken and accuracy, by putting each value
     * in place of the "##" placeholder in its string resource. sendEmail and shareTwitter both use
     * this text.
     */
    private String buildResultText() {
        String unitTitleText = getString(R.string.email_unit_title).replace("##", unitTitle);
        String dateText = getString(R.string.email_check_date).replace("##", UiUtils.formatDate(mostRecent));
        String timeText = getString(R.string.email_check_time_taken).replace("##", UiUtils.formatDuration(timeTaken));
        String accuracyText = getString(R.string.email_check_accuracy).replace("##", UiUtils.formatPercent(accuracy));
        
        String accuracyFormatted = UiUtils.formatPercent(accuracy);
        // In a right-to-left locale a trailing percent sign is moved in front of the first run of
        // digits, so "85%" becomes "%85", and the accuracy line is rebuilt from that. If no digits
        // are found, the left-to-right line is kept.
        if (UiUtils.isRtlLocale() && (accuracyFormatted.charAt(accuracyFormatted.length() - 1) == '%')) {
            Matcher numberMatcher = Pattern.compile("\\d+").matcher(accuracyFormatted);
            if (numberMatcher.find()) {
                accuracyFormatted = "%" + numberMatcher.group(0);
                accuracyText = getString(R.string.email_check_accuracy).replace("##", accuracyFormatted);
            }
        }
        
        return unitTitleText + "\n" +
                dateText + "\n" +
                timeText + '\n' +
                accuracyText;
    }
    
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing test menu in the task
	 * instead of stacking a new one on top.
	 */
	public void goToTestMenu() {
		Intent mainIntent = new Intent(this, TestMenuScreen.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwards every result to the Facebook callback manager so the share dialog started in
	    // shareFacebook can report back.
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		goToTestMenu();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats_screen);
		findViewById(R.id.Stats).setVisibility(View.GONE);
		// The intent is parsed once here; onResume only displays what this produced.
		loadAchievements();

        // Each button and its text label get the same tooltip, so either one shows it.
        createTooltip(this, findViewById(R.id.MenuButton), getString(R.string.tooltip_test_menu_button));
        createTooltip(this, findViewById(R.id.InfoButton), getString(R.string.tooltip_info_button));
        createTooltip(this, findViewById(R.id.TakeAgain), getString(R.string.tooltip_retest_button));
        createTooltip(this, findViewById(R.id.TakeAgainText), getString(R.string.tooltip_retest_button));
        createTooltip(this, findViewById(R.id.Email), getString(R.string.tooltip_email_button));
        createTooltip(this, findViewById(R.id.EmailLabel), getString(R.string.tooltip_email_button));
        createTooltip(this, findViewById(R.id.Facebook), getString(R.string.tooltip_facebook_button));
        createTooltip(this, findViewById(R.id.FacebookLabel), getString(R.string.tooltip_facebook_button));
        createTooltip(this, findViewById(R.id.Twitter), getString(R.string.tooltip_twitter_button));
        createTooltip(this, findViewById(R.id.TwitterLabel), getString(R.string.tooltip_twitter_button));

        // The SDK is initialized before the CallbackManager is created and before any share dialog
        // is built.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
	}
	
    public void onMenuPressed(View v) {
        goToTestMenu();
    }
	
	@Override
	protected void onResume() {
	    super.onResume();
	    UiUtils.setImmersiveMode(getWindow());
	    populateViews();
	    System.out.println("Stats Locale: " + Resources.getSystem().getConfiguration().locale.getLanguage());
    }
	
	public void sendEmail(View v) {
	    // An empty recipient array is passed; the subject comes from a string resource and the
	    // body from buildResultText.
	    UiUtils.launchEmail(this, new String[] {}, getString(R.string.email_result_subject), buildResultText());
	}
	
	public void shareFacebook(View v) {
	    // The story is built only when the share dialog can present Open Graph content; otherwise
	    // an error dialog says Facebook is unavailable and its button just dismisses it.
	    if (ShareDialog.canShow(ShareOpenGraphContent.class)) {
	        System.out.println("shareFacebook can show");
	        
	        // The shared image is a bundled drawable, marked as not user-generated.
	        Bitmap image = BitmapFactory.decodeResource(this.getResources(), R.drawable.yes_share_icon);
	        SharePhoto photo = new SharePhoto.Builder().setBitmap(image).setUserGenerated(false).build();
	        
	        String namespace = getString(R.string.facebook_namespace);
	        String object = getString(R.string.facebook_share_object);
	        String action = getString(R.string.facebook_share_action);
            String paramDate = getString(R.string.facebook_share_param_test_date);
            String paramTime = getString(R.string.facebook_share_param_test_time);
            String paramAccuracy = getString(R.string.facebook_share_param_test_accuracy);
	        // The object type and each custom property are keyed as namespace:name with the
	        // namespace from resources; the title, date, time and accuracy are the same values
	        // shown on screen.
	        ShareOpenGraphObject yesApp = new ShareOpenGraphObject.Builder()
	        .putString("og:type", namespace + ":" + object)
	        .putString("og:title", unitTitle)
	        .putString("og:url", getString(R.string.facebook_yes_url))
            .putString(namespace + ":" + paramDate, UiUtils.formatDate(mostRecent))
            .putString(namespace + ":" + paramTime, UiUtils.formatDuration(timeTaken))
            .putString(namespace + ":" + paramAccuracy, UiUtils.formatPercent(accuracy))
	        .putPhoto("og:image", photo)
	        .build();
	        
	        // The object is attached under the property name held in object, and
	        // setPreviewPropertyName below uses that same string, so the dialog previews this
	        // object.
	        ShareOpenGraphAction yesAppGet = new ShareOpenGraphAction.Builder()
	                .setActionType(namespace + ":" + action)
	                .putObject(object, yesApp)
	                .build();
	        
	        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
	                        .setPreviewPropertyName(object)
	                        .setAction(yesAppGet)
	                        .build();
	        
	        ShareDialog.show(StatsScreen.this, content);
        } else {
            System.out.println("shareFacebook cannot show");
	        UiUtils.showDialog(this, getString(R.string.error_caption), getString(R.string.facebook_unavailable), getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
	        });
        }
	}
	
	public void shareTwitter(View v) {
        // Posts the same text as the email, together with the post URL from resources.
        UiUtils.shareTwitter(this, getString(R.string.twitter_post_url), buildResultText());
	}
	
	public void takeAgain(View v) {
        // Go to the test video screen
        Intent mainIntent = new Intent(this, TestVideoScreen.class);
        // Only the four unit extras are forwarded; the achievement JSON is not passed to the test
        // video screen.
        mainIntent.putExtra("unit_id", unitId);
        mainIntent.putExtra("title_translation", unitTitle);
        mainIntent.putExtra("token_id", tokenId);
        mainIntent.putExtra("access_code_token_id", accessCodeTokenId);
        startActivity(mainIntent); 
	}
}
