// Replacement for the TextureVideoView library (not served): a TextureView that plays one MediaPlayer.
package com.sprylab.android.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * A path starts preparing at once. start, pause and seekTo before the player is prepared are
 * remembered and applied when it is. The player draws on the view's surface once the surface
 * exists; null as a path, or stopPlayback, releases the player.
 */
public class TextureVideoView extends TextureView {
    private MediaPlayer player;
    private Surface surface;
    private boolean prepared;
    private boolean startWanted;
    private int seekWanted = -1;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    /**
     * No onMeasure, so the view keeps its laid-out size instead of fitting the video's aspect
     * ratio as the library's view does.
     */
    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surface = new Surface(texture);
                if (player != null)
                    player.setSurface(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (player != null)
                    player.setSurface(null);
                surface.release();
                surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    public void setVideoPath(String path) {
        setVideoURI(path == null ? null : Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        release();
        if (uri == null)
            return;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                if (p != player)
                    return;
                prepared = true;
                if (onPreparedListener != null)
                    onPreparedListener.onPrepared(p);
                // The listener may have paused or sought; what is wanted after it is applied now.
                if (player == p && seekWanted >= 0)
                    seekTo(seekWanted);
                if (player == p && startWanted)
                    p.start();
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (onCompletionListener != null)
                    onCompletionListener.onCompletion(p);
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                return onErrorListener != null && onErrorListener.onError(p, what, extra);
            }
        });
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer p, int what, int extra) {
                return onInfoListener != null && onInfoListener.onInfo(p, what, extra);
            }
        });
        try {
            mp.setDataSource(getContext(), uri);
            if (surface != null)
                mp.setSurface(surface);
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            release();
            if (onErrorListener != null)
                onErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void start() {
        startWanted = true;
        if (prepared)
            player.start();
    }

    public void pause() {
        startWanted = false;
        if (prepared && player.isPlaying())
            player.pause();
    }

    public void seekTo(int msec) {
        seekWanted = prepared ? -1 : msec;
        if (prepared)
            player.seekTo(msec);
    }

    /**
     * Of the library's MediaPlayerControl calls only start, pause, seekTo and isPlaying are here;
     * getDuration, getCurrentPosition and setMediaController are not.
     */
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void stopPlayback() {
        release();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    private void release() {
        if (player != null)
            player.release();
        player = null;
        prepared = false;
        startWanted = false;
        seekWanted = -1;
    }
}
