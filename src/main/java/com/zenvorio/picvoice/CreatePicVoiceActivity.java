/*
 * Builds a video from the pictures and voice recordings passed in the intent, then plays it and
 * lets the user save, share or discard it. GenerateVideo picks an FFmpeg command from the first
 * picture's extension, runs it on a pool thread, and reports progress to the main thread through
 * mHandler. On success, onPostExecute sets mVideoUri and starts a MediaPlayer on the SurfaceView,
 * and VideoProgressUpdater keeps the seek bar in step. StopCreatePicVoice cancels a running FFmpeg
 * command, and a GenerateVideo that follows waits for that stop before it runs. mSaved decides
 * whether leaving the screen keeps the file or deletes it.
 */
package com.zenvorio.picvoice;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Movie;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.zenvorio.picvoice.utils.FfmpegUtils;
import com.zenvorio.picvoice.utils.FileUtils;
import com.zenvorio.picvoice.utils.ImageUtil;
import com.zenvorio.picvoice.utils.SelectedItem;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class CreatePicVoiceActivity extends AppCompatCustomActivity implements AppCompatCustomActivity.PurchaseResult {
    private static final String TAG = "CreatePicVoiceActivity";
    /**
     * Written by GenerateVideo on its background thread and read later on the main thread, after
     * onPostExecute or when the user deletes or saves.
     */
    private File mVideoTemporalFile;
    private SurfaceView mSurfaceView;
    private MediaPlayer mMediaPlayer;
    private ImageButton mPlayButton;
    private RelativeLayout mParentLayout;
    private SeekBar mSeekBar;
    private TextView mTextViewCurrentPosition;
    private TextView mTextViewMaxPosition;
    /**
     * Created by a field initializer, so it is bound to the thread that constructs the activity,
     * which is the main thread; its messages therefore run where views may be touched.
     */
    private final VideoProgressUpdater mUpdater = new VideoProgressUpdater();
    private GenerateVideo mGenerateVideo;
    /**
     * Kept so a GenerateVideo started afterwards can block on it until FFmpeg.cancel has returned.
     */
    private StopCreatePicVoice mStopCreatePicVoice;
    /**
     * Once true, back, delete and onDestroy keep the file instead of deleting the temporary
     * output.
     */
    private boolean mSaved;
    private LinearLayout mShareLayout;
    private ImageButton mDeletePicvoice;
    private ImageButton mSavePicvoice;
    private boolean mSeekBarJustSlided;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarHorizontal;
    private TextView mCreatingPicVoice;
    private Handler mHandler;
    private ArrayList<SelectedItem> mSelectedItems;
    private ArrayList<SelectedItem> mSelectedAudios;
    /**
     * In milliseconds; 0 means GenerateVideo reads the duration from the first audio file instead.
     */
    private long mVoiceDurationSelected;
    private Button mGoPremium;
    private Button mRemoveWatermark;
    /**
     * True from GenerateVideo.onPreExecute until its onPostExecute; it decides whether deleting
     * must first stop FFmpeg through StopCreatePicVoice.
     */
    private boolean mIsExecuting;
    /**
     * Text placed in the error e-mail; it is set for empty selections and for a failed second
     * attempt only.
     */
    private String mError;
    private LinearLayout mErrorBox;
    private Button mSendError;
    private boolean mKeepVideoSound;
    private Uri mVideoUri;
    /**
     * Written by the FFmpeg statistics callback on its thread and read by updateProgressBar on the
     * main thread.
     */
    private int mProgress;
    /**
     * The first progress update swaps the indeterminate spinner for the horizontal bar and the
     * label; later runs only move the bar.
     */
    private final Runnable updateProgressBar = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarHorizontal.setVisibility(View.VISIBLE);
            mProgressBarHorizontal.setProgress(mProgress);
            mCreatingPicVoice.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pic_voice);
        // Without extras there is nothing to build, so the activity closes before any view or
        // listener is set up.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
        } else {
            // Interstitial ads are set up for non-premium users only; loadAd later shows one while
            // the video is being built.
            if (!AppCompatCustomActivity.isPremium) {
                Appodeal.setTesting(false);
                Appodeal.initialize(CreatePicVoiceActivity.this, "YOUR_APPODEAL_APP_KEY",
                        Appodeal.INTERSTITIAL, errors -> {});
            }
            // Keeps the display on for the whole screen, so a long encode or playback does not let
            // the device sleep.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mSelectedItems = (ArrayList<SelectedItem>) getIntent().getSerializableExtra("picture");
            mSelectedAudios = (ArrayList<SelectedItem>) getIntent().getSerializableExtra("voice");
            // The extra is given in seconds; for example 5 becomes 5000 ms, and a missing extra
            // gives 0.
            mVoiceDurationSelected = getIntent().getIntExtra("voice_duration", 0) * 1000;
            mKeepVideoSound = getIntent().getBooleanExtra("video_sound", false);
            mTextViewCurrentPosition = findViewById(R.id.textCurrentPosition);
            mTextViewMaxPosition = findViewById(R.id.textMaxPosition);
            mParentLayout =  findViewById(R.id.parentLayout);
            mParentLayout.setVisibility(View.GONE);
            mSeekBar = findViewById(R.id.seekBar);
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeking only happens when the user lifts the finger, not while dragging, so
                    // the player gets one seek per gesture.
                    mSeekBarJustSlided = true;
                    if (mMediaPlayer != null) {
                        long total = mMediaPlayer.getDuration();
                        if (total > 0) {
                            // The bar runs from 0 to 100, so with a 15000 ms video and progress 40
                            // the player seeks to 15000 * 40 / 100 = 6000 ms.
                            long pos = total * seekBar.getProgress() / 100;
                            mMediaPlayer.pause();
                            mMediaPlayer.seekTo((int) pos);
                            mMediaPlayer.start();
                            // Refreshes the icon and restarts the progress updater, since start()
                            // resumes playback even if the video had already finished.
                            playPauseCheckControls();
                        }
                    }
                    mSeekBarJustSlided = false;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
            });

            mPlayButton =  findViewById(R.id.playButton);
            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playPauseControls();
                }
            });

            mProgressBar = findViewById(R.id.progressBar);
            mProgressBarHorizontal = findViewById(R.id.progressBarHorizontal);
            mCreatingPicVoice = findViewById(R.id.creatingPicvoice);
            mSurfaceView =  findViewById(R.id.surfaceView);
            // The surface can appear before or after the video exists; setVideo does nothing while
            // mVideoUri is null, and onPostExecute calls it again once the file is ready.
            mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d(TAG, "First surface created!");
                    setVideo(holder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d(TAG, "First surface destroyed!");
                }
            });
            mShareLayout = findViewById(R.id.shareLayout);
            mShareLayout.setVisibility(View.GONE);
            final ImageButton whatsapp = findViewById(R.id.whatsApp);
            // Each direct-share button stays only if the app with that package is installed;
            // otherwise it is hidden and has no listener.
            boolean hasWhatsApp = ImageUtil.isAppInstalled(getApplicationContext(), "com.whatsapp");
            if (hasWhatsApp) {
                whatsapp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareWhatsApp();
                    }
                });
            } else {
                whatsapp.setVisibility(View.GONE);
            }
            ImageButton instagram =  findViewById(R.id.instagram);
            boolean hasInstagram = ImageUtil.isAppInstalled(getApplicationContext(), "com.instagram.android");
            if (hasInstagram) {
                instagram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareInstagram();
                    }
                });
            } else {
                instagram.setVisibility(View.GONE);
            }
            ImageButton share =  findViewById(R.id.share);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareGeneral();
                }
            });
            mErrorBox =  findViewById(R.id.errorBox);
            mErrorBox.setVisibility(View.GONE);
            mSendError =  findViewById(R.id.sendErrorButton);
            mSendError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareErrorByEmail();
                }
            });
            mDeletePicvoice =  findViewById(R.id.deletePicvoice);
            mDeletePicvoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePicvoice(true);
                }
            });
            mSavePicvoice =  findViewById(R.id.savePicvoice);
            mSavePicvoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePicVoice();
                }
            });
            mGoPremium =  findViewById(R.id.goPremium);
            mGoPremium.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPremiumPopup(CreatePicVoiceActivity.this);
                }
            });
            mRemoveWatermark =  findViewById(R.id.removeWatermark);
            mRemoveWatermark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPremiumPopup(CreatePicVoiceActivity.this);
                }
            });
            // Must exist before createPicVoice, because the statistics callback registered in
            // GenerateVideo.onPreExecute posts updateProgressBar to it.
            mHandler = new Handler(Looper.getMainLooper());
            createPicVoice();
            // The purchase callback is registered after generation starts, so a purchase arriving
            // later goes through onPurchaseResult and rebuilds the video.
            setPurchaseCallback(this);
            startInAppConnection();
        }
    }

    /**
     * Only hides the upgrade buttons; nothing here shows them again, so they stay hidden once
     * premium is seen.
     */
    private void checkPremium() {
        if (AppCompatCustomActivity.isPremium) {
            mGoPremium.setVisibility(View.GONE);
            mRemoveWatermark.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPurchaseResult() {
        checkPremium();
        deleteTempFileAndStopCreatingPicVoice(false);
        resetVideo();
        createPicVoice();
    }

    /**
     * The error box opens without any FFmpeg run when either list is null or empty, and mError
     * records their sizes for the e-mail.
     */
    private void createPicVoice() {
        if (mSelectedItems == null || mSelectedItems.size() == 0 ||
                mSelectedAudios == null || mSelectedAudios.size() == 0) {
            mErrorBox.setVisibility(View.VISIBLE);
            mError =  (" mSelectedItems.size(): " + ((mSelectedItems != null) ? mSelectedItems.size() : "null") +
                    " mSelectedAudios.size(): " + ((mSelectedAudios != null) ? mSelectedAudios.size() : "null"));
        } else {
            // Cancelling the old task first means only the latest GenerateVideo can reach
            // onPostExecute and publish a result.
            if (mGenerateVideo != null) {
                mGenerateVideo.cancel(true);
                mGenerateVideo = null;
            }
            mGenerateVideo = new GenerateVideo(mSelectedItems, mSelectedAudios, mVoiceDurationSelected, false);
            mGenerateVideo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void savePicVoice() {
        // Saved once: a later share keeps the copy that was made.
        if (mVideoUri != null && !mSaved) {
            mSavePicvoice.setImageResource(R.drawable.ic_check_white_24dp);
            mSavePicvoice.setEnabled(false);
            mSaved = true;
            // Selections are handed to MainActivity.deleteAllSelectedElements as soon as saving
            // starts, before the copy itself has finished.
            MainActivity.deleteAllSelectedElements(mSelectedItems, mSelectedAudios);
            // SavePicVoice relies on MediaStore.Downloads and RELATIVE_PATH, which exist from API
            // 29; below that no copy is made here, and the snackbar names Pictures/PicVoice.
            if (Build.VERSION.SDK_INT >= 29) {
                new SavePicVoice().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Snackbar.make(mSavePicvoice, getString(R.string.picvoice_saved, "Pictures/PicVoice"), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        }
    }

    /**
     * Movie.duration gives the length of the animation in milliseconds; GenerateVideo catches any
     * exception from this and falls back to the voice duration.
     */
    private int getGifDuration(String file) {
        Movie mov = Movie.decodeFile(file);
        return mov.duration();
    }

    /**
     * Playback starts at once through playPauseControls, which also starts the progress updater.
     */
    private void setVideo(SurfaceHolder holder) {
        if (mVideoUri != null) {
            try {
                // A player from an earlier surface or run is released first. MediaPlayer.create
                // prepares synchronously and returns null on failure, hence the null check below.
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                }
                mMediaPlayer = MediaPlayer.create(getApplicationContext(), mVideoUri, holder);
                if (mMediaPlayer != null) {
                    mMediaPlayer.setOnCompletionListener(mp -> playPauseCheckControls());
                    setVideoSize();
                    mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                    playPauseControls();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fits the video inside the surface while keeping its aspect ratio. For a 1920x1080 video
     * (1.78) on a 1080x1920 surface (0.56), the video is wider, so the width stays 1080 and the
     * height becomes 1080 / 1.78 ≈ 607.
     */
    private void setVideoSize() {
        if (mMediaPlayer != null) {
            int videoWidth = mMediaPlayer.getVideoWidth();
            int videoHeight = mMediaPlayer.getVideoHeight();
            float videoProportion = (float) videoWidth / videoHeight;
            int screenWidth = mSurfaceView.getWidth();
            int screenHeight = mSurfaceView.getHeight();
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

    /**
     * Resuming always restarts from position 0 because of seekTo(0), so the play button replays
     * the video rather than continuing from the pause point.
     */
    private void playPauseControls() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mUpdater.stop();
                mMediaPlayer.pause();
                mPlayButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            } else {
                mUpdater.start();
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
                mPlayButton.setImageResource(R.drawable.ic_pause_white_36dp);
            }
        }
    }

    /**
     * Used after a completed playback and after a seek; when not playing it also pins the bar to
     * 100, which matches the end of the video.
     */
    private void playPauseCheckControls() {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mPlayButton.setImageResource(R.drawable.ic_pause_white_36dp);
                mUpdater.start();
            } else {
                mPlayButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                mUpdater.stop();
                mSeekBar.setProgress(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is stopped only if it is playing; the bar and both time labels are then reset
     * whenever the duration is non-zero.
     */
    private void resetVideo() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mUpdater.stop();
                mMediaPlayer.stop();
                mPlayButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
            long total = mMediaPlayer.getDuration();
            if (total != 0) {
                mSeekBar.setProgress(0);
                mTextViewCurrentPosition.setText(ImageUtil.formatTime(0));
                mTextViewMaxPosition.setText(ImageUtil.formatTime(total));
            }
        }
    }

    /**
     * Called every 50 ms by mUpdater. For example, position 4500 of 15000 ms gives 100 * 4500 /
     * 15000 = 30 on the bar; the non-zero check prevents a division by zero.
     */
    private void updateVideoProgress() {
        if (mMediaPlayer != null) {
            long total = mMediaPlayer.getDuration();
            if (total != 0) {
                long pos = 100 * mMediaPlayer.getCurrentPosition() / total;
                mSeekBar.setProgress((int) pos);
                mTextViewCurrentPosition.setText(ImageUtil.formatTime(mMediaPlayer.getCurrentPosition()));
                mTextViewMaxPosition.setText(ImageUtil.formatTime(total));
            }
        }
    }

    /**
     * Each share action also calls savePicVoice, so sharing keeps the video as though the user had
     * saved it.
     */
    private void shareWhatsApp() {
        if (mVideoUri != null) {
            savePicVoice();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/mp4");
            intent.setPackage("com.whatsapp");
            intent.putExtra(Intent.EXTRA_STREAM, mVideoUri);
            // The promotional text is attached for non-premium users only.
            if (!AppCompatCustomActivity.isPremium) {
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
            }
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void shareInstagram() {
        if (mVideoUri != null) {
            savePicVoice();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/mp4");
            intent.setPackage("com.instagram.android");
            intent.putExtra(Intent.EXTRA_STREAM, mVideoUri);
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A saved video only closes the screen, with RESULT_OK when resultOk is true; an unsaved one
     * is deleted first, and the screen closes after any FFmpeg run has been stopped.
     */
    private void deletePicvoice(boolean resultOk) {
        if (mSaved) {
            if (resultOk) {
                setResult(RESULT_OK);
            }
            finish();
        } else {
            deleteTempFileAndStopCreatingPicVoice(true);
        }
    }

    private void deleteTempFileAndStopCreatingPicVoice(boolean finish) {
        try {
            // The media scan after deletion lets the media index drop the removed file.
            if (mVideoTemporalFile != null && mVideoTemporalFile.exists()) {
                Uri outputUri = Uri.fromFile(mVideoTemporalFile);
                ImageUtil.deleteFile(outputUri);
                ImageUtil.scanForMediaFiles(getApplicationContext(), outputUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // cancel(true) interrupts the task thread, and AsyncTask then skips onPostExecute; the
        // FFmpeg command itself is stopped by FFmpeg.cancel in StopCreatePicVoice.
        if (mGenerateVideo != null) {
            mGenerateVideo.cancel(true);
        }
        // While FFmpeg runs, finishing waits for StopCreatePicVoice.onPostExecute; otherwise the
        // screen closes at once when finish is true.
        if (mIsExecuting) {
            mStopCreatePicVoice = new StopCreatePicVoice(finish);
            mStopCreatePicVoice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (finish) {
            finish();
        }
    }

    private void shareGeneral() {
        if (mVideoUri != null) {
            savePicVoice();
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, mVideoUri);
            shareIntent.setType("video/mp4");
            try {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void shareErrorByEmail() {
        Intent intent= new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to mail apps; if starting it throws, a toast
        // is shown instead.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, "PicVoice error");
        intent.putExtra(Intent.EXTRA_TEXT, mError);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.send_error)));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.email_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers callbacks that show the interstitial as soon as it has loaded; every other event
     * is ignored.
     */
    private void loadAd() {
        try {
            Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
                @Override
                public void onInterstitialLoaded(boolean b) {
                    Appodeal.show(CreatePicVoiceActivity.this, Appodeal.INTERSTITIAL);
                }

                @Override
                public void onInterstitialFailedToLoad() {

                }

                @Override
                public void onInterstitialShown() {

                }

                @Override
                public void onInterstitialShowFailed() {

                }

                @Override
                public void onInterstitialClicked() {

                }

                @Override
                public void onInterstitialClosed() {

                }

                @Override
                public void onInterstitialExpired() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPremium();
    }

    @Override
    public void onBackPressed() {
        // A saved video leaves with RESULT_OK; an unsaved one is deleted before the screen closes.
        deletePicvoice(mSaved);
    }

    @Override
    public void onPause() {
        // Stopping the updater before pausing keeps the 50 ms loop from running while the screen
        // is not visible.
        mUpdater.stop();
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The player is released and nulled first, so later calls that check mMediaPlayer for null
        // do nothing.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaPlayer = null;
        }
        mUpdater.stop();
        // Unsaved output is deleted and any FFmpeg run stopped. When onCreate finished early,
        // every field involved is null or false, so this call does nothing.
        if (!mSaved) {
            deletePicvoice(false);
        }
        super.onDestroy();
    }

    /**
     * Each instance is used for one attempt. A failure without mCache starts one more attempt with
     * mCache true; a failure with mCache true shows the error box and reports it.
     */
    private class GenerateVideo extends AsyncTask<String, Void, Integer> {

        private String mCommand;
        private String mPicture;
        private String mExtension;
        private ArrayList<SelectedItem> mSelectedItems;
        private ArrayList<SelectedItem> mSelectedAudios;
        private String mVoice;
        private int mFinalDuration = 0;
        private long mVoiceDuration;
        private boolean mCache;

        /**
         * Only the first picture's path and the first audio's path are read here; the extension is
         * whatever follows the last dot, or the whole path if there is no dot.
         */
        public GenerateVideo(ArrayList<SelectedItem> selectedItems, ArrayList<SelectedItem> selectedAudios, long voiceDuration, boolean cache) {
            this.mPicture = selectedItems.get(0).getPath();
            this.mExtension = mPicture.substring(mPicture.lastIndexOf(".") + 1);
            this.mSelectedItems = selectedItems;
            this.mSelectedAudios = selectedAudios;
            this.mVoice = selectedAudios.get(0).getPath();
            this.mVoiceDuration = voiceDuration;
            this.mCache = cache;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mParentLayout.setVisibility(View.GONE);
            mShareLayout.setVisibility(View.GONE);
            // Set on the main thread before the background work starts, so a delete during the run
            // always goes through StopCreatePicVoice.
            mIsExecuting = true;
            // Progress as a percentage of the expected output duration
            Config.enableStatisticsCallback(statistics -> {
                if (mFinalDuration == 0) {
                    mProgress = 0;
                } else {
                    mProgress = (int) ((double) statistics.getTime() / mFinalDuration * 100);
                }
                // The callback runs on an FFmpeg thread, so the view update is posted to the main
                // looper instead of run here.
                mHandler.post(updateProgressBar);
            });
            if (!AppCompatCustomActivity.isPremium) {
                loadAd();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // The mCache flag is passed to newExternalStoragePublicDirectoryFile to choose
                // where the output file is created.
                File videoTemporalFile = ImageUtil.newExternalStoragePublicDirectoryFile(getApplicationContext(), "PICVOICE_", ".mp4", mCache);
                mVideoTemporalFile = videoTemporalFile;
                int voiceDuration = (int) mVoiceDuration;
                // 0 means no length was chosen, so the length of the first audio file is used.
                if (voiceDuration == 0) {
                    voiceDuration = FfmpegUtils.getDuration(getApplicationContext(), mVoice);

                }
                // Paths are wrapped in double quotes so they stay one argument in the FFmpeg
                // command string, even when they contain spaces.
                String overlayImage = "\"" + FileUtils.resourceToFile(getApplicationContext(), R.drawable.overlay, "overlay.png") + "\"";
                boolean fullQuality = PreferenceManager.getDefaultSharedPreferences(CreatePicVoiceActivity.this).getBoolean("full_quality", true);
                boolean fade = PreferenceManager.getDefaultSharedPreferences(CreatePicVoiceActivity.this).getBoolean("fade", true);
                // The match is case-sensitive: only lowercase mp4 and gif take the video branches,
                // and every other extension is treated as still pictures.
                switch (mExtension) {
                    case "mp4": {
                        int videoDuration;
                        try {
                            videoDuration = FfmpegUtils.getDuration(getApplicationContext(), mPicture);
                        } catch (Exception e) {
                            e.printStackTrace();
                            videoDuration = voiceDuration;
                        }
                        // The longer of the two lengths sets the expected output duration used for
                        // progress; for example, a video of 8000 and a voice of 12000 pass 12000.
                        mFinalDuration = ImageUtil.getDurationInMilliseconds(Math.max(videoDuration, voiceDuration), AppCompatCustomActivity.isPremium);
                        mCommand = FfmpegUtils.combineMP4AndSound(FfmpegUtils.sanitizePath(mPicture), FfmpegUtils.sanitizePath(mVoice), videoDuration, voiceDuration, overlayImage, videoTemporalFile, AppCompatCustomActivity.isPremium, mKeepVideoSound, fullQuality);
                        break;
                    }
                    case "gif": {
                        int gifDuration;
                        try {
                            gifDuration = getGifDuration(mPicture);
                        } catch (Exception e) {
                            e.printStackTrace();
                            gifDuration = voiceDuration;
                        }
                        mFinalDuration = ImageUtil.getDurationInMilliseconds(Math.max(gifDuration, voiceDuration), AppCompatCustomActivity.isPremium);
                        mCommand = FfmpegUtils.combineGIFAndSound(FfmpegUtils.sanitizePath(mPicture), FfmpegUtils.sanitizePath(mVoice), gifDuration, voiceDuration, overlayImage, videoTemporalFile, AppCompatCustomActivity.isPremium, fullQuality);
                        break;
                    }
                    default:
                        mFinalDuration = ImageUtil.getDurationInMilliseconds(voiceDuration, AppCompatCustomActivity.isPremium);
                        boolean fast = PreferenceManager.getDefaultSharedPreferences(CreatePicVoiceActivity.this).getBoolean("fast", false);
                        // With the wave preference on, the quoted path of the wave.gif asset is
                        // passed; otherwise null is passed.
                        String waveFilepath = PreferenceManager.getDefaultSharedPreferences(CreatePicVoiceActivity.this).getBoolean("wave", false) ? "\"" + FileUtils.getFileFromAssets(getApplicationContext(), "wave.gif") + "\"" : null;
                        // Unlike the mp4 and gif branches, this branch passes all selected items
                        // and audios, plus the fast, wave and fade preferences.
                        mCommand = FfmpegUtils.combinePictureAndSound(mSelectedItems, mSelectedAudios, voiceDuration, overlayImage, videoTemporalFile, AppCompatCustomActivity.isPremium, fast, fullQuality, waveFilepath, fade);
                        break;
                }
                // FFmpeg.cancel stops whatever command runs, so a stop still on its way must be
                // done before this command starts.
                if (mStopCreatePicVoice != null) {
                    mStopCreatePicVoice.get();
                }
                return FFmpeg.execute(mCommand);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Read before branching so the failure report can include FFmpeg's last output.
            String output = Config.getLastCommandOutput();
            mProgressBar.setVisibility(View.GONE);
            mProgressBarHorizontal.setVisibility(View.GONE);
            mCreatingPicVoice.setVisibility(View.GONE);
            mIsExecuting = false;
            if (result != null && result == Config.RETURN_CODE_SUCCESS) {
                Log.i(Config.TAG, "Command execution completed successfully.");
                mDeletePicvoice.setVisibility(View.VISIBLE);
                mSavePicvoice.setVisibility(View.VISIBLE);
                mParentLayout.setVisibility(View.VISIBLE);
                mShareLayout.setVisibility(View.VISIBLE);
                try {
                    // The file is exposed through the app's FileProvider authority, so the same
                    // content URI serves playback, sharing and SavePicVoice.
                    mVideoUri = FileProvider.getUriForFile(CreatePicVoiceActivity.this, "com.zenvorio.picvoice.fileprovider", mVideoTemporalFile);
                    // setVideo releases the previous player before it creates a new one.
                    setVideo(mSurfaceView.getHolder());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even if the URI or player setup threw, so the media index still learns
                    // of the new file.
                    ImageUtil.scanForMediaFiles(getApplicationContext(), Uri.fromFile(mVideoTemporalFile));
                }
            } else if (result != null && result == Config.RETURN_CODE_CANCEL) {
                // A cancelled run shows the error box without setting mError.
                mErrorBox.setVisibility(View.VISIBLE);
                Log.i(Config.TAG, "Command execution cancelled by user.");
            } else {
                if (mCache) {
                    mErrorBox.setVisibility(View.VISIBLE);
                    // The report combines the return code, the full command and FFmpeg's output; a
                    // null result prints as null.
                    mError =  (String.format(Locale.getDefault(), "Command execution failed with rc=%d, command=%s and output=%s.", result, mCommand, output));
                    Log.i(Config.TAG, mError);
                    FirebaseCrashlytics.getInstance().recordException(new Throwable(mError));
                    FirebaseCrashlytics.getInstance().log(mCommand);
                    FirebaseCrashlytics.getInstance().log(output);
                    if (mVideoTemporalFile != null) {
                        FirebaseCrashlytics.getInstance().log(mVideoTemporalFile.getPath());
                    }
                } else {
                    // Retry once with the cache flag set
                    if (mGenerateVideo != null) {
                        mGenerateVideo.cancel(true);
                        mGenerateVideo = null;
                    }
                    // The lists used here are this task's own fields, which hold the same lists
                    // the first attempt was given.
                    mGenerateVideo = new GenerateVideo(mSelectedItems, mSelectedAudios, mVoiceDurationSelected, true);
                    mGenerateVideo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Copies the finished video into the shared Downloads/PicVoice collection; it is only started
     * on API 29 and above.
     */
    private class SavePicVoice extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            Snackbar.make(mSavePicvoice, getString(R.string.picvoice_saving), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            // The display name is the last segment of the content URI's path.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(mVideoUri.getPath()).getName());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/PicVoice");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            // While IS_PENDING is true the entry is hidden from other apps; it is cleared only
            // after the whole file has been copied.
            values.put(MediaStore.MediaColumns.IS_PENDING, true);
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (InputStream in = new FileInputStream(mVideoTemporalFile);
                     OutputStream out = resolver.openOutputStream(uri, "rw")) {
                    // Copies in 8 KiB chunks until read returns -1 at the end of the file.
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    out.close();
                    in.close();
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, false);
                    resolver.update(uri, values, null, null);
                    ImageUtil.scanForMediaFiles(getApplicationContext(), uri);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The unfinished entry is removed instead of staying pending.
                    resolver.delete(uri, null, null);
                }
            }
            // Also reached when insert returns null, so the user sees the not-saved message.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // result is never null here, since doInBackground returns only true or false.
            if (result) {
                Snackbar.make(mSavePicvoice, getString(R.string.picvoice_saved, "Downloads/PicVoice"), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            } else {
                Snackbar.make(mSavePicvoice, getString(R.string.picvoice_not_saved), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        }
    }

    /**
     * start posts one message, and each handled message posts the next after 50 ms, giving about
     * 20 updates a second; stop removes every pending message with code 0, which ends the loop.
     */
    private final class VideoProgressUpdater extends Handler {
        public void start() {
            this.sendEmptyMessage(0);
        }

        public void stop() {
            this.removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            updateVideoProgress();
            this.sendEmptyMessageDelayed(0, 50);
        }
    }

    /**
     * Stops the FFmpeg command that is running. A non-cancelable dialog stays on screen until
     * FFmpeg.cancel has returned, and afterwards the activity is finished if mFinish is set.
     */
    private class StopCreatePicVoice extends AsyncTask<String, Void, String> {

        private ProgressDialog mProgressDialog;
        private boolean mFinish;

        public StopCreatePicVoice(boolean finish) {
            super();
            this.mFinish = finish;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(CreatePicVoiceActivity.this);
            mProgressDialog.setMessage(getString(R.string.stopping_picvoice));
            // The user cannot dismiss the dialog, so the screen cannot be used again before the
            // stop completes.
            mProgressDialog.setCancelable(false);
            try {
                mProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Runs off the main thread so that waiting for the cancel does not block the UI.
                FFmpeg.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                mProgressDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The activity closes only after the cancel, so a delete or back press does not leave
            // FFmpeg writing a file that has already been removed.
            if (mFinish) {
                finish();
            }
        }
    }
}
