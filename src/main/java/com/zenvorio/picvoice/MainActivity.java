/*
 * Runs the main screen, where the user gathers pictures (still images, GIFs or videos) and voice
 * clips (audio files or microphone recordings), previews them and passes them on to a creation
 * activity. Picked, shared, captured or downloaded media flow through onActivityResult,
 * getFileShared or DownloadVideoGIF into the readSelected and handle methods, and end in
 * setImageGifOrVideo or setVoice. Those append to mSelectedItems or mSelectedAudios and redraw the
 * two carousels and the button visibility. Still images first go through a resize and the
 * CropImage cropper, and the cropped file comes back through onActivityResult as the item that is
 * kept. Playback, the recording timer and the progress updater all share mPlayer and the position
 * of the audio carousel page.
 */
package com.zenvorio.picvoice;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvorio.picvoice.utils.FfmpegUtils;
import com.zenvorio.picvoice.utils.FileUtils;
import com.zenvorio.picvoice.utils.ImageGIF;
import com.zenvorio.picvoice.utils.ImageUtil;
import com.zenvorio.picvoice.utils.ImageVideoView;
import com.zenvorio.picvoice.utils.SelectedItem;
import com.zenvorio.picvoice.utils.WavAudioRecorder;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;
import com.google.android.material.snackbar.Snackbar;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the purchase callback so that a finished purchase re-runs checkPremium. The inherited
 * isPremium flag drives every limit here: the item cap, the maximum audio time and the premium
 * menu entry.
 */
public class MainActivity extends AppCompatCustomActivity implements AppCompatCustomActivity.PurchaseResult
{
    private static final String TAG = "MainActivity";
    /**
     * Activity request codes are kept distinct so the switch in onActivityResult can route each
     * result. The cropper's result arrives under the library's own CropImage code instead.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_SELECT_PHOTO = 10;
    private static final int REQUEST_PICK_AUDIO = 30;
    private static final int REQUEST_DOWNLOAD_GIF = 40;
    private static final int CREATE_PICVOICE = 50;
    /**
     * Permission request codes. MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE is shared by image
     * and audio picking, and STORAGE_PERMISSIONS by camera, GIF search and shared files. The
     * mPressed flags and mGotFileShared tell onRequestPermissionsResult which action to resume.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2000;
    private static final int STORAGE_PERMISSIONS = 1000;
    private static final int AUDIO_PERMISSIONS = 3000;
    private RelativeLayout mChoosePicture;
    private RelativeLayout mChooseVoice;
    private ImageView mPictureClose;
    private ImageView mPictureChevron;
    private ImageView mVoiceChevron;
    private TextView mPictureText;
    private TextView mVoiceText;
    private ImageVideoView mImageVideoView;
    private LinearLayout mRecordLayout;
    private WavAudioRecorder mWavAudioRecorder;
    private TextView mRecordTimerText;
    private ImageButton mRecordButton;
    private ImageView mImageWall;
    private RelativeLayout mCreatePicVoice;
    private TextView mMoreTime;
    private Timer mTimer;
    /**
     * Last capped duration in milliseconds seen by updateAudioProgress. While it is still 0,
     * slider drags are ignored, because no player has reported a length yet.
     */
    private long mAudioDuration;
    private CarouselView mCarouselView;
    private CarouselView mCarouselViewAudio;
    private MediaPlayer mPlayer = null;
    /**
     * Each mPressed flag is set when the user starts an action that may need a permission prompt.
     * The matching startActivity method clears it once the action really launches.
     */
    private boolean mPressedDownloadGif;
    private boolean mPressedTakePicture;
    private boolean mPressedPickImage;
    private boolean mPressedPickAudio;
    private boolean mGotFileShared;
    /**
     * Ordered picture list. The last entry counts as the most recent one for
     * getLastSelectedElement and the close button.
     */
    private ArrayList<SelectedItem> mSelectedItems = new ArrayList<>();
    private ArrayList<SelectedItem> mSelectedAudios = new ArrayList<>();
    /**
     * Uri of the voice that setVoice last applied, or of the recording in progress. It is null
     * once every audio is cleared, and checkPremium only resets the timer text in that case.
     */
    private Uri mSelectedVoice;
    private MenuItem mMenuGoPremium;
    private CheckBox mKeepVideoSoundCheck;
    private boolean mKeepVideoSound;
    private LinearLayout mAddMore;
    private LinearLayout mAddMoreAudio;
    /**
     * Uri of the intermediate file handed to the cropper, either a resized copy or the camera
     * output. It is deleted once the crop finishes or is cancelled.
     */
    private Uri mLastSelectedElement;
    private final AudioProgressUpdater mUpdater = new AudioProgressUpdater();
    /**
     * A single flag shared by every audio page. While anything plays, the play button on any page
     * calls pausePlaying instead of startPlaying.
     */
    private boolean mIsPlaying = false;
    private boolean mIsRecording = false;
    /**
     * Counted up once a second by updateTimer while recording. It becomes the duration, in
     * seconds, of the recorded item.
     */
    private int recorderSecondsElapsed;
    private ImageButton mCancelRecording;
    /**
     * True while the record panel is shown but recording hasn't begun. It blocks the voice
     * chooser, and hideRecordingVoice or a successful start clears it.
     */
    private boolean mRecordingVoicePrepared = false;

    /**
     * Builds each page of the picture carousel: the image is loaded with Glide, scaled to fit, and
     * the page gets a delete button for that item.
     */
    ViewListener viewListener = new ViewListener() {
        @Override
        public View setViewForPosition(final int position) {
            final View customView = getLayoutInflater().inflate(R.layout.slider_item, null);
            ImageView imageView = customView.findViewById(R.id.image_slider);

            RequestOptions options = new RequestOptions();
            options.fitCenter();

            // A position past the end of the list gets a blank page rather than an index error.
            if (position < mSelectedItems.size()) {
                Glide.with(getApplicationContext())
                        .load(mSelectedItems.get(position).getUri())
                        .apply(options)
                        .into(imageView);

                ImageButton deleteButton = customView.findViewById(R.id.closePicture);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checked again at click time, because the list may have shrunk since this
                        // page was built. With 3 items, deleting position 2 leaves 2, so the
                        // carousel moves to the new last page 1. Deleting position 0 keeps page 0,
                        // which now shows the former second item.
                        if (position < mSelectedItems.size()) {
                            clearImage(mSelectedItems.get(position));
                            if (position >= mSelectedItems.size()) {
                                setCarouselView(mSelectedItems.size() - 1);
                            } else {
                                setCarouselView(position);
                            }
                        }
                    }
                });
            }
            return customView;
        }
    };

    /**
     * When the user swipes to another audio page, a player is prepared for that page so its slider
     * and time labels get filled.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            preparePlayer(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Builds each page of the audio carousel, with a play/pause button, a seek slider measured in
     * milliseconds and a delete button. Building a page also prepares a player for it.
     */
    ViewListener viewListenerAudio = new ViewListener() {
        @Override
        public View setViewForPosition(final int position) {
            final View customView = getLayoutInflater().inflate(R.layout.slider_item_audio, null);

            ImageButton playButton = customView.findViewById(R.id.playVoice);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsPlaying) {
                        pausePlaying(position);
                    } else {
                        startPlaying(position);
                    }
                }
            });

            Slider slider = customView.findViewById(R.id.wave);
            // Slider range is the stored duration in seconds times 1000; a 7 s clip gives 0 to
            // 7000. Items with zero duration keep the layout's default range.
            if (position < mSelectedAudios.size() && mSelectedAudios.get(position).getDuration() > 0) {
                slider.setValueFrom(0);
                slider.setValueTo(mSelectedAudios.get(position).getDuration() * 1000);
            }
            slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(@NonNull Slider slider) {

                }

                @Override
                public void onStopTrackingTouch(@NonNull Slider slider) {
                    // When a drag ends, the slider value in milliseconds is stored as the pause
                    // progress, and startPlaying then seeks there before it starts.
                    if (mAudioDuration != 0 && position < mSelectedAudios.size()) {
                        mSelectedAudios.get(position).setPauseProgress((int) slider.getValue());
                        startPlaying(position);
                    }
                }
            });
            slider.setLabelFormatter(new LabelFormatter() {
                @NonNull
                @Override
                public String getFormattedValue(float value) {
                    // Converts slider milliseconds to whole seconds for the label; 65400 becomes
                    // 65, and the remainder is dropped.
                    int valueInt = (int) value / 1000;
                    return ImageUtil.formatSeconds(valueInt);
                }
            });

            ImageButton deleteButton = customView.findViewById(R.id.closeVoice);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position < mSelectedAudios.size()) {
                        // Removal follows the same page rule as the picture carousel: if the last
                        // page was deleted, the new last page is shown, otherwise the same index
                        // is shown again.
                        clearVoice(position);
                        if (position >= mSelectedAudios.size()) {
                            setCarouselViewAudio(mSelectedAudios.size() - 1);
                        } else {
                            setCarouselViewAudio(position);
                        }
                    }
                }
            });

            // Each time a page is built, any existing player is released and replaced by one for
            // this page.
            preparePlayer(position);
            return customView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The screen stays on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mChoosePicture = findViewById(R.id.choosePictureRelativeLayout);
        mChoosePicture.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showChoosePicture();
            }
        });

        mChooseVoice = findViewById(R.id.chooseVoiceRelativeLayout);
        mChooseVoice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The chooser stays closed while a recording runs or the record panel is waiting
                // to start.
                if (mIsRecording || mRecordingVoicePrepared) {
                    return;
                }
                showChooseVoice();
            }
        });

        mPictureClose = findViewById(R.id.closePicture);
        mPictureClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removes the most recent picture. On an empty list the helper returns a new
                // placeholder that isn't in the list, so nothing is removed and no file is
                // deleted.
                clearImage(getLastSelectedElement());
            }
        });

        mPictureChevron = findViewById(R.id.pictureChevron);
        mVoiceChevron = findViewById(R.id.voiceChevron);
        mPictureText = findViewById(R.id.pictureText);
        mVoiceText = findViewById(R.id.voiceText);
        mImageVideoView = findViewById(R.id.imageVideoView);
        mRecordLayout = findViewById(R.id.recordLayout);

        mRecordTimerText = findViewById(R.id.timer);
        mRecordButton = findViewById(R.id.record);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsRecording) {
                    stopRecordingVoice();
                } else {
                    startRecordingVoice();
                }
            }
        });
        mImageWall = findViewById(R.id.imageViewWall);

        mMoreTime = findViewById(R.id.moreTime);
        mMoreTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPremiumPopup(MainActivity.this);
            }
        });
        mCreatePicVoice = findViewById(R.id.createPicVoiceRelativeLayout);
        mCreatePicVoice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Validation runs in order: too long, too short for the number of pictures, all
                // inputs present, and otherwise a generic message.
                int totalDuration = getTotalAudioDuration();
                int maxTimeSeconds = ImageUtil.getMaxTime(isPremium);
                // Total audio seconds are compared with the plan limit from ImageUtil.getMaxTime;
                // the message differs for premium and free users.
                if (totalDuration > maxTimeSeconds) {
                    if (isPremium) {
                        Snackbar.make(v, getString(R.string.max_length), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    } else {
                        Snackbar.make(v, getString(R.string.max_length_lite), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                } else if (mSelectedItems != null && mSelectedItems.size() > totalDuration + 1) {
                    // Each picture needs roughly a second of audio. With 5 pictures and 3 s of
                    // audio, 5 > 3 + 1 fails; with 4 pictures it passes.
                    Snackbar.make(v, getString(R.string.min_length), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else if (mSelectedItems != null
                        && mSelectedItems.size() > 0
                        && mSelectedAudios.size() > 0
                        && !mIsRecording
                        && totalDuration > 0) {
                    // The editor is used only when every item is a still image and there is more
                    // than one picture, more than one audio, or the advanced_creation preference
                    // is on. A single GIF or video always goes to CreatePicVoiceActivity.
                    boolean useAdvanced = areAllElementsImages() && (mSelectedItems.size() > 1 ||
                            mSelectedAudios.size() > 1 ||
                            PreferenceManager.getDefaultSharedPreferences(MainActivity
                                    .this).getBoolean("advanced_creation", false));
                    Intent intent = new Intent(getApplicationContext(), useAdvanced ?
                            ImagesEditorActivity.class :
                            CreatePicVoiceActivity.class);
                    intent.putExtra("picture", mSelectedItems);
                    intent.putExtra("voice", mSelectedAudios);
                    // Passes one second more than the summed durations; clips of 3 s and 4 s send
                    // 8.
                    intent.putExtra("voice_duration", totalDuration + 1);
                    intent.putExtra("video_sound", mKeepVideoSound);
                    startActivityForResult(intent, CREATE_PICVOICE);
                } else {
                    // Reached when pictures or audios are missing, a recording is running, or the
                    // total duration is 0.
                    Snackbar.make(v, getString(R.string.create_picvoice_arguments), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

            }
        });

        mKeepVideoSoundCheck = findViewById(R.id.keepVideoSound);
        mKeepVideoSoundCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state is copied into a field so that onResume can apply it to the
                // video view again.
                mKeepVideoSound = mKeepVideoSoundCheck.isChecked();
                mImageVideoView.setSound(mKeepVideoSound);
            }
        });

        mAddMore = findViewById(R.id.addMore);
        mAddMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Add-more always opens the multi-select picker, which offers still images only.
                pickImage(true);
            }
        });

        mAddMoreAudio = findViewById(R.id.addMoreAudio);
        mAddMoreAudio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mIsRecording) {
                    return;
                }
                showChooseVoice();
            }
        });

        mCarouselView = findViewById(R.id.carouselView);
        mCarouselViewAudio = findViewById(R.id.carouselViewAudio);

        mCancelRecording = findViewById(R.id.cancelRecording);
        mCancelRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the record panel and restores the voice area: the prompt when no audio
                // exists yet, otherwise the carousel and, if allowed, the add-more button.
                hideRecordingVoice();
                if (mSelectedAudios.size() == 0) {
                    mCarouselViewAudio.setVisibility(View.GONE);
                    mVoiceText.setVisibility(View.VISIBLE);
                    mVoiceChevron.setVisibility(View.VISIBLE);
                } else {
                    mCarouselViewAudio.setVisibility(View.VISIBLE);
                    mVoiceText.setVisibility(View.GONE);
                    mVoiceChevron.setVisibility(View.GONE);
                    if (canAddMoreAudios()) {
                        mAddMoreAudio.setVisibility(View.VISIBLE);
                    } else {
                        mAddMoreAudio.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Share intents are handled here, before the billing connection starts, so a shared file
        // appears right away when permission is already granted.
        checkFileShared();

        setPurchaseCallback(this);
        startInAppConnection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The premium entry is the menu's first item and is hidden for premium users. checkPremium
        // also updates it, because a purchase can finish after the menu is built.
        mMenuGoPremium = menu.getItem(0);
        if (isPremium) {
            mMenuGoPremium.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch(id)
        {
            case R.id.action_premium:
            {
                showPremiumPopup(MainActivity.this);
                break;
            }
            case R.id.action_settings:
            {
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        // Stops the timer, deletes the temporary files of items flagged shouldDelete, trims the
        // cache, and releases the video view and the recorder.
        stopTimer();
        deleteAllSelectedElements(mSelectedItems, mSelectedAudios);
        ImageUtil.trimCache(this);
        mImageVideoView.releaseVideo();
        if (mWavAudioRecorder != null) {
            try {
                mWavAudioRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Deletes the file of every item in both lists that has a uri with a path and is flagged
     * shouldDelete. Null entries are skipped.
     */
    public static void deleteAllSelectedElements(ArrayList<SelectedItem> selectedItems, ArrayList<SelectedItem>
            selectedAudios) {
        for (SelectedItem item : selectedItems) {
            if (item != null && item.getUri() != null && item.getUri().getPath() != null && item.shouldDelete()) {
                ImageUtil.deleteFile(item.getUri());
            }
        }
        for (SelectedItem item : selectedAudios) {
            if (item != null && item.getUri() != null && item.getUri().getPath() != null && item.shouldDelete()) {
                ImageUtil.deleteFile(item.getUri());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Each granted request resumes the action whose flag is set. On denial or an empty result
        // nothing runs and the flags stay set.
        switch(requestCode)
        {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
            {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (mPressedPickImage) {
                        startActivityPickPhoto(false);
                    } else if (mPressedPickAudio) {
                        startActivityPickAudioFile();
                    }
                }
                break;
            }
            case STORAGE_PERMISSIONS:
            {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Camera is checked first, then GIF search, then a pending share, so only one
                    // of them resumes per grant.
                    if (mPressedTakePicture) {
                        startActivityTakePicture();
                    } else if (mPressedDownloadGif) {
                        startActivityDownloadGif();
                    } else if (mGotFileShared) {
                        getFileShared(getIntent());
                    }
                }
                break;
            }
            case AUDIO_PERMISSIONS:
            {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    prepareRecordingVoice();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch(requestCode)
        {
            // result of the image cropper
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
            {
                if(resultCode == RESULT_OK) {
                    // A successful crop becomes a new picture item flagged for deletion, the
                    // intermediate file is removed, and the media scanner is told about the crop
                    // output.
                    CropImage.ActivityResult result = CropImage.getActivityResult(intent);

                    Uri resultUri = result.getUri();
                    SelectedItem newItem = new SelectedItem(resultUri, true, true);
                    setImageGifOrVideo(newItem, false);
                    ImageUtil.deleteFile(mLastSelectedElement);
                    ImageUtil.scanForMediaFiles(getApplicationContext(), resultUri);
                } else {
                    // When the crop is cancelled, the intermediate file is still deleted and no
                    // item is added.
                    ImageUtil.deleteFile(mLastSelectedElement);
                }
                break;
            }
            case REQUEST_TAKE_PHOTO:
            {
                if(resultCode == RESULT_OK) {
                    // createImageFile added a placeholder item for the camera output. Here that
                    // output is resized into a new file, the placeholder is removed so it isn't
                    // counted twice, and the resized copy goes to the cropper, whose result adds
                    // the real item.
                    mLastSelectedElement = ImageUtil.resizeBitmapFitXY(getApplicationContext(), ImageUtil.DESIRED_WIDTH, ImageUtil.DESIRED_HEIGHT,
                            getLastSelectedElement().getUri(), true);
                    mSelectedItems.remove(getLastSelectedElement());

                    CropImage.activity(mLastSelectedElement)
                            .setAllowFlipping(false)
                            .setActivityTitle(getString(R.string.cropper))
                            .setInitialCropWindowPaddingRatio(0)
                            .setCropMenuCropButtonIcon(R.drawable.aar_ic_check)
                            .start(this);
                }
                break;
            }
            case REQUEST_SELECT_PHOTO:
            {
                if(resultCode == RESULT_OK)
                {
                    if (intent != null)
                    {
                        // A multi-selection arrives as ClipData and a single pick as the intent's
                        // data uri; ClipData takes priority.
                        if (intent.getClipData() != null) {
                            readSelectedImages(intent.getClipData());
                        } else if (intent.getData() != null) {
                            readSelectedImage(intent.getData());
                        }
                    }
                }
                break;
            }
            case REQUEST_PICK_AUDIO:
            {
                if(resultCode == RESULT_OK)
                {
                    if (intent != null)
                    {
                        if (intent.getClipData() != null) {
                            readSelectedAudios(intent.getClipData());
                        } else if (intent.getData() != null) {
                            readSelectedAudio(intent.getData());
                        }
                    }
                }
                break;
            }
            case REQUEST_DOWNLOAD_GIF:
            {
                if(resultCode == RESULT_OK)
                {
                    if (intent != null)
                    {
                        // The GIF search returns the chosen ImageGIF. Its URL is shown at once,
                        // while DownloadVideoGIF fetches the file on the thread pool and adds the
                        // item when it finishes.
                        ImageGIF image = (ImageGIF)intent.getSerializableExtra("gif");
                        if (image != null) {
                            pictureAdded();
                            mImageVideoView.setImageUrl(image.getUrl());
                            DownloadVideoGIF task = new DownloadVideoGIF();
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image.getUrl());
                        }
                    }
                }
                break;
            }
            case CREATE_PICVOICE:
            {
                if(resultCode == RESULT_OK)
                {
                    //clear selected elements without deleting files
                    clearImage(null);
                    // Passing -1 to clearVoice empties the whole audio list.
                    clearVoice(-1);
                    // Both lists are already empty at this point, so the loop finds no item and no
                    // file is deleted.
                    deleteAllSelectedElements(mSelectedItems, mSelectedAudios);
                }
                break;
            }
        }
    }

    /**
     * Refreshes the add-more-audio button and the placeholder wall image after any change to
     * either list.
     */
    private void checkPicVoiceIsReady()
    {
        if (canAddMoreAudios() && mSelectedAudios.size() > 0) {
            mAddMoreAudio.setVisibility(View.VISIBLE);
        } else {
            mAddMoreAudio.setVisibility(View.GONE);
            // Once a GIF or video is among the pictures, only the first audio is kept. With 3
            // audios and a video added, the list shrinks to audio 0 and the carousel is rebuilt at
            // page 0.
            if (!areAllElementsImages() && mSelectedAudios.size() > 1) {
                mSelectedAudios = new ArrayList<>(mSelectedAudios.subList(0, 1));
                setCarouselViewAudio(0);
            }
        }
        // The wall image is hidden only when both lists hold at least one item.
        if (mSelectedItems != null && mSelectedItems.size() > 0 && mSelectedAudios != null && mSelectedAudios.size() > 0) {
            mImageWall.setVisibility(View.GONE);
        } else {
            mImageWall.setVisibility(View.VISIBLE);
        }
    }

    /**
     * More audios are allowed only while under the cap and while every picture is a still image.
     */
    private boolean canAddMoreAudios() {
        return mSelectedAudios != null
                && mSelectedAudios.size() < getMaxImagesAndAudios()
                && areAllElementsImages();
    }

    private boolean canAddMoreImages() {
        return mSelectedItems != null && mSelectedItems.size() < getMaxImagesAndAudios();
    }

    private int getMaxImagesAndAudios() {
        // A single cap applies to pictures and to audios alike: 100 for premium users, 10
        // otherwise.
        return isPremium ? 100 : 10;
    }

    /**
     * An empty picture list counts as all images, so several audios can be added before any
     * picture.
     */
    private boolean areAllElementsImages() {
        for (SelectedItem element : mSelectedItems) {
            if (!element.isImage()) {
                return false;
            }
        }
        return true;
    }

	@Override
    public void onPurchaseResult() {
        checkPremium();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The player is released and the 50 ms updater stopped, so no progress callback runs
        // against a released player.
        releasePlayer();
        mUpdater.stop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        checkPremium();
        mImageVideoView.resumeVideo();
        mImageVideoView.setSound(mKeepVideoSound);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mImageVideoView.pauseVideo();
        // The recorder is stopped when the activity leaves the foreground; any exception from it
        // is only printed.
        if (mWavAudioRecorder != null) {
            try {
                mWavAudioRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onResume and from the purchase callback, it syncs the menu entry, the video
     * view's premium state, the timer text and the more-time link.
     */
    private void checkPremium() {
        if (mMenuGoPremium != null) {
            mMenuGoPremium.setVisible(!isPremium);
        }
        mImageVideoView.setIsPremium(isPremium);
        if (isPremium) {
            // The record timer text is reset to the new maximum only when no voice is selected.
            if (mSelectedVoice == null) {
                setRecordTimerFinalText();
            }
            mMoreTime.setVisibility(View.GONE);
        }
    }

    private void checkFileShared()
    {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // Only ACTION_SEND and ACTION_SEND_MULTIPLE count. Before the file is read, permission
            // is requested where needed, and onRequestPermissionsResult resumes through
            // mGotFileShared.
            if (action != null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE))) {
                mGotFileShared = true;
                // Runtime permissions apply from API 23; older devices go straight to reading the
                // file.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS);
                    } else {
                        getFileShared(intent);
                    }
                } else { //permission is automatically granted on sdk<23 upon installation
                    getFileShared(intent);
                }
            }
        }
    }

    /**
     * Reads EXTRA_STREAM as a single uri or as a list, depending on the action. A missing MIME
     * type means nothing is read.
     */
    private void getFileShared(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (fileUri != null) {
                    readFileShared(type, fileUri);
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (fileUris != null) {
                    // Shared uris are processed from last to first.
                    for (int i = fileUris.size()-1; i >= 0 ; i--) {
                        readFileShared(type, fileUris.get(i));
                    }
                }
            }
        }
    }

    private void readFileShared(String type, Uri sharedUri) {
        if (sharedUri != null) {
            try {
                // The shared uri is resolved through ImageUtil together with its MIME type. A null
                // result, or any exception, skips this file.
                Uri resolvedUri = ImageUtil.getRealPathFromAudioURI(getApplicationContext(), sharedUri, type);
                if (resolvedUri != null) {
                    SelectedItem item = new SelectedItem(resolvedUri, true, false);
                    String filePath = resolvedUri.toString();
                    String fileExtension = ImageUtil.getExtensionOfFile(filePath);

                    // GIF is tested before the general image/ case, because "image/gif" also
                    // contains "image/". The file extension catches GIFs and MP4s sent under
                    // another type.
                    if (type.equals("image/gif") || (fileExtension != null && fileExtension.equals("gif"))) {
                        item.setVideoOrGif(true);
                        setImageGifOrVideo(item, false);
                    } else if (type.contains("image/")) {
                        // Still images keep the shared file (shouldDelete off) and go through a
                        // resize and the cropper; the crop result becomes the stored item.
                        item.setShouldDelete(false);
                        item.setImage(true);
                        handleImage(item, true);
                    } else if (type.startsWith("video/") || (fileExtension != null && fileExtension.equals("mp4"))) {
                        item.setVideoOrGif(true);
                        setImageGifOrVideo(item, true);
                    } else if (type.startsWith("audio/")) {
                        // The audio is appended before setVoice, which shows the list's last
                        // index. Its duration is still 0, so setVoice measures it.
                        mSelectedAudios.add(item);
                        setVoice(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startActivityDownloadGif() {
        mPressedDownloadGif = false;
        Intent intent = new Intent(getApplicationContext(), GifSearchActivity.class);
        startActivityForResult(intent, REQUEST_DOWNLOAD_GIF);
    }

    private void startActivityPickPhoto(boolean multiple) {
        mPressedPickImage = false;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (multiple) {
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= 18) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        } else {
            intent.setType("*/*");
        }

        if (Build.VERSION.SDK_INT >= 19) {
            String[] mimeTypesBasic = {"image/gif", "video/*"};
            String[] mimeTypesAdvanced = {"image/bmp", "image/jpeg", "image/png", "image/webp", "image/heif",
                    "image/heic"};
            String[] mimeTypes = multiple ? mimeTypesAdvanced : mimeTypesBasic;
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }

        // If no picker can be launched, the exception is printed and nothing else happens.
        try {
            startActivityForResult(intent, REQUEST_SELECT_PHOTO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is set before the permission check, so a grant can resume the picker. This path
     * asks for both read and write storage.
     */
    private void pickImage(boolean multiple) {
        mPressedPickImage = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            } else {
                startActivityPickPhoto(multiple);
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            startActivityPickPhoto(multiple);
        }
    }

    /**
     * Only read permission is needed for audio; the shared request code resumes through
     * mPressedPickAudio.
     */
    private void pickAudioFile() {
        mPressedPickAudio = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            } else {
                startActivityPickAudioFile();
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            startActivityPickAudioFile();
        }
    }

    private void startActivityPickAudioFile() {
        mPressedPickAudio = false;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        if (Build.VERSION.SDK_INT >= 18) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // Audio picking allows several files from API 18, and the results come back under
        // REQUEST_PICK_AUDIO.
        startActivityForResult(intent, REQUEST_PICK_AUDIO);
    }


    private void readSelectedImages(ClipData clipData) {
        try {
            int count = clipData.getItemCount();
            // Items are read from last to first. An exception ends the loop, so the items not yet
            // read are dropped.
            for (int i = count-1; i >= 0; i--) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                readSelectedImage(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readSelectedImage(Uri uri) {
        try {
            // The file path is resolved with ImageUtil first and FileUtils second.
            String filePath = ImageUtil.getRealPathFromURI(getApplicationContext(), uri);
            boolean shouldDelete = false;
            boolean isBitmapFormat = false;
            if (filePath == null) {
                filePath = FileUtils.getRealPath(getApplicationContext(), uri);
            }
            // without a usable file path, a resized copy is made right away
            if (filePath == null || filePath.lastIndexOf(".") < 0) {
                mLastSelectedElement = ImageUtil.resizeBitmapFitXY(getApplicationContext(), ImageUtil.DESIRED_WIDTH, ImageUtil.DESIRED_HEIGHT, uri, false);
                filePath = mLastSelectedElement.toString();
                shouldDelete = true;
                isBitmapFormat = true;
            }
            Uri realUri = Uri.parse(filePath);
            String fileExtension = ImageUtil.getExtensionOfFile(realUri.getPath());
            SelectedItem item = new SelectedItem(realUri, shouldDelete, false);

            // GIFs and MP4s skip the cropper and are kept as they are. jpg, jpeg, png and bmp go
            // to the cropper. Any other extension shows a toast, and a null extension throws
            // inside the try and also ends in the toast.
            if (fileExtension.equals("gif")) {
                item.setVideoOrGif(true);
                handleGifAndVideo(item, false);
            } else if (fileExtension.equals("mp4")) {
                item.setVideoOrGif(true);
                handleGifAndVideo(item, true);
            } else if (fileExtension.equals("jpg") || fileExtension.equals("jpeg") || fileExtension.equals("png")
                    || fileExtension.equals("bmp")) {
                item.setImage(true);
                handleImage(item, !isBitmapFormat);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.incompatible_files), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.incompatible_files), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With resize on, the image is scaled into a new file that is remembered for deletion after
     * the crop. The item itself is not added to the list; the cropper's result creates the stored
     * item.
     */
    private void handleImage(SelectedItem item, boolean resize) {
        Uri uri = item.getUri();
        if (resize) {
            uri = ImageUtil.resizeBitmapFitXY(getApplicationContext(), ImageUtil.DESIRED_WIDTH, ImageUtil.DESIRED_HEIGHT, item.getUri(), false);
            mLastSelectedElement = uri;
        }
        // If the resize returns null, the item keeps its original uri.
        item.setUri(uri != null ? uri : item.getUri());
        CropImage.activity(uri)
                .setAllowFlipping(false)
                .setActivityTitle(getString(R.string.cropper))
                .setInitialCropWindowPaddingRatio(0)
                .setCropMenuCropButtonIcon(R.drawable.aar_ic_check)
                .start(this);
    }
    /**
     * GIFs and videos picked from storage are never deleted by this screen.
     */
    private void handleGifAndVideo(SelectedItem item, boolean hasSound) {
        item.setShouldDelete(false);
        setImageGifOrVideo(item, hasSound);
    }

    private void readSelectedAudios(ClipData clipData) {
        try {
            int count = clipData.getItemCount();
            for (int i = count-1; i >= 0; i--) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                readSelectedAudio(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The duration from FfmpegUtils in milliseconds is rounded up to whole seconds: 2300 ms gives
     * 3 s. A 0 ms result is still added to the list but shows a warning, and the create button
     * then rejects a zero total.
     */
    private void readSelectedAudio(Uri voiceUri) {
        try {
            Uri realUri = ImageUtil.getRealPathFromAudioURI(getApplicationContext(),
                    voiceUri, null);
            if (realUri == null) {
                Snackbar.make(mCreatePicVoice, getString(R.string.create_picvoice_arguments), Snackbar
                        .LENGTH_LONG).setAction("Action", null).show();
            } else {
                SelectedItem audio = new SelectedItem(realUri, false);
                int durationMillis = FfmpegUtils.getDuration(getApplicationContext(), realUri.getPath());
                double durationSeconds = Math.ceil((double) durationMillis / 1000);
                int durationSecondsInt = (int)durationSeconds;
                audio.setDuration(durationSecondsInt);
                mSelectedAudios.add(audio);
                setVoice(audio);

                if (durationSecondsInt == 0) {
                    Snackbar.make(mCreatePicVoice, getString(R.string.create_picvoice_arguments), Snackbar
                            .LENGTH_LONG).setAction("Action", null).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every picture item ends up here. It is appended and the picture area refreshed. The carousel
     * is used only while the list holds still images alone; otherwise the video view shows just
     * this item.
     */
    private void setImageGifOrVideo(SelectedItem item, boolean hasSound) {
        item.setVideoOrGif(true);
        mSelectedItems.add(item);
        pictureAdded();

        if (item.isImage() && areAllElementsImages()) {
            mCarouselView.setVisibility(View.VISIBLE);
            if (canAddMoreImages()) {
                mAddMore.setVisibility(View.VISIBLE);
            } else {
                mAddMore.setVisibility(View.GONE);
            }
            setCarouselView(mSelectedItems.size() - 1);
        } else {
            mCarouselView.setVisibility(View.GONE);
            mImageVideoView.setImageOrVideo(item.getUri());
        }

        // The keep-sound checkbox appears only for items with sound and starts unchecked.
        if (hasSound) {
            mKeepVideoSoundCheck.setVisibility(View.VISIBLE);
            mKeepVideoSoundCheck.setChecked(false);
        } else {
            mKeepVideoSoundCheck.setVisibility(View.GONE);
        }
    }

    /**
     * Setting the listener and page count again makes CarouselView rebuild its pages from the
     * current list.
     */
    private void setCarouselView(int starting) {
        mCarouselView.setViewListener(viewListener);
        mCarouselView.setPageCount(mSelectedItems.size());
        mCarouselView.setCurrentItem(starting);
    }

    private void setCarouselViewAudio(int starting) {
        mCarouselViewAudio.setVisibility(View.VISIBLE);
        mCarouselViewAudio.setViewListener(viewListenerAudio);
        mCarouselViewAudio.addOnPageChangeListener(pageChangeListener);
        mCarouselViewAudio.setPageCount(mSelectedAudios.size());
        mCarouselViewAudio.setCurrentItem(starting);
    }

    /**
     * Expects the item to be in mSelectedAudios already, because the carousel jumps to the list's
     * last index. A missing duration is measured and rounded up: 4100 ms gives 5 s.
     */
    private void setVoice(SelectedItem item)
    {
        hideRecordingVoice();
        mSelectedVoice = item.getUri();
        if (mSelectedVoice != null && item.getDuration() == 0) {
            double durationSeconds = FfmpegUtils.getDuration(getApplicationContext(), mSelectedVoice.getPath());
            item.setDuration((int)Math.ceil(durationSeconds / 1000));
        }
        mVoiceText.setVisibility(View.GONE);
        mVoiceChevron.setVisibility(View.GONE);
        // The voice area stops taking clicks once a voice exists; clearVoice enables it again when
        // the list empties.
        mChooseVoice.setEnabled(false);
        setCarouselViewAudio(mSelectedAudios.size() - 1);
        if (canAddMoreAudios()) {
            mAddMoreAudio.setVisibility(View.VISIBLE);
        } else {
            mAddMoreAudio.setVisibility(View.GONE);
        }
        checkPicVoiceIsReady();
    }


    /**
     * A new MediaPlayer is created for every start. It seeks once to the stored pause progress and
     * clears it, and on completion it calls stopPlaying. The updater starts before the player
     * exists and reads mPlayer afresh on each tick.
     */
    private void startPlaying(int position) {
        Uri uri = mSelectedAudios.get(position).getUri();
        ImageButton button = getCurrentPlayVoiceButton(position);
        if (button != null) {
            button.setImageResource(R.drawable.ic_pause_white_36dp);
        }
        mUpdater.stop();
        mUpdater.setPosition(position);
        mUpdater.start();
        if (mPlayer != null) {
            releasePlayer();
        }
        mPlayer = new MediaPlayer();
        if (uri != null)
        {
            try
            {
                // The flag is set before prepare, so the play buttons already act as pause if
                // prepare fails.
                mIsPlaying = true;
                mPlayer.setDataSource(getApplicationContext(), uri);
                mPlayer.prepare();
                if (mSelectedAudios.get(position).getPauseProgress() != 0) {
                    mPlayer.seekTo(mSelectedAudios.get(position).getPauseProgress());
                    mSelectedAudios.get(position).setPauseProgress(0);
                }
                mPlayer.start();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer)
                    {
                        stopPlaying(position);
                    }
                });
            }
            catch (IOException e)
            {
                Log.e(TAG, "prepare() failed");
            }
        }
    }

    /**
     * Saves the current position in milliseconds as the item's pause progress, so the next
     * startPlaying resumes from there.
     */
    private void pausePlaying(int position) {
        ImageButton button = getCurrentPlayVoiceButton(position);
        if (button != null) {
            button.setImageResource(R.drawable.ic_play_arrow_white_36dp);
        }
        mIsPlaying = false;
        if (mPlayer != null) {
            mPlayer.pause();
            mSelectedAudios.get(position).setPauseProgress(mPlayer.getCurrentPosition());
            mUpdater.stop();
        }
    }

    /**
     * Resets the item's pause progress, releases the player and moves the slider to its end.
     */
    private void stopPlaying(int position) {
        mIsPlaying = false;
        mSelectedAudios.get(position).setPauseProgress(0);
        ImageButton button = getCurrentPlayVoiceButton(position);
        if (button != null) {
            button.setImageResource(R.drawable.ic_play_arrow_white_36dp);
        }
        releasePlayer();
        mUpdater.stop();
        Slider slider = getCurrentSliderView(position);
        if (slider != null) {
            slider.setValue(slider.getValueTo());
        }
    }

    /**
     * Ticks once at once and then every 1000 ms on the Timer's own thread; updateTimer moves the
     * work onto the UI thread.
     */
    private void startTimer() {
        stopTimer();
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 0, 1000);
    }

    private void stopTimer(){
        if(mTimer != null){
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * The first tick comes at 0 delay, so the counter reads 1 right away. For a limit of 30, the
     * text runs from 1 to 30, and the next tick stops the recording with 30 seconds counted.
     */
    private void updateTimer(){
        runOnUiThread(new Runnable() {
            public void run() {
                if (mIsRecording) {
                    if (recorderSecondsElapsed >= ImageUtil.getMaxTime(isPremium)) {
                        stopRecordingVoice();
                    } else {
                        ++recorderSecondsElapsed;
                        mRecordTimerText.setText(ImageUtil.formatSeconds(recorderSecondsElapsed) + " / " + ImageUtil.formatSeconds(ImageUtil.getMaxTime(isPremium)));
                    }
                }
            }
        });
    }

    /**
     * Looks up the child at this index in the carousel's ViewPager and returns null when there is
     * no child there.
     */
    private Slider getCurrentSliderView(int position)
    {
        Slider slider = null;
        if (mCarouselViewAudio.getContainerViewPager().getChildAt(position) != null) {
            slider = mCarouselViewAudio.getContainerViewPager().getChildAt(position).findViewById(R.id.wave);
        }
        return slider;
    }

    private ImageButton getCurrentPlayVoiceButton(int position)
    {
        ImageButton button = null;
        if (mCarouselViewAudio.getContainerViewPager().getChildAt(position) != null) {
            button = mCarouselViewAudio.getContainerViewPager().getChildAt(position).findViewById(R.id.playVoice);
        }
        return button;
    }

    /**
     * Same child-index lookup, for the labels that show the current and the total time.
     */
    private TextView getCurrentTextVoiceStart(int position)
    {
        TextView text = null;
        if (mCarouselViewAudio.getContainerViewPager().getChildAt(position) != null) {
            text = mCarouselViewAudio.getContainerViewPager().getChildAt(position).findViewById(R.id.textCurrentPosition);
        }
        return text;
    }

    private TextView getCurrentTextVoiceEnd(int position)
    {
        TextView text = null;
        if (mCarouselViewAudio.getContainerViewPager().getChildAt(position) != null) {
            text = mCarouselViewAudio.getContainerViewPager().getChildAt(position).findViewById(R.id.textMaxPosition);
        }
        return text;
    }

    /**
     * Prepares asynchronously. When ready, it seeks to the stored pause progress and draws the
     * slider and labels once. On error, the end label shows the stored duration instead.
     */
    private void preparePlayer(final int position) {
        SelectedItem item = mSelectedAudios.get(position);
        if (mPlayer != null) {
            releasePlayer();
        }
        mPlayer = new MediaPlayer();
        try {
            if (item != null) {
                if (item.getUri() != null) {
                    mPlayer.setDataSource(getApplicationContext(), item.getUri());
                    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            int pauseProgress = mSelectedAudios.get(position).getPauseProgress();
                            mPlayer.seekTo(pauseProgress);
                            updateAudioProgress(player, position);
                        }
                    });
                    mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            int duration = mSelectedAudios.get(position).getDuration();
                            TextView text = getCurrentTextVoiceEnd(position);
                            if (text != null) {
                                text.setText(ImageUtil.formatSeconds(duration));
                            }
                            // Returning false means the error is not marked as handled, so
                            // MediaPlayer goes on to its completion listener.
                            return false;
                        }
                    });
                    mPlayer.prepareAsync();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "prepare() failed");
        }
    }

    /**
     * Resets and releases the player and also clears mIsPlaying, so the play buttons start
     * playback again.
     */
    private void releasePlayer()
    {
        if(mPlayer != null)
        {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
            mIsPlaying = false;
        }
    }

    /**
     * Position -1 clears every audio without deleting files. Otherwise one item is removed, and
     * its file is deleted if flagged. Removing index 1 of 3 leaves 2, and setVoice then shows the
     * new last page.
     */
    private void clearVoice(int position)
    {
        if (mIsPlaying && position != -1) {
            pausePlaying(position);
        }
        releasePlayer();

        SelectedItem audio = position != -1 ? mSelectedAudios.get(position) : null;
        if (audio == null) {
            mSelectedAudios.clear();
        } else {
            mSelectedAudios.remove(audio);
            if (audio.shouldDelete()) {
                ImageUtil.deleteFile(audio.getUri());
            }
        }

        if (mSelectedAudios.size() == 0) {
            mSelectedVoice = null;
            mVoiceText.setVisibility(View.VISIBLE);
            mVoiceChevron.setVisibility(View.VISIBLE);
            mChooseVoice.setEnabled(true);
            mCarouselViewAudio.setVisibility(View.GONE);
            mAddMoreAudio.setVisibility(View.GONE);
            checkPicVoiceIsReady();
        } else {
            mCarouselViewAudio.setVisibility(View.VISIBLE);
            // setVoice also hides the record panel and runs checkPicVoiceIsReady.
            setVoice(getLastSelectedAudio());
            if (canAddMoreAudios()) {
                mAddMoreAudio.setVisibility(View.VISIBLE);
            } else {
                mAddMoreAudio.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null element clears every picture without deleting files. Callers from the carousel
     * rebuild it afterwards, because this method doesn't.
     */
    public void clearImage(SelectedItem element)
    {
        if (element == null) {
            mSelectedItems.clear();
        } else {
            mSelectedItems.remove(element);
            if (element.shouldDelete()) {
                ImageUtil.deleteFile(element.getUri());
            }
        }

        // With no pictures left, the picture area returns to its prompt, the video is cleared and
        // paused, and keep-sound resets to off.
        if (mSelectedItems.size() == 0) {
            mPictureText.setVisibility(View.VISIBLE);
            mPictureClose.setVisibility(View.GONE);
            mPictureChevron.setVisibility(View.VISIBLE);
            mChoosePicture.setEnabled(true);
            mImageVideoView.clearImageAndVideo();
            mKeepVideoSoundCheck.setVisibility(View.GONE);
            mKeepVideoSound = false;
            mImageVideoView.pauseVideo();
            mAddMore.setVisibility(View.GONE);
            mCarouselView.setVisibility(View.GONE);
            checkPicVoiceIsReady();
        } else {
            if (canAddMoreImages()) {
                mAddMore.setVisibility(View.VISIBLE);
            } else {
                mAddMore.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each option closes the dialog before it starts: gallery (single, GIF or video), photos
     * (multiple still images), camera and GIF search.
     */
    private void showChoosePicture() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View choosePictureView = getLayoutInflater().inflate(R.layout.choose_picture, null);
        builder.setView(choosePictureView);
        final AlertDialog dialog = builder.create();

        LinearLayout imageLayout = choosePictureView.findViewById(R.id.chooseGallery);
        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                pickImage(false);
            }
        });
        LinearLayout photosLayout = choosePictureView.findViewById(R.id.choosePhotos);
        photosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                pickImage(true);
            }
        });
        LinearLayout cameraLayout = choosePictureView.findViewById(R.id.chooseCamera);
        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                takePicture();
            }
        });

        LinearLayout gifLayout = choosePictureView.findViewById(R.id.chooseGif);
        gifLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                downloadGif();
            }
        });
        dialog.show();
    }

    /**
     * Offers the microphone recorder or the audio file picker, and closes the dialog before either
     * one.
     */
    private void showChooseVoice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View chooseVoiceView = getLayoutInflater().inflate(R.layout.choose_voice, null);
        builder.setView(chooseVoiceView);
        final AlertDialog dialog = builder.create();

        LinearLayout micLayout = chooseVoiceView.findViewById(R.id.chooseMic);
        micLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                recordVoice();
            }
        });
        LinearLayout audioFileLayout = chooseVoiceView.findViewById(R.id
                .chooseAudioGallery);
        audioFileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                pickAudioFile();
            }
        });
        dialog.show();
    }

    /**
     * Taking a photo needs write storage permission from API 23; a grant resumes through
     * mPressedTakePicture.
     */
    private void takePicture() {
        mPressedTakePicture = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS);
            } else {
                startActivityTakePicture();
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            startActivityTakePicture();
        }
    }
    private void downloadGif() {
        mPressedDownloadGif = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS);
            } else {
                startActivityDownloadGif();
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            startActivityDownloadGif();
        }
    }

    /**
     * The camera starts only if an app can handle the capture intent and the output file was
     * created; otherwise nothing happens.
     */
    private void startActivityTakePicture() {
        mPressedTakePicture = false;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            Uri photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Creates the output file and wraps it with FileProvider, whose authority must match the app's
     * provider. It also adds a deletable placeholder item, which the REQUEST_TAKE_PHOTO branch
     * removes.
     */
    private Uri createImageFile() throws Exception {
        File image = ImageUtil.newExternalStoragePublicDirectoryFile(this, "JPEG_", ".jpg", false);
        Uri imageUri = FileProvider.getUriForFile(this, "com.zenvorio.picvoice.fileprovider", image);
        mLastSelectedElement = imageUri;
        mSelectedItems.add(new SelectedItem(mLastSelectedElement, true, true));
        return imageUri;
    }

    /**
     * Switches the picture area to its filled state. The close button is shown only when a GIF or
     * video is present, while the carousel's own delete buttons cover still images.
     */
    private void pictureAdded()
    {
        mPictureText.setVisibility(View.GONE);
        if (areAllElementsImages()) {
            if (canAddMoreImages()) {
                mAddMore.setVisibility(View.VISIBLE);
            } else {
                mAddMore.setVisibility(View.GONE);
            }
            mPictureClose.setVisibility(View.GONE);
        } else {
            mAddMore.setVisibility(View.GONE);
            mPictureClose.setVisibility(View.VISIBLE);
        }
        mPictureChevron.setVisibility(View.GONE);
        mChoosePicture.setEnabled(false);
        checkPicVoiceIsReady();
    }

    private class DownloadVideoGIF extends AsyncTask<String, Void, Uri> {

        protected Uri doInBackground(String... urls) {
            try {
                // Downloads the URL into a file with the gif extension; any failure gives a null
                // result.
                File file = ImageUtil.downloadFile(getApplicationContext(), urls[0],"gif");
                if (file != null) {
                    return Uri.fromFile(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Without a downloaded file no item is added, and the picture area is emptied again.
         */
        protected void onPostExecute(Uri result) {
            super.onPostExecute(result);
            if (result == null) {
                clearImage(null);
                return;
            }
            setImageGifOrVideo(new SelectedItem(result, true, false), false);
        }
    }

    /**
     * Needs RECORD_AUDIO from API 23; a grant resumes through AUDIO_PERMISSIONS.
     */
    private void recordVoice() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.RECORD_AUDIO},
                        AUDIO_PERMISSIONS);
            } else {
                prepareRecordingVoice();
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            prepareRecordingVoice();
        }
    }

    /**
     * Shows the record panel in its ready state, without recording. It is also how a failed start
     * restores the panel.
     */
    private void prepareRecordingVoice() {
        mCancelRecording.setVisibility(View.VISIBLE);
        mAddMoreAudio.setVisibility(View.GONE);
        mRecordLayout.setVisibility(View.VISIBLE);
        mRecordButton.setImageResource(R.drawable.aar_ic_rec);
        mVoiceChevron.setVisibility(View.GONE);
        mVoiceText.setVisibility(View.GONE);
        mCarouselViewAudio.setVisibility(View.GONE);
        setRecordTimerFinalText();
        mRecordingVoicePrepared = true;
    }

    private void hideRecordingVoice() {
        mRecordLayout.setVisibility(View.GONE);
        mCancelRecording.setVisibility(View.GONE);
        mRecordingVoicePrepared = false;
    }

    private void setRecordTimerFinalText() {
        String max = ImageUtil.formatSeconds(0) + " / " + ImageUtil.formatSeconds(ImageUtil.getMaxTime(isPremium));
        mRecordTimerText.setText(max);
    }

    /**
     * The audio item is added before the recorder starts, so stopRecordingVoice can find it as the
     * last audio. The flags switch only after start() returns. If any step throws, the item is
     * taken out again and the panel is set up as before, so a retry starts afresh.
     */
    private void startRecordingVoice() {
        if (mIsRecording) {
            return;
        }
        mCancelRecording.setVisibility(View.GONE);
        mRecordButton.setImageResource(R.drawable.aar_ic_stop);

        SelectedItem audio = null;
        try {
            // The millisecond timestamp keeps recording file names distinct.
            String audioName = "recorded_audio_" + System.currentTimeMillis() + ".pcm";
            File outputFile = new File(ImageUtil.getDirectory(getApplicationContext()), audioName);
            outputFile.createNewFile();
            mSelectedVoice = Uri.fromFile(outputFile);
            audio = new SelectedItem(mSelectedVoice, true);
            mSelectedAudios.add(audio);
            String outputPath = outputFile.getAbsolutePath();

            recorderSecondsElapsed = 0;
            // The recorder instance is reset before it gets the new output path, then prepared and
            // started.
            mWavAudioRecorder = WavAudioRecorder.getInstanse();
            mWavAudioRecorder.reset();
            mWavAudioRecorder.setOutputFile(outputPath);
            mWavAudioRecorder.prepare();
            mWavAudioRecorder.start();
            startTimer();

            mRecordingVoicePrepared = false;
            mIsRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
            mSelectedAudios.remove(audio);
            prepareRecordingVoice();
        }
    }

    /**
     * The duration comes from the timer's second count, not from the file. setVoice runs before
     * the recorder is stopped.
     */
    private void stopRecordingVoice() {
        if (!mIsRecording) {
            return;
        }
        mIsRecording = false;
        mRecordingVoicePrepared = false;
        stopTimer();
        mRecordButton.setImageResource(R.drawable.aar_ic_rec);
        SelectedItem audio = getLastSelectedAudio();
        audio.setDuration(recorderSecondsElapsed);
        setVoice(audio);
        recorderSecondsElapsed = 0;
        try {
            mWavAudioRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caps the player's duration at the plan limit in milliseconds. For a 60 s limit, a 75000 ms
     * file reports 60000.
     */
    private long getAudioDuration(MediaPlayer player)
    {
        long duration = 0;
        if(player != null)
        {
            duration = player.getDuration();
            if(duration != 0)
            {
                long maxDuration = ImageUtil.getMaxTime(isPremium) * 1000;
                if(duration > maxDuration)
                {
                    duration = maxDuration;
                }
                else
                {
                    duration = (long)Math.ceil(duration);
                }
            }
        }
        return duration;
    }

    /**
     * Clamps the position into the slider range; for a range of 0 to 7000, 7040 becomes 7000.
     * Playback stops once the position passes the capped duration, so a file longer than the limit
     * stops early.
     */
    private void updateAudioProgress(MediaPlayer player, int position)
    {
        if(player != null)
        {
            long audioDuration = getAudioDuration(player);
            Slider slider = getCurrentSliderView(position);
            TextView textPos = getCurrentTextVoiceStart(position);
            TextView textEnd = getCurrentTextVoiceEnd(position);

            if(audioDuration != 0 && slider != null && textPos != null && textEnd != null)
            {
                mAudioDuration = audioDuration;
                int current = player.getCurrentPosition();
                int minVal = (int)slider.getValueFrom();
                int maxVal = (int)slider.getValueTo();
                if (current > maxVal) {
                    current = maxVal;
                }
                if (current < minVal) {
                    current = minVal;
                }
                slider.setValue(current);

                textPos.setText(ImageUtil.formatTime(player.getCurrentPosition()));
                textEnd.setText(ImageUtil.formatTime(audioDuration));

                if(player.getCurrentPosition() > audioDuration)
                {
                    stopPlaying(position);
                }
            }
        }
    }

    /**
     * A Handler loop: each message refreshes progress for the stored position and posts the next
     * one 50 ms later. stop removes the pending message, which ends the loop.
     */
    private final class AudioProgressUpdater extends Handler
    {
        int position;
        @Override
        public void handleMessage(Message msg)
        {
            updateAudioProgress(mPlayer, position);
            sendEmptyMessageDelayed(0, 50);
        }

        public void start()
        {
            sendEmptyMessage(0);
        }

        public void stop()
        {
            removeMessages(0);
        }

        public void setPosition(int position)
        {
            this.position = position;
        }
    }

    /**
     * On an empty list this returns a fresh placeholder with a null uri that isn't in the list.
     */
    private SelectedItem getLastSelectedElement() {
        if (mSelectedItems == null || mSelectedItems.size() <= 0) {
            return new SelectedItem((String) null, false, false);
        }
        return mSelectedItems.get(mSelectedItems.size() - 1);
    }

    private SelectedItem getLastSelectedAudio() {
        if (mSelectedAudios == null || mSelectedAudios.size() <= 0) {
            return new SelectedItem((Uri) null, false);
        }
        return mSelectedAudios.get(mSelectedAudios.size() - 1);
    }

    /**
     * Adds up the audio durations in whole seconds; a recording adds its timer count.
     */
    private int getTotalAudioDuration() {
        int duration = 0;
        if (mSelectedAudios != null && mSelectedAudios.size() > 0) {
            for (SelectedItem audio : mSelectedAudios) {
                duration += audio.getDuration();
            }
        }
        return duration;
    }
}
