/*
 * Runs a timed video quiz on a pager that starts at page 10000 of 10027, filling each page through
 * mapPosition with a randomly drawn unit video or leaving it blank. Moving forward, by the tick
 * button or a drag, scores a correct answer and plays the right sound; moving back plays the wrong
 * sound, and every move counts one answer. Button moves set swipingForth or swipingBack, drags set
 * advancing or retreating, and the page listener, resolveItemPosition and the buttons all read
 * these flags until the pager comes to rest. The chronometer runs only while a page is selected,
 * and the test ends after min(25, video count) correct answers, saving time and score per unit to
 * shared preferences.
 */
package com.WELRIVIO.general.en;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.WELRIVIO.ui.UiUtils;

public class TestVideoScreen extends VideoPagerScreen {
    private static SharedPreferences preferences;
    /**
     * Earlier results keyed by the millisecond timestamp of each finished test, each value an
     * array of elapsed seconds, correct count and answered count.
     */
    private HashMap<String, JSONArray> resultsByTime;
    Dialog resultDialog;
    Chronometer timer;
    TextView scoreView;
    TextView elapsedView;
    boolean timerRunning = false;
    MediaPlayer rightPlayer;
    MediaPlayer wrongPlayer;
    private String achievementJson;
    /**
     * Fastest stored elapsed time in seconds; it stays Integer.MAX_VALUE when the unit has no
     * stored results, so a first finished test always counts as best.
     */
    private int bestTime = Integer.MAX_VALUE;
    /**
     * Milliseconds shown on the chronometer when it last stopped, used to resume it without
     * counting the time spent between pages.
     */
    private long pausedBase;
    private long elapsedSeconds;
    /**
     * Pager position treated as current; the buttons set it to the target before moving so
     * mapPosition reads the right neighbour, and onPageSelected sets it after every move.
     */
    private int currentIndex;
    private int answeredCount = 0;
    private int correctCount = 0;
    /**
     * Video index that mapPosition found assigned to currentIndex; advanceScore removes it from
     * the pool, and the random draw avoids it so neighbouring pages differ.
     */
    private Integer lastPicked;
    /**
     * Unit video indices still in the draw, built on the first mapPosition call.
     */
    private ArrayList<Integer> availableIndices;
    /**
     * Maps each pager position to the video index last drawn for it.
     */
    private HashMap<Integer, Integer> assignedIndices;
    /**
     * These four flags mark a move in progress, set by the buttons (swiping) or by drags
     * (advancing, retreating); they stay set until the scroll state goes idle so the adapter
     * refresh there still sees them.
     */
    private boolean swipingForth = false;
    private boolean swipingBack = false;
    private boolean advancing = false;
    private boolean retreating = false;
    private ImageView crossIcon;
    private ImageView tickIcon;
    private ImageView audioIcon;
    private ImageView captionIcon;

    /**
     * Mode 1 plays with sound and hides the caption, so it offers the caption icon; any other mode
     * is muted with the caption shown, so it offers the audio icon instead.
     */
    private void showModeIcon(int position) {
        if (position == 1) {
            audioIcon.setVisibility(View.GONE);
            captionIcon.setVisibility(View.VISIBLE);
            UiUtils.setViewEnabled(captionIcon, true);
        } else {
            captionIcon.setVisibility(View.GONE);
            audioIcon.setVisibility(View.VISIBLE);
            UiUtils.setViewEnabled(audioIcon, true);
        }
    }

    /**
     * Loads the map of previous test results for this unit.
     */
    private void loadResults() {
        preferences = getSharedPreferences(TestVideoScreen.class.getSimpleName(), Context.MODE_PRIVATE);
        resultsByTime = new HashMap<>();

        if (preferences != null) {
            try {
                // A unit with nothing stored reads as "{}" and loads as an empty map.
                String res = preferences.getString(unitId, new JSONObject().toString());
                JSONObject videoResults = new JSONObject(res);
                Iterator<String> keys = videoResults.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray values = (JSONArray) videoResults.get(key);

                    resultsByTime.put(key, values);

                    System.out.println("Time taken: " + values.getInt(0));

                    // Keeps the minimum first element, e.g. stored times 80 and 65 leave bestTime
                    // at 65; the print above shows the value before it is replaced.
                    if (values.getInt(0) < bestTime) {
                        System.out.println("Fastest time so far: " + bestTime);
                        bestTime = values.getInt(0);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveResult() {
        // The millisecond timestamp keeps each finished test under its own key.
        String dateId = "" + new Date().getTime();
        JSONArray values = new JSONArray();
        values.put(elapsedSeconds);
        values.put(correctCount);
        values.put(answeredCount);
        resultsByTime.put(dateId, values);
        // The whole map, earlier results plus this one, is re-serialised and replaces the unit's
        // stored string; the same JSON is later handed to the stats screen.
        achievementJson = (new JSONObject(resultsByTime)).toString();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(unitId, achievementJson);
        editor.apply();

		markUnitViewed();
    }

    private void initAvailableIndices() {
        availableIndices = new ArrayList<>();

        for (int i = 0; i < unitVideos.length(); i++) {
            availableIndices.add(i);
        }
    }

    /**
     * Freezes the test area by hiding the pager and disabling every control, saves the result,
     * then shows a dialog that cannot be cancelled, so its two buttons are the only way on.
     */
    private void finishTest() {
        int background = getResources().getColor(R.color.blank_video_background);
        findViewById(R.id.VideoFrameBackground).setBackgroundColor(background);

        videoPager.setVisibility(View.INVISIBLE);
        crossIcon.setEnabled(false);
        tickIcon.setEnabled(false);
        captionIcon.setEnabled(false);
        audioIcon.setEnabled(false);

        findViewById(R.id.MenuButton).setEnabled(false);
        findViewById(R.id.InfoButton).setEnabled(false);

        saveResult();

        //custom time and score dialog
        resultDialog = new Dialog(this);
        resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        resultDialog.setCanceledOnTouchOutside(false);
        resultDialog.setCancelable(false);
        resultDialog.setContentView(R.layout.popup_dialog);
        TextView title = (TextView) resultDialog.findViewById(R.id.Title);
        TextView message = (TextView) resultDialog.findViewById(R.id.Message);
        Button okButton = (Button) resultDialog.findViewById(R.id.OK);
        Button cancelButton = (Button) resultDialog.findViewById(R.id.Cancel);

        String textMessage = getString(R.string.test_done_text);

        // bestTime still holds the fastest earlier run because saveResult does not touch it; e.g.
        // a 70-second run against a stored 65 adds no best-time line.
        if (elapsedSeconds < bestTime) {
            textMessage += "\n\n" + getString(R.string.test_done_best_time);
        }

        title.setText(getString(R.string.test_done_title));
        message.setText(textMessage);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
                Intent intent = new Intent(TestVideoScreen.this, StatsScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("unit_id", unitId);
                intent.putExtra("title_translation", titleTranslation);
                intent.putExtra("achievement", achievementJson);
                intent.putExtra("token_id", tokenId);
                intent.putExtra("access_code_token_id", accessCodeTokenId);
                startActivity(intent);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
                goBack();
            }
        });
        // The dialog window is made non-focusable and immersive before it is shown, so its
        // appearance does not take input focus from the screen.
        resultDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        UiUtils.setImmersiveMode(resultDialog.getWindow());
        resultDialog.show();
    }

    private void advanceScore() {
        // lastPicked is an Integer, so remove(Object) drops that video value from the pool rather
        // than the element at that position.
        availableIndices.remove(lastPicked);
        correctCount++;

        // A unit with 10 videos finishes at 10 correct answers, one with 40 at 25.
        int maxCount = 25;

        if (maxCount > unitVideos.length()) {
            maxCount = unitVideos.length();
        }

        if (correctCount >= maxCount) {
            finishTest();
        }
    }

    /**
     * Called for each page during notifyDataSetChanged; POSITION_NONE makes the pager rebuild the
     * page, so getVideoItem draws a new video for it. After a forward button move the pages behind
     * are rebuilt, after a backward one those ahead, and after a drag the focused page itself; a
     * focused page kept during a button move is told to ignore its next focus change.
     */
    @Override
    protected int resolveItemPosition(Object object) {
        // By default the page is kept as is.
        int position = PagerAdapter.POSITION_UNCHANGED;
        VideoPageFragment itemHolder = (VideoPageFragment) object;
        int itemIndex = itemHolder.getPageNumber();
        // Shadows the field and takes the focused page from VideoPageFragment instead.
        int currentIndex = VideoPageFragment.getFocusedPage();

        if ((swipingForth && itemIndex < currentIndex)
                || (swipingBack && itemIndex > currentIndex)
                || ((advancing || retreating) && itemIndex == currentIndex)) {

            // the page gets recreated
            position = PagerAdapter.POSITION_NONE;
            System.out.println("getFragmentItemPosition " + itemIndex + " - " + currentIndex);
        } else if ((swipingForth && itemIndex == currentIndex)
                || (swipingBack && itemIndex == currentIndex)) {

            itemHolder.skipNextFocusChange();
            System.out.println("setStateChanging " + itemIndex + " >> " + currentIndex);
        }

        return position;
    }

    /**
     * Restarts the chronometer with its base shifted back by pausedBase; e.g. pausedBase 12000
     * puts the base 12 seconds in the past, so the display resumes at 0:12.
     */
    @Override
    protected void onItemSelected(VideoPageFragment itemHolder) {
        timerRunning = true;
        timer.setBase(SystemClock.elapsedRealtime() - pausedBase);
        timer.start();
    }

    /**
     * Mode 1 plays with sound under a "do you know" bubble with the caption hidden; other modes
     * mute the video and show the caption under "can you say".
     */
    @Override
    protected void onVideoPrepared(VideoPageFragment itemHolder, int mode) {
        TextView textView = itemHolder.getCaptionView();
        TextView bubbleTextView = itemHolder.getInstructionView();

        bubbleTextView.setBackground(getResources().getDrawable(R.drawable.bubble_what_is));

        // Neighbouring pages are prepared too, and only the focused one may set the shared mode
        // icons.
        if (itemHolder.equals(VideoPageFragment.getFocusedFragment())) {
            showModeIcon(mode);
        }

        if (mode == 1) {
            itemHolder.getMediaPlayer().setVolume(1f, 1f);
            bubbleTextView.setText(getResources().getString(R.string.do_you_know));
            bubbleTextView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.INVISIBLE);
        } else {
            itemHolder.getMediaPlayer().setVolume(0f, 0f);
            bubbleTextView.setText(getResources().getString(R.string.can_you_say));
            bubbleTextView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 10027 - 25 - 2 = 10000, leaving 26 pages ahead for up to 25 forward moves and 10000 behind
     * for backward ones.
     */
    @Override
    protected int getStartPosition() {
        int itemCount = getVideoCount();
        currentIndex = itemCount - 25 - 2;

        return currentIndex;
    }

    /**
     * Draws a random video index for the page at position and records it. Returns -1 when the pool
     * is empty, or when its single entry is the current page's video and the requested page lies
     * ahead, so the next page would only repeat it.
     */
    @Override
    protected int mapPosition(int position) {
        if (availableIndices == null) {
            initAvailableIndices();
            assignedIndices = new HashMap<>();
        }

        lastPicked = assignedIndices.get(currentIndex);
        int videoCount = availableIndices.size();

        if (videoCount == 0 || (videoCount == 1 && position > currentIndex && availableIndices.get(videoCount - 1).equals(lastPicked))) {
            return -1;
        }

        int arrayIndex;

        do {
            // Rounding random * (videoCount - 1) yields 0 to videoCount - 1; e.g. with 3 entries,
            // products below 0.5 give 0 and from 1.5 give 2.
            arrayIndex = (int) Math.round((Math.random() * (videoCount - 1)));
        } while (videoCount > 1 && lastPicked != null && availableIndices.get(arrayIndex).equals(lastPicked));

        assignedIndices.put(position, availableIndices.get(arrayIndex));

        return availableIndices.get(arrayIndex);
    }

    @Override
    protected void onItemDeselected(VideoPageFragment itemHolder) {
        // timerRunning keeps a deselection before the first start from storing a pause; pausedBase
        // becomes the elapsed milliseconds so far.
        if (timerRunning) {
            pausedBase = SystemClock.elapsedRealtime() - timer.getBase();
            timer.stop();
        }
    }

    @Override
    protected void onVideoFocused(VideoPageFragment itemHolder, int mode) {
        showModeIcon(mode);
        // Cross and tick are usable only while the pager accepts paging.
        UiUtils.setViewEnabled(crossIcon, videoPager != null && videoPager.getPagingEnabled());
        UiUtils.setViewEnabled(tickIcon, videoPager != null && videoPager.getPagingEnabled());
    }

    @Override
    protected int getVideoCount() {
        // Fixed page count for the pager, independent of how many videos the unit has.
        return 10027;
    }

    /**
     * mapPosition runs first, so the position gets an assignment even when the page stays blank. A
     * page ahead once 24 correct answers are in, or one with no video left to draw, is built
     * without content.
     */
    @Override
    protected VideoPageFragment getVideoItem(int i) {
        int videoIndex = mapPosition(i);

        if (correctCount >= 24 && i > currentIndex || videoIndex < 0) {
            return VideoPageFragment.newInstance(i, videoIndex, null, null, null, null, false);
        }

        return createVideoItem(i, videoIndex);
    }

    @Override
    protected void onVideoPlayed(VideoPageFragment itemHolder, int playCount) {

    }

    /**
     * Unmutes the focused page's player; player errors are only printed.
     */
    public void enableAudio(View view) {
        VideoPageFragment frag = VideoPageFragment.getFocusedFragment();

        if (frag != null && frag.getMediaPlayer() != null) {
            try {
                frag.getMediaPlayer().setVolume(1f, 1f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getBackgroundColor() {
        return getResources().getColor(R.color.test_video_background);
    }

    /**
     * Called from onPageSelected before answeredCount is incremented, so the text uses the count
     * prior to that move.
     */
    @Override
    protected void setupViews() {
        String scoreText = getResources().getString(R.string.score) + " " + correctCount + "/" + answeredCount;
        ((TextView) findViewById(R.id.Score)).setText(scoreText);
    }

    @Override
    protected void setupNavigation() {
        videoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                // Only drags reach this branch: button moves already set a swipe flag, and
                // swipeForth has scored, so no move is scored twice.
                if (!swipingBack && !swipingForth) {
                    if (i > currentIndex) {
                        advanceScore();
                        advancing = true;
                    } else if (i < currentIndex) {
                        retreating = true;
                    }
                }

                currentIndex = i;
                setupViews();

                if (swipingBack || retreating) {
                    // Rewinding a sound still playing from the previous move restarts it instead
                    // of letting it finish.
                    if (wrongPlayer.isPlaying()) {
                        wrongPlayer.seekTo(0);
                    }

                    wrongPlayer.start();
                } else if (swipingForth || advancing) {
                    if (rightPlayer.isPlaying()) {
                        rightPlayer.seekTo(0);
                    }

                    rightPlayer.start();
                }

                // Each selection counts one answer, right or wrong.
                answeredCount++;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Paging is locked while a page settles and unlocked once it rests, so buttons and
                // drags cannot start a second move mid-animation.
                if (i == ViewPager.SCROLL_STATE_IDLE) {
                    videoPager.setPagingEnabled(true);
                    // The refresh runs before the flags below are cleared, so resolveItemPosition
                    // can still tell which kind of move just ended.
                    pagerAdapter.notifyDataSetChanged();

                    if (swipingForth || advancing) {
                        if (advancing) {
                            advancing = false;
                        } else {
                            swipingForth = false;
                        }
                    }

                    if (swipingBack) {
                        swipingBack = false;
                    }

                    if (retreating) {
                        retreating = false;
                    }
                } else if (i == ViewPager.SCROLL_STATE_SETTLING) {
                    // Locks paging while a page settles, which also disables the buttons through
                    // their paging check.
                    videoPager.setPagingEnabled(false);
                }
            }
        });
    }

    /**
     * Clears the stack above the test menu and returns there.
     */
    @Override
    public void goBack() {
        //to bring user back to the level select screen
        Intent intent = new Intent(TestVideoScreen.this, TestMenuScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The two sound players created in onCreate are freed with the screen.
        rightPlayer.release();
        wrongPlayer.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.activity_test_video;

        super.onCreate(savedInstanceState);
        loadResults();

        scoreView = (TextView) findViewById(R.id.Score);
        elapsedView = (TextView) findViewById(R.id.ElapsedTime);
        timer = (Chronometer) findViewById(R.id.Chronometer);
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Integer division of milliseconds since the shifted base, e.g. 65400 ms gives 65
                // seconds including time before earlier pauses.
                elapsedSeconds = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
                elapsedView.setText(UiUtils.formatDuration(elapsedSeconds));
            }
        });
        rightPlayer = MediaPlayer.create(this, R.raw.right);
        wrongPlayer = MediaPlayer.create(this, R.raw.wrong);
        crossIcon = (ImageView) findViewById(R.id.Cross);
        tickIcon = (ImageView) findViewById(R.id.Tick);
        audioIcon = (ImageView) findViewById(R.id.Audio);
        captionIcon = (ImageView) findViewById(R.id.Caption);
        // All four icons start disabled; onVideoFocused enables cross and tick and showModeIcon
        // one mode icon once a video is focused.
        UiUtils.setViewEnabled(crossIcon, false);
        UiUtils.setViewEnabled(tickIcon, false);
        UiUtils.setViewEnabled(audioIcon, false);
        UiUtils.setViewEnabled(captionIcon, false);

        createTooltip(R.id.MenuButton, R.string.tooltip_test_menu_button);
        createTooltip(R.id.InfoButton, R.string.tooltip_info_button);
        createTooltip(R.id.Cross, R.string.tooltip_cross_button);
        createTooltip(R.id.Tick, R.string.tooltip_tick_button);
        createTooltip(R.id.Audio, R.string.tooltip_audio_button);
        createTooltip(R.id.Caption, R.string.tooltip_caption_button);
    }

    public void showCaption(View view) {
        VideoPageFragment frag = VideoPageFragment.getFocusedFragment();

        if (frag == null || frag.getCaptionView() == null) {
            return;
        }

        frag.getCaptionView().setVisibility(View.VISIBLE);
    }

    /**
     * Cross button: ignored while a drag-started move settles or paging is locked. Setting
     * swipingBack and currentIndex before the move lets onPageSelected skip scoring and
     * mapPosition read the target's video; there is no lower bound, as 10000 pages lie behind the
     * start.
     */
    public void swipeBack(View view) {
        if (advancing || retreating || videoPager == null || !videoPager.getPagingEnabled()) {
            return;
        }

        swipingBack = true;
        currentIndex = videoPager.getCurrentItem() - 1;
        videoPager.setCurrentItem(videoPager.getCurrentItem() - 1, true);
    }

    /**
     * Tick button: also refused on the last page. It scores before moving, so when that reaches
     * the target, finishTest has already hidden the pager as the move starts.
     */
    public void swipeForth(View view) {
        if (advancing || retreating || videoPager == null || !videoPager.getPagingEnabled() || (videoPager.getCurrentItem() >= pageCount - 1)) {
            return;
        }

        swipingForth = true;
        advanceScore();
        currentIndex = videoPager.getCurrentItem() + 1;
        videoPager.setCurrentItem(videoPager.getCurrentItem() + 1, true);
    }
}
