/*
 * Shows one of three things in a RelativeLayout inflated from a layout: a center-cropped image
 * loaded with Glide, a GIF decoded from a file, or a looping video on a SurfaceView.
 * setImageOrVideo picks the type from the file extension, and each setter shows its own child and
 * hides the other two. Video depends on the surface lifecycle: setVideoUri stores the uri, and
 * playback starts when the surface is created, or at once if a player already exists. The player
 * is released when the surface is destroyed or the view is detached. The sound flag is applied
 * again to each new player.
 */
package com.zenvorio.picvoice.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvorio.picvoice.R;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ImageVideoView extends RelativeLayout{
    private static final String TAG = "ImageVideoView";
    private ImageView mImageView;
    private GifImageView mGifImageView;
    private SurfaceView mSurfaceView;
    private MediaPlayer mMediaPlayer;
    private Handler mHandler;
    /**
     * Last sound state applied, reapplied in startVideo; it starts false, so video is muted until
     * setSound(true) is called while a player exists.
     */
    private boolean mSoundOn;
    /**
     * Uri that startVideo plays; null makes startVideo do nothing.
     */
    private Uri mVideoUri;
    /**
     * Chooses the loop period that getMaxTime gives the restart runnable.
     */
    private boolean mIsPremium;


    public ImageVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout's children directly to it.
        View view = inflater.inflate(R.layout.image_video_view, this);
        mImageView = view.findViewById(R.id.pictureViewBackground);
        mGifImageView = view.findViewById(R.id.gifImageView);
        mSurfaceView = view.findViewById(R.id.surfaceView);

        SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
        // Playback starts from surfaceCreated, or from setVideoUri when a video already plays on
        // the surface, and ends with the surface.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                startVideo(context);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int pFormat, int pWidth, int pHeight) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.d(TAG, "First surface destroyed!");
                releaseVideo();
            }
        });
    }

    public void setIsPremium(boolean pIsPremium) {
        mIsPremium = pIsPremium;
    }

    /**
     * The extension match is case sensitive, so "clip.mp4" plays as video while "anim.GIF" goes to
     * the image path.
     */
    public void setImageOrVideo(Uri pUri) {
        if (pUri != null) {
            String extension = ImageUtil.getExtensionOfFile(pUri.getPath());

            if (extension != null && extension.equals("gif"))
                setGifUri(pUri);
            else if (extension != null && extension.equals("mp4"))
                setVideoUri(pUri);
            else
                setImageUri(pUri);
        }
    }

    /**
     * The other children are made INVISIBLE rather than GONE, so they keep their layout space.
     */
    public void setImageUrl(String pUrl) {
        mImageView.setVisibility(VISIBLE);
        mGifImageView.setVisibility(INVISIBLE);
        mSurfaceView.setVisibility(INVISIBLE);

        RequestOptions requestOption = new RequestOptions();
        requestOption.centerCrop();

        Glide.with(this)
            .load(pUrl)
            .apply(requestOption)
            .into(mImageView);
    }

    public void setImageUri(Uri pUri) {
        mImageView.setVisibility(VISIBLE);
        mGifImageView.setVisibility(INVISIBLE);
        mSurfaceView.setVisibility(INVISIBLE);

        RequestOptions requestOption = new RequestOptions();
        requestOption.centerCrop();

        Glide.with(this)
            .load(pUri)
            .apply(requestOption)
            .into(mImageView);
    }

    /**
     * Decodes from the uri path, so only file-path uris work here; on failure the GIF view stays
     * visible with whatever drawable it had.
     */
    public void setGifUri(Uri pUri) {
        mImageView.setVisibility(INVISIBLE);
        mGifImageView.setVisibility(VISIBLE);
        mSurfaceView.setVisibility(INVISIBLE);

        try {
            File file = new File(pUri.getPath());
            GifDrawable gifDrawable = new GifDrawable(file);
            mGifImageView.setImageDrawable(gifDrawable);
        } catch (Exception pEx) {
            pEx.printStackTrace();
        }
    }

    public void setVideoUri(Uri pUri) {
        mImageView.setVisibility(INVISIBLE);
        mGifImageView.setVisibility(INVISIBLE);
        mSurfaceView.setVisibility(VISIBLE);

        mVideoUri = pUri;
        // The surface already exists, so no surfaceCreated will come to start the new video.
        if (mMediaPlayer != null) {
            startVideo(getContext());
        }
    }

    /**
     * Uses GONE, unlike the setters, so the children no longer take any layout space.
     */
    public void clearImageAndVideo() {
        mImageView.setVisibility(GONE);
        mGifImageView.setVisibility(GONE);
        mSurfaceView.setVisibility(GONE);

        mVideoUri = null;

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        mHandler.removeCallbacks(playVideoInLoopMaxTime);
    }

    /**
     * Releases any previous player and creates one bound to the surface; MediaPlayer.create
     * returns a prepared player or null, and a null ends in the caught exception at setLooping.
     */
    private void startVideo(final Context pContext) {
        if (mVideoUri != null) {
            try {
                if (mMediaPlayer != null) {
                    try {
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    } catch (Exception pEx) {
                        pEx.printStackTrace();
                    }
                }

                mMediaPlayer = MediaPlayer.create(pContext, mVideoUri, mSurfaceView.getHolder());//Context, Uri, SurfaceHolder
                mMediaPlayer.setLooping(true);
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                    @Override
                    public void onPrepared(MediaPlayer mediaplayer) {
                        try {
                            mediaplayer.start();
                        } catch (Exception pEx) {
                            pEx.printStackTrace();
                        }
                    }
                });

                // Sizing and sound are set before start, so the first frame appears at the fitted
                // size with the stored volume.
                setVideoSize();
                setSound(mSoundOn);
                mMediaPlayer.start();
            } catch (Exception pEx) {
                pEx.printStackTrace();
            }
        }
    }

    /**
     * Without a player the call is ignored and mSoundOn keeps its old value.
     */
    public void setSound(boolean pIsSoundOn) {
        if (mMediaPlayer != null) {
            try {
                if (pIsSoundOn) {
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                    mSoundOn = true;
                } else {
                    mMediaPlayer.setVolume(0.0f, 0.0f);
                    mSoundOn = false;
                }
            } catch (Exception pEx) {
                pEx.printStackTrace();
            }
        }
    }

    /**
     * Pauses only a playing player; errors are swallowed.
     */
    public void pauseVideo() {
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            }
        } catch (Exception pEx) {
        }
    }

    public void resumeVideo() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
        } catch (Exception pEx) {
        }
    }

    /**
     * Setting the player to null makes setVideoUri wait for the next surfaceCreated instead of
     * starting at once.
     */
    public void releaseVideo() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception pEx) {
        }
    }




    //region Video

    private void setVideoSize() {
        // Fits the video's ratio inside the view: a 1920x1080 video in a 1080x1920 view has 1.78 >
        // 0.56, so the surface becomes 1080 wide and 1080 / 1.78 = 607 high. Before layout, the
        // zero view size falls back to the display size.
        if (mMediaPlayer != null) {
            float videoWidth = mMediaPlayer.getVideoWidth();
            float videoHeight = mMediaPlayer.getVideoHeight();
            float videoProportion = videoWidth / videoHeight;

            int screenWidth = getWidth();
            if (screenWidth == 0)
                screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getHeight();
            if (screenHeight == 0)
                screenHeight = getResources().getDisplayMetrics().heightPixels;
            float screenProportion = (float) screenWidth / screenHeight;

            ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
            if (videoProportion > screenProportion) {
                lp.width = screenWidth;
                lp.height = (int) (screenWidth / videoProportion);
            } else {
                lp.width = (int) (videoProportion * screenHeight);
                lp.height = screenHeight;
            }
            mSurfaceView.setLayoutParams(lp);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow");
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        mHandler.removeCallbacks(playVideoInLoopMaxTime);
        super.onDetachedFromWindow();
    }
    //endregion






    //region MAX DURATION

    private Runnable playVideoInLoopMaxTime = new Runnable(){
        @Override
        public void run() {
            // Each run seeks the player back to the start; for a non-premium user this happens
            // every 300000 ms.
            if (mMediaPlayer != null) {
                try{
                    mMediaPlayer.seekTo(0);
                } catch (Exception pEx) {
                    pEx.printStackTrace();
                }
            }

            // Reposts itself, so once posted it repeats until its callbacks are removed.
            ImageVideoView.this.postDelayed(this, ImageUtil.getMaxTime(mIsPremium) * 1000);
        }
    };


    //endregion
}
