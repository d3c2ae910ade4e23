/*
 * Speaking-practice screen that flips between a pager of unit videos and a camera recorder. Each
 * video's plays run in a 7-step cycle of mute and caption changes. The third play marks the video
 * watched, and once every page is watched the unit is marked viewed. Watched flags are stored per
 * unitId as JSON in activity preferences: they are loaded in onCreate and saved in onStop. Tapping
 * record checks permissions, flips to the recorder, shows a 3-2-1 countdown, then records for as
 * long as the current page's video, using durations captured in onVideoPrepared.
 */
package com.WELRIVIO.general.en;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.WELRIVIO.ui.FlipAnimation;
import com.WELRIVIO.ui.UiUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeakVideoScreen extends VideoPagerScreen
{
    /**
     * Listens to the flip animation: it disables the controls while the flip runs, then sets the
     * title image. swapView has already stored the new isRecordMode by the time onAnimationEnd
     * runs, so the end handler sees the mode being entered.
     */
    class SwapAnimationListener implements Animation.AnimationListener
    {
        @Override
        public void onAnimationEnd(Animation animation)
        {
            setControlsEnabled(true);

            ImageView title = (ImageView)findViewById(R.id.Title);
            if (isRecordMode)
            {
                title.setImageResource(R.drawable.title_record);

                // processRecorder sets pendingRecord after swapView clears it, so only a record
                // tap with a working camera starts the countdown. A plain swap instead resumes a
                // paused replay.
                if (pendingRecord)
                    startCountdown();
                else if (recorder.isPaused())
                    recorder.resumeReplay();
            }
            else
                title.setImageResource(R.drawable.title_speak_menu);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
            setControlsEnabled(false);
        }
    }

    /**
     * Countdown steps left. It is set to 4 on each start and decremented by the runnable.
     */
    private static int countdown;

    /**
     * Number of true entries in watchedMap, compared with pageCount to detect a finished unit.
     */
    private int watchedCount;
    private HashMap<String, Boolean> watchedMap;
    /**
     * Page index mapped to video duration in milliseconds. A page has no entry until its video is
     * prepared.
     */
    private HashMap<Integer, Integer> durations;
    private boolean isRecordMode = false;
    private boolean pendingRecord = true;
    private ImageView swipeBackButton;
    private ImageView swipeForthButton;
    private TextView recordLabel;
    private VideoRecorder recorder;
    private View videoFrame;
    private SwapAnimationListener swapListener;

    /**
     * Counts a video only the first time it is marked. For example, with 4 pages, the fourth
     * distinct video raises watchedCount to 4 and calls markUnitViewed.
     */
    private void markVideoWatched(String videoId)
    {
        Boolean value = watchedMap.get(videoId);
        if (value == null || !value)
        {
            watchedMap.put(videoId, true);
            watchedCount++;
            if (watchedCount == pageCount)
                markUnitViewed();
        }
    }

    private void updateSwipeArrows(boolean recordMode)
    {
        // A true flag enables the arrows only where a neighbour page exists: on page 0 of 3, back
        // is off and forth is on. swapView passes the old mode, so the arrows go off when flipping
        // to the recorder and come back when flipping to the pager.
        UiUtils.setViewEnabled(swipeBackButton, recordMode && videoPager.getCurrentItem() > 0);
        UiUtils.setViewEnabled(swipeForthButton, recordMode && videoPager.getCurrentItem() < pageCount - 1);
    }

    private void loadWatchedState()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        watchedMap = new HashMap<>();
        if (preferences != null)
        {
            try
            {
                // Defaults to an empty JSON object string, so a unit with no saved state gives an
                // empty map and a count of 0.
                String string = preferences.getString(unitId, new JSONObject().toString());

                JSONObject jsonObject = new JSONObject(string);
                Iterator<String> iterator = jsonObject.keys();

                watchedCount = 0;
                while (iterator.hasNext())
                {
                    String key = iterator.next();
                    // Values are the booleans written by saveWatchedState.
                    Boolean value = (Boolean)jsonObject.get(key);

                    if (value)
                        watchedCount++;
                    watchedMap.put(key, value);
                }
            }
            catch (JSONException e)
            {
                // On a parse error, the entries read before the failure stay in watchedMap.
                e.printStackTrace();
            }
        }
    }

    private void saveWatchedState()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        // Serialises the map as an object of videoId to true pairs, keyed in preferences by
        // unitId.
        String string = new JSONObject(watchedMap).toString();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(unitId, string);
        editor.apply();
    }

    private void startCountdown()
    {
        // A tap while already recording does nothing.
        if (!recorder.isRecording())
        {
            setRecordState(1);
            setControlsEnabled(false);

            final ImageView countDownView = (ImageView)findViewById(R.id.CountDown);
            // The Handler is bound to the calling thread's looper, so each step runs back on the
            // UI thread.
            final Handler handler = new Handler();

            Runnable run = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Post-decrement trace from 4: the first run sees 4 and shows count_3,
                        // then count_2, then count_1, one second apart. The fourth run sees 1,
                        // hides the image and starts recording.
                        if (countdown-- > 1)
                        {
                            // Finds the drawable by its generated field name through reflection; a
                            // missing field lands in the catch below.
                            int id = R.drawable.class.getField("count_" + countdown).getInt(null);
                            countDownView.setImageResource(id);
                            countDownView.setVisibility(View.VISIBLE);
                            handler.postDelayed(this, 1000);
                        }
                        else
                        {
                            countDownView.setVisibility(View.INVISIBLE);
                            setRecordState(2);
                            // The recording length is the current page's video duration.
                            // onVideoFocused keeps the controls disabled until that duration is in
                            // durations.
                            recorder.startRecording(durations.get(videoPager.getCurrentItem()));
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };

            countdown = 4;
            handler.post(run);
        }
    }

    /**
     * Starts the camera once if none is open. On failure it re-enables the controls, shows state 3
     * and returns false so no countdown begins.
     */
    private boolean ensureCamera()
    {
        boolean result = true;

        if (recorder.getCamera() == null)
        {
            recorder.startCamera();

            if (recorder.getCamera() == null)
            {
                setControlsEnabled(true);
                setRecordState(3);

                result = false;
            }
        }

        return result;
    }

    @Override
    protected void onVideoPrepared(VideoPageFragment fragment, int videoType)
    {
        // Keyed by page number so onVideoFocused and startCountdown can look up the page being
        // shown.
        durations.put(fragment.getPageNumber(), fragment.getMediaPlayer().getDuration());

        // Preparing an off-screen page does not enable the controls for the visible page.
        if (fragment.getPageNumber() == videoPager.getCurrentItem())
            setControlsEnabled(true);

        System.out.println("onVideoPrepared " + fragment.getPageNumber() + " - " + fragment.getMediaPlayer().getDuration());
    }

    /**
     * State 0 shows the practice label, 1 and 3 show the say/replay label, and 2 clears the label
     * and fades the icon in. Any other value only resets the icon.
     */
    public void setRecordState(int state)
    {
        ImageView img = (ImageView)findViewById(R.id.Record);

        // Clearing first stops the state-2 fade whenever the state changes.
        img.clearAnimation();
        img.setImageResource(R.drawable.record_icon);

        switch (state)
        {
            case 0:
            {
                recordLabel.setText(getString(R.string.tooltip_practice_record_button));
                break;
            }
            case 2:
            {
                recordLabel.setText("");
                img.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                break;
            }
            case 1:
            case 3:
            {
                recordLabel.setText(getString(R.string.tooltip_say_replay_record_button));
                break;
            }
        }
    }

    @Override
    protected void onVideoFocused(VideoPageFragment fragment, int videoType)
    {
        // Record and swap stay disabled until the focused page's duration is known, because
        // startCountdown passes that duration to the recorder.
        setControlsEnabled(durations.get(videoPager.getCurrentItem()) != null);
        updateSwipeArrows(true);
    }

    /**
     * Disabled controls are also made non-clickable and drawn at half alpha.
     */
    public void setControlsEnabled(boolean enabled)
    {
        ImageView swapButton = (ImageView)findViewById(R.id.Swap);
        ImageView recordButton = (ImageView)findViewById(R.id.Record);

        swapButton.setEnabled(enabled);
        swapButton.setClickable(enabled);
        recordButton.setEnabled(enabled);
        recordButton.setClickable(enabled);

        if (enabled)
        {
            swapButton.setAlpha(1.0f);
            recordButton.setAlpha(1.0f);
        }
        else
        {
            recordButton.setAlpha(0.5f);
            swapButton.setAlpha(0.5f);
        }
    }

    @Override
    protected void onVideoPlayed(VideoPageFragment fragment, int playCount)
    {
        // Plays repeat in groups of 7 types. For example, the 9th play is type 2.
        int type = playCount % 7;

        // Get reference views in our layout
        TextView captionView = fragment.getCaptionView();
        TextView instructionView = fragment.getInstructionView();

        // Types 0, 3 and 5 are silent with the instruction shown. Type 1 has sound and the
        // caption. Types 2, 4 and 6 have sound with neither view shown.
        switch (type)
        {
            case 0:
            case 3:
            case 5:
                // Mute the video.
                if (fragment.getMediaPlayer() != null)
                    fragment.getMediaPlayer().setVolume(0.0f, 0.0f);

                // Hide caption, show instruction
                captionView.setVisibility(View.INVISIBLE);
                instructionView.setVisibility(View.VISIBLE);
                break;

            case 1:
                if (fragment.getMediaPlayer() != null)
                {
                    try
                    {
                        // setVolume() may throw here; the failure is ignored.
                        fragment.getMediaPlayer().setVolume(1.0f, 1.0f);
                    } catch (RuntimeException e) {}
                }

                // Hide instruction, show caption
                instructionView.setVisibility(View.INVISIBLE);
                captionView.setVisibility(View.VISIBLE);
                break;

            case 2:
                // No break: type 2 also falls through to unmute and hide both views.
                markVideoWatched(fragment.getVideoId());
            case 4:
            case 6:
                // Unmute the video.
                if (fragment.getMediaPlayer() != null)
                    fragment.getMediaPlayer().setVolume(1.0f, 1.0f);

                // Hide instruction and caption
                instructionView.setVisibility(View.INVISIBLE);
                captionView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected int getBackgroundColor()
    {
        return getResources().getColor(R.color.speak_video_background);
    }

    @Override
    protected void setupViews()
    {
        // The paging text adds before concatenating: item 0 of 4 gives 0 + 1 = 1, then "1/4".
        String title = getIntent().getStringExtra("title_translation");
        ((TextView)findViewById(R.id.UnitTitle)).setText(title);
        ((TextView)findViewById(R.id.VideoPaging)).setText(videoPager.getCurrentItem() + 1 + "/" + pageCount);
    }

    @Override
    protected void setupNavigation()
    {
        // Changing page stops a paused replay from the last recording and refreshes the title and
        // page counter.
        videoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                System.out.println("onPageSelected " + position);

                if (recorder.isPaused())
                {
                    System.out.println("stopReplay " + position);
                    recorder.stopReplay();
                }
                setupViews();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                System.out.println("onPageScrollStateChanged " + state);

                // Paging is enabled when idle and disabled while settling.
                if (state == ViewPager.SCROLL_STATE_IDLE)
                {
                    videoPager.setPagingEnabled(true);
                }
                else if (state == ViewPager.SCROLL_STATE_SETTLING)
                {
                    videoPager.setPagingEnabled(false);
                }
            }
        });
    }

    @Override
    public void goBack()
    {
        // Returns to the speak menu; CLEAR_TOP drops this screen if that menu is already below it
        // in the task.
        Intent intent = new Intent(this, SpeakMenuScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        layoutId = R.layout.activity_speak_video;

        super.onCreate(savedInstanceState);

        // Loaded before any video plays, so markVideoWatched builds on counts saved earlier.
        loadWatchedState();

        swipeBackButton = (ImageView)findViewById(R.id.SwipeBack);
        swipeForthButton = (ImageView)findViewById(R.id.SwipeForth);
        // The arrows start disabled; onVideoFocused turns them on for the first focused page.
        updateSwipeArrows(false);
        videoFrame = findViewById(R.id.VideoFrame);
        recorder = (VideoRecorder)findViewById(R.id.Recorder);
        swapListener = new SwapAnimationListener();

        durations = new HashMap<>();

        createTooltip(R.id.MenuButton, R.string.tooltip_speak_menu_button);
        createTooltip(R.id.InfoButton, R.string.tooltip_info_button);
        createTooltip(R.id.SwipeBack, R.string.tooltip_left_arrow);
        createTooltip(R.id.SwipeForth, R.string.tooltip_right_arrow);
        createTooltip(R.id.Swap, R.string.tooltip_swap_button);
        // The tooltip view returned for the record button is kept as the label that setRecordState
        // rewrites.
        recordLabel = createTooltip(R.id.Record, R.string.tooltip_practice_record_button);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 7:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                }
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Each resume returns to the pager in non-record mode. Controls stay disabled until
        // onVideoFocused finds the current page's duration.
        setRecordState(0);
        setControlsEnabled(false);
        // Resets the mode without an animation, with the pager placed above the recorder.
        isRecordMode = false;
        videoPager.setVisibility(View.VISIBLE);
        videoPager.bringToFront();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The recorder view is made visible on every start.
        recorder.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saved on every stop, so watched flags survive the activity being destroyed afterwards.
        saveWatchedState();
    }

    public void processRecorder(View v)
    {
        // Both camera and audio permissions are required. If either is not granted, both are
        // requested with code 7 and nothing else happens on this tap.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.CAMERA", "android.permission.RECORD_AUDIO" }, 7);
        }
        else
        {
            // Any replay is stopped before the screen flips or starts recording.
            recorder.stopReplay();

            // The first tap from the pager flips to the recorder and lets the animation end start
            // the countdown. A tap already in record mode starts it at once if the camera is
            // available.
            if (!isRecordMode)
            {
                swapView(v);
                pendingRecord = ensureCamera();
            }
            else if (ensureCamera())
                startCountdown();
        }
    }

    public void swapView(View view)
    {
        // isRecordMode is updated only at the end, so the branches below test the mode being left.
        boolean recordMode = !isRecordMode;

        updateSwipeArrows(isRecordMode);

        FlipAnimation flipHelper = new FlipAnimation(videoPager, recorder);
        flipHelper.setAnimationListener(swapListener);

        // Leaving the recorder: flip back, pause a playing replay and restore the practice label.
        if (isRecordMode)
        {
            flipHelper.reverse();

            if (recorder.getMediaPlayer() != null && recorder.getMediaPlayer().isPlaying())
                recorder.pauseReplay();
            setRecordState(0);
        }
        else
        {
            System.out.println("swapView " + recorder.isPaused() + " - " + recorder.getCamera());

            // A paused replay is rewound to the start and shows state 3. Otherwise the camera is
            // started if needed and state 1 is shown.
            if (recorder.isPaused())
            {
                setRecordState(3);
                recorder.getMediaPlayer().seekTo(0);
            }
            else
            {
                if (recorder.getCamera() == null)
                    recorder.startCamera();
                setRecordState(1);
            }
        }

        // Cleared so a swap-button flip does not record; processRecorder sets it again after this
        // returns.
        pendingRecord = false;
        videoFrame.startAnimation(flipHelper);

        // Assigned after the animation has started, so the listener reads the new mode when the
        // flip ends.
        isRecordMode = recordMode;
    }

    public void swipeBack(View view)
    {
        // Arrow taps are ignored while the pager is settling, when paging is switched off.
        if (videoPager != null && videoPager.getPagingEnabled())
            videoPager.setCurrentItem(videoPager.getCurrentItem() - 1);
    }

    public void swipeForth(View view)
    {
        if (videoPager != null && videoPager.getPagingEnabled())
            videoPager.setCurrentItem(videoPager.getCurrentItem() + 1);
    }
}
