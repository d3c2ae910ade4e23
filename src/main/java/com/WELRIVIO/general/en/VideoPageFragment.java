/*
 * Shows one page of a video pager: a video over a thumbnail, a caption bubble and an instruction
 * label, and it reports playback to its host, which must be a VideoPagerScreen. newInstance packs
 * the page's data into arguments, onCreate reads them, onCreateView inflates the page, and
 * onResume runs setupVideoView to find views and install player listeners. Focus on the video view
 * drives playback: gaining focus starts the video and selects the page, and losing it pauses,
 * rewinds or loads the video. View tags carry state between listeners, and static fields track the
 * last focused page.
 */
package com.WELRIVIO.general.en;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.WELRIVIO.ui.UiUtils;
import com.sprylab.android.widget.TextureVideoView;

public class VideoPageFragment extends Fragment {
    private int pageNumber;
    private int videoIndex;
    private String videoId;
    private String videoUrl;
    private String videoCaption;
    /**
     * Set in the prepared callback and null until the video has been prepared.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * The completion listener restarts the video only while this is false; a pause or a focus loss
     * sets it.
     */
    private boolean paused = false;
    private Resources resources;
    private String thumbnailUrl;
    private int videoType;
    private boolean seekReset = false;
    private int backgroundColor;
    /**
     * Set by skipNextFocusChange: the next focus loss is then ignored, and the next focus gain
     * clears it.
     */
    private boolean skipNextFocus = false;
    /**
     * Plays counted since the video was last prepared or focused, sent to the host through
     * reportPlayCount.
     */
    private int playCount = 0;
    private TextureVideoView videoView;
    private ViewGroup rootView;
    private ImageView thumbnailView;
    private BitmapDrawable thumbnailDrawable;
    private TextView captionView;
    private TextView instructionView;
    /**
     * Stays -1 until some page gains focus, then holds the number of the last page whose video
     * view gained focus.
     */
    private static int focusedPage = -1;
    private static VideoPageFragment focusedFragment = null;
    /**
     * onDestroy clears this when it holds the destroyed page's view.
     */
    private static TextureVideoView focusedVideoView;

    public static int getFocusedPage() {
        return focusedPage;
    }

    public static VideoPageFragment newInstance(int pageNumber, int videoIndex, String videoId,
                                                String videoUrl, String videoCaption,
                                                String thumbnailUrl, boolean vocabulary) {
        VideoPageFragment fragment = new VideoPageFragment();
        // Arguments are restored when the fragment is re-created, unlike constructor parameters;
        // onCreate reads them back under the same keys.
        Bundle args = new Bundle();
        args.putInt("page", pageNumber);
        args.putInt("index", videoIndex);
        args.putString("id", videoId);
        args.putString("video_url", videoUrl);
        args.putString("video_caption", videoCaption);
        args.putString("thumbnail_url", thumbnailUrl);
        args.putBoolean("vocabulary", vocabulary);
        fragment.setArguments(args);
        return fragment;
    }

    public static VideoPageFragment getFocusedFragment() {
        return focusedFragment;
    }

    private void showConnectionError() {
        Resources resources = getResources();
        UiUtils.showDialog(getActivity(), resources.getString(R.string.error_caption),
                resources.getString(R.string.connection_error),
                resources.getString(R.string.ok_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing the error also sends the host back, leaving the page whose
                        // video failed.
                        dialog.dismiss();
                        ((VideoPagerScreen) getActivity()).goBack();
                    }
                });
    }

    protected void reportPlayCount(int playCount) {
        // Delayed callbacks can run after the fragment has left its activity, when getActivity()
        // returns null, and the report is then dropped.
        if (getActivity() != null) {
            ((VideoPagerScreen) getActivity()).onVideoPlayed(this, playCount);
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public TextView getCaptionView() {
        return captionView;
    }

    public TextView getInstructionView() {
        return instructionView;
    }

    public String getVideoId() {
        return videoId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    protected void loadThumbnail() {
        if (thumbnailUrl != null) {
            AppController.getInstance().getImageLoader().get(thumbnailUrl, new ImageLoader.ImageListener() {
                public void onResponse(final ImageLoader.ImageContainer container, final boolean immediate) {
                    // Volley's ImageLoader can answer twice, first at once with no bitmap when the
                    // image is not cached and later with the loaded image, so the empty answer is
                    // skipped.
                    if (container.getBitmap() == null) {
                        return;
                    }

                    thumbnailDrawable = new BitmapDrawable(resources, container.getBitmap());
                    // The drawable is kept so focus loss can restore it, but it is shown now only
                    // if it will not cover a playing video.
                    if (!videoView.isPlaying()) {
                        thumbnailView.setBackground(thumbnailDrawable);
                    }
                }

                public void onErrorResponse(VolleyError error) {
                    System.out.println("Image Loading Error!");
                }
            });
        }
    }

    protected void onVideoPrepared() {
        ((VideoPagerScreen) getActivity()).onVideoPrepared(this, videoType);
        // A focus that arrived before the video was ready set TAG_WAITING, so the page is selected
        // here instead.
        if (videoView.getTag(R.id.TAG_WAITING) != null) {
            ((VideoPagerScreen) getActivity()).onItemSelected(this);
        }
        rootView.findViewById(R.id.ProgressBar).setVisibility(View.INVISIBLE);
        // After 300 ms the first play is counted as 1 and reported. Devices below JELLY_BEAN_MR1
        // get no rendering-start event, so the thumbnail is cleared on this timer instead.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                playCount = 1;
                reportPlayCount(playCount);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    thumbnailView.setBackground(null);
                }
            }
        }, 300);
    }

    protected void setupCaption() {
        Drawable smallBubble = getResources().getDrawable(R.drawable.bubble_small);
        Drawable mediumBubble = getResources().getDrawable(R.drawable.bubble_medium);
        Drawable largeBubble = getResources().getDrawable(R.drawable.bubble_large);
        captionView = (TextView) rootView.findViewById(R.id.CaptionView);
        captionView.setBackground(null);
        // A large maximum stops an earlier setMaxWidth(0) from capping the measurement below.
        captionView.setMaxWidth(10000);
        // The literal text "null" counts as no caption and leaves the view without a bubble.
        if (videoCaption != null && !videoCaption.equals("null") && !videoCaption.isEmpty()) {
            System.out.println("formatCaptionView-" + videoCaption + "--");
            captionView.setText(videoCaption);
            // An UNSPECIFIED measure spec gives the caption's unwrapped width.
            captionView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            float padding = getResources().getDimension(R.dimen.bubble_text_padding_horizontal) * 2;
            // The smallest bubble that holds the text wins, after removing padding from both
            // sides; the medium bubble allows twice its inner width. Example: with a small bubble
            // 200 wide, a medium one 300 wide and 10 padding per side, widths up to 180 get small,
            // up to 560 get medium, and 600 gets large.
            if (captionView.getMeasuredWidth() <= smallBubble.getMinimumWidth() - padding) {
                captionView.setBackground(smallBubble);
            } else {
                if (captionView.getMeasuredWidth() <= (mediumBubble.getMinimumWidth() - padding) * 2) {
                    captionView.setBackground(mediumBubble);
                } else {
                    captionView.setBackground(largeBubble);
                }
            }
            captionView.setMaxWidth(0);
        }
    }

    protected void setupInstruction() {
        instructionView = (TextView) rootView.findViewById(R.id.InstructionView);
        instructionView.setMaxWidth(0);
    }

    protected void startPlayback() {
        paused = false;
        seekReset = false;
        videoView.start();
        // The screen is kept awake only while the video plays; pausePlayback clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void pausePlayback() {
        videoView.pause();
        paused = true;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Elapsed-realtime milliseconds of the last counted replay, used by the completion listener to
     * limit counting.
     */
    long lastCompletionTime = 0;
    /**
     * Runs on every onResume, so the views are looked up and the listeners installed again each
     * time the page resumes.
     */
    protected void setupVideoView() {
        videoView = (TextureVideoView) rootView.findViewById(R.id.VideoView);
        thumbnailView = (ImageView) rootView.findViewById(R.id.Thumbnail);

        thumbnailView.setBackgroundColor(backgroundColor);
        // The tooltip goes on the thumbnail, which sits over the video and also receives the
        // play/pause taps below.
        BaseScreenActivity.createTooltip(getActivity(), thumbnailView, getString(R.string.tooltip_video_image));

        setupCaption();
        setupInstruction();

        videoView.requestFocus();
        loadThumbnail();

        // MEDIA_INFO_VIDEO_RENDERING_START exists only from API 17, so older devices clear the
        // thumbnail in onVideoPrepared instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    System.out.println("setOnInfoListener " + what + " - " + extra);
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        System.out.println("onInfo " + pageNumber);
                        // hide the thumbnail once the first video frame is shown
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                thumbnailView.setBackground(null);
                            }
                        }, 200);
                    }
                    return true;
                }
            });
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                System.out.println("setOnPreparedListener " + pageNumber);
                // TAG_READY tells the focus listener that the video can play at once, and
                // TAG_DURATION stores its length in milliseconds.
                videoView.setTag(R.id.TAG_READY, true);
                videoView.setTag(R.id.TAG_DURATION, mp.getDuration());
                mediaPlayer = mp;
                // With looping off, every end of the video reaches the completion listener, which
                // restarts it and counts the replay.
                mp.setLooping(false);
                onVideoPrepared();
                // If focus was lost while the video was being prepared, the video is held paused
                // at its start rather than left playing.
                if ((Boolean) videoView.getTag(R.id.TAG_LOST_FOCUS)) {
                    videoView.seekTo(0);
                    videoView.pause();
                }
            }
        });

        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap toggles playback only on a page that has a video and whose video view
                // holds focus.
                if (videoUrl != null && videoView.isFocused()) {
                    System.out.println("videoView.setOnTouchListener");
                    if (videoView.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!paused) {
                    // The video is restarted by hand so that each replay passes through the count
                    // below.
                    videoView.start();
                    // count a replay at most once per second
                    long now = SystemClock.elapsedRealtime();
                    // Example: completions at 5000 and 5600 ms count only the first, because 600
                    // ms is not over 1000; one at 6100 ms counts again.
                    if (now - lastCompletionTime > 1000) {
                        reportPlayCount(++playCount);
                        lastCompletionTime = SystemClock.elapsedRealtime();
                    }
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                showConnectionError();
                return true;
            }
        });

        videoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // After a skipped focus loss the flag is cleared here, and a prepared video is
                    // selected in the host before the normal focus handling below.
                    if (skipNextFocus) {
                        skipNextFocus = false;
                        if (videoView.getTag(R.id.TAG_READY) != null) {
                            ((VideoPagerScreen) getActivity()).onItemSelected(VideoPageFragment.this);
                        }
                        System.out.println(getPageNumber() + " ========== has focus again - skipped");
                    }

                    paused = false;
                    videoView.setTag(R.id.TAG_LOST_FOCUS, false);
                    ((VideoPagerScreen) getActivity()).onVideoFocused(VideoPageFragment.this, videoType);
                    // These statics make this page the one returned by getFocusedPage and
                    // getFocusedFragment.
                    focusedPage = pageNumber;
                    focusedFragment = VideoPageFragment.this;
                    focusedVideoView = videoView;
                    if (videoUrl != null) {
                        startPlayback();
                        System.out.println("startVideo " + pageNumber);
                        // A prepared video counts its first play now; otherwise TAG_WAITING defers
                        // selection to onVideoPrepared.
                        if (videoView.getTag(R.id.TAG_READY) != null) {
                            reportPlayCount(playCount = 1);
                            ((VideoPagerScreen) getActivity()).onItemSelected(VideoPageFragment.this);
                        } else {
                            videoView.setTag(R.id.TAG_WAITING, true);
                        }
                    }
                    System.out.println(getPageNumber() + " ========== has focus ");
                } else {
                    // The flag stays set here, so only the next focus gain clears it.
                    if (skipNextFocus) {
                        System.out.println(getPageNumber() + " lost focus again - skipped");
                    } else {
                        paused = true;
                        videoView.setTag(R.id.TAG_LOST_FOCUS, true);

                        if (videoUrl != null) {
                            videoView.setTag(R.id.TAG_WAITING, null);
                            ((VideoPagerScreen) getActivity()).onItemDeselected(VideoPageFragment.this);

                            // A video that is not ready shows the progress bar and the thumbnail,
                            // and the caption and instruction stay hidden until it loads.
                            if (videoView.getTag(R.id.TAG_READY) == null) {
                                rootView.findViewById(R.id.ProgressBar).setVisibility(View.VISIBLE);
                                captionView.setVisibility(View.INVISIBLE);
                                instructionView.setVisibility(View.INVISIBLE);
                                if (thumbnailView.getBackground() == null) {
                                    thumbnailView.setBackground(thumbnailDrawable);
                                }
                            }

                            // TAG_URL records the path loaded into this view. onPause clears it,
                            // so the first focus loss after a resume loads the video again, and
                            // its prepared callback then sees TAG_LOST_FOCUS and holds at the
                            // start; later losses rewind and pause instead.
                            if (!videoUrl.equals(videoView.getTag(R.id.TAG_URL))) {
                                videoView.setVideoPath(videoUrl);
                                videoView.setTag(R.id.TAG_URL, videoUrl);
                            } else if (videoView.isPlaying() || paused) {
                                videoView.seekTo(0);
                                videoView.pause();
                                seekReset = true;
                            }
                        }
                        System.out.println(getPageNumber() + " lost focus");
                    }
                }
            }
        });
    }

    public void skipNextFocusChange() {
        skipNextFocus = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt("page");
        videoIndex = getArguments().getInt("index");
        videoId = getArguments().getString("id");
        videoUrl = getArguments().getString("video_url");
        videoCaption = getArguments().getString("video_caption");
        thumbnailUrl = getArguments().getString("thumbnail_url");

        System.out.println("mPageNumber " + pageNumber + " mVideoIndex " + videoIndex + " mVideoId " + videoId + " mVideoCaption " + videoCaption);
        // Kept for building the thumbnail drawable inside the image loader callback.
        resources = getActivity().getResources();

        // Vocabulary pages always use type 2; the type is passed to the host in onVideoPrepared
        // and onVideoFocused.
        if (getArguments().getBoolean("vocabulary")) {
            videoType = 2;
        } else {
            // randomly 1 or 2
            videoType = (int) Math.round(Math.random()) + 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_video_page, container, false);
        // The thumbnail takes the screen's background colour in setupVideoView.
        backgroundColor = ((VideoPagerScreen) getActivity()).getBackgroundColor();
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (videoView != null) {
            System.out.println("Fragment onDestroy " + pageNumber);
            videoView.setVideoURI(null);
            // The static reference is dropped only if it points to this page's view, so another
            // page's focus state is kept.
            if (focusedVideoView == videoView) {
                focusedVideoView = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("onPause " + pageNumber);
        // These views are set up in onResume through setupVideoView, so they are present whenever
        // the fragment pauses.
        captionView.setVisibility(View.INVISIBLE);
        instructionView.setVisibility(View.INVISIBLE);
        if (videoView != null) {
            videoView.stopPlayback();
            // Clearing TAG_URL makes the next focus loss set the video path again, since
            // stopPlayback has ended the loaded playback.
            videoView.setTag(R.id.TAG_URL, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume " + pageNumber);
        setupVideoView();
    }
}
