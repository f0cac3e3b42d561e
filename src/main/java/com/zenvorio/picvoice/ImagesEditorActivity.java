package com.zenvorio.picvoice;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvorio.picvoice.utils.ImageUtil;
import com.zenvorio.picvoice.utils.SelectedItem;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ImagesEditorActivity extends AppCompatCustomActivity {
    /**
     * Request code for the creation screen; onActivityResult reacts only to this code.
     */
    private static final int CREATE_PICVOICE = 50;
    private static final String TAG = "ImagesEditorActivity";
    /**
     * Only one player exists at a time: startPlaying releases the old one before making a new one,
     * and releasePlayer sets this back to null so later null checks see no player.
     */
    private MediaPlayer mPlayer;
    /**
     * Pictures from the "picture" extra; start and end are whole seconds on the timeline,
     * rewritten in place by prepareSelectedItems and by the adapter, which holds this same list.
     */
    private ArrayList<SelectedItem> mSelectedItems;
    /**
     * Audio entries in timeline order, each with a global range in milliseconds and a start and
     * end in seconds; recreateSelectedAudios replaces this field with a new list that includes
     * silent fillers, so a reference taken earlier does not see the fillers.
     */
    private ArrayList<SelectedItem> mSelectedAudios;
    private RecyclerView mRecyclerView;
    private RequestOptions mRequestOptions;
    private ImageView mImageHeader;
    /**
     * Total timeline length in seconds; only mNewVoiceDuration has an explicit initializer, and it
     * holds the change-time dialog's pending value until Save copies it over.
     */
    private int mVoiceDuration, mNewVoiceDuration = 0;
    private ImageButton mPlayVoiceButton;
    private Slider mSlider;
    private TextView mTextVoiceStart, mTextVoiceEnd;
    /**
     * Playback state shared by the play button, the slider's touch listener, the player callbacks
     * and the updater.
     */
    private boolean mIsPlaying = false;
    /**
     * Millisecond offset inside the current entry that the next prepared player seeks to; it is
     * cleared once used, and zero means start from the beginning.
     */
    private int mPauseProgress = 0;
    /**
     * Index into mSelectedAudios of the entry being played; the completion callback advances it.
     */
    private int mCurrentAudio = 0;
    /**
     * Duration from the intent, kept as the floor for the change-time dialog's minus button.
     */
    private int mAudioTotalDuration;
    private final AudioProgressUpdater mUpdater = new AudioProgressUpdater();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images_editor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without extras there is nothing to edit, so the activity closes at once.
        if (getIntent() != null && getIntent().getExtras() != null) {
            // Both extras are expected to be ArrayLists of SelectedItem; the casts are unchecked.
            mSelectedItems = (ArrayList<SelectedItem>) getIntent().getSerializableExtra("picture");
            mSelectedAudios = (ArrayList<SelectedItem>) getIntent().getSerializableExtra("voice");
            mVoiceDuration = getIntent().getIntExtra("voice_duration", 0);
            mAudioTotalDuration = mVoiceDuration;
            // Computes the picture and audio ranges first, so the slider range, the adapter rows
            // and the initial image below all read prepared values; it also replaces
            // mSelectedAudios with the list that includes silent fillers.
            prepareSelectedItems();
            mPlayVoiceButton = findViewById(R.id.playVoice);
            // Runs only on a click after onCreate returns, so mSlider, assigned below, is set by
            // then. Play starts from the entry under the slider, and any offset left in
            // mPauseProgress by a pause or a slider release is applied when that entry is
            // prepared.
            mPlayVoiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mIsPlaying) {
                            pausePlaying();
                        } else {
                            startPlaying(getCurrentAudio((int) mSlider.getValue()));
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            mSlider = findViewById(R.id.continuousSlider);
            // The main slider works in milliseconds, so 30 s gives a range of 0 to 30000; with a
            // zero duration the layout's range is kept.
            if (mVoiceDuration > 0) {
                mSlider.setValueFrom(0);
                mSlider.setValueTo(mVoiceDuration * 1000);
            }
            mSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(@NonNull Slider slider) {
                    // Shows the position as soon as the thumb is grabbed.
                    mTextVoiceStart.setText(ImageUtil.formatTime((int) slider.getValue()));
                }

                @Override
                public void onStopTrackingTouch(@NonNull Slider slider) {
                    try {
                        // Maps the released position to an entry and stores the offset inside it,
                        // e.g. entries 0–5000 and 5000–12000 with the thumb at 7000 give entry 1
                        // and offset 2000. While playing, that entry restarts and seeks there;
                        // otherwise the offset waits for the next play. With no audio entries the
                        // index is -1 and the lookup throws, which the catch below absorbs.
                        int currentAudio = getCurrentAudio((int) slider.getValue());
                        mPauseProgress = (int) slider.getValue() - mSelectedAudios.get(currentAudio).getGlobalStart();
                        mTextVoiceStart.setText(ImageUtil.formatTime((int) slider.getValue()));
                        if (mIsPlaying) {
                            startPlaying(currentAudio);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Main slider values are milliseconds, so its label uses formatTime.
            mSlider.setLabelFormatter(labelFormatter);
            mSlider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                    // Fires for user drags and for updateAudioProgress alike, so the header
                    // follows playback.
                    selectCorrectImage();
                }
            });
            RelativeLayout createPicVoiceRelativeLayout = findViewById(R.id.createPicVoiceRelativeLayout);
            createPicVoiceRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createPicVoice();
                }
            });
            mTextVoiceStart = findViewById(R.id.textCurrentPosition);
            mTextVoiceEnd = findViewById(R.id.textMaxPosition);
            // Until playback starts this label shows the duration through formatSeconds;
            // updateAudioProgress later rewrites it through formatTime in milliseconds.
            mTextVoiceEnd.setText(ImageUtil.formatSeconds(mVoiceDuration));
            mRecyclerView = findViewById(R.id.recyclerView);
            RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(linearLayoutManager);
            // The adapter receives mSelectedItems itself, so range edits made in the list change
            // the same objects this activity reads.
            ImageTimeAdapter recyclerViewAdapter = new ImageTimeAdapter(mSelectedItems, mSelectedAudios);
            mRecyclerView.setAdapter(recyclerViewAdapter);
            mImageHeader = findViewById(R.id.pictureView);
            mRequestOptions = new RequestOptions();
            mRequestOptions.centerCrop();
            // Shows the picture for the slider's starting value.
            selectCorrectImage();
        } else {
            finish();
        }
    }

    /**
     * Sends only pictures with a non-zero range, but the full audio list including silent fillers;
     * the result arrives in onActivityResult.
     */
    private void createPicVoice () {
        Intent intent = new Intent(getApplicationContext(), CreatePicVoiceActivity.class);
        intent.putExtra("picture", filteredSelectedItems());
        intent.putExtra("voice", mSelectedAudios);
        intent.putExtra("voice_duration", mVoiceDuration);
        startActivityForResult(intent, CREATE_PICVOICE);
    }

    private void openChangeTime() {
        // Dialog that can be used to change the total duration of the output
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.change_time, null);
        builder.setView(view);
        // The dialog starts from the current duration, and nothing changes until Save.
        mNewVoiceDuration = mVoiceDuration;
        final AlertDialog dialog = builder.create();

        final TextView textStart = view.findViewById(R.id.textStart);
        textStart.setText(ImageUtil.formatSeconds(mVoiceDuration));
        Button minusOne = view.findViewById(R.id.minusOne);
        minusOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cannot go below the duration that came with the intent.
                if (mNewVoiceDuration > mAudioTotalDuration) {
                    mNewVoiceDuration--;
                    textStart.setText(ImageUtil.formatSeconds(mNewVoiceDuration));
                }
            }
        });
        Button plusOne = view.findViewById(R.id.plusOne);
        plusOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The upper bound comes from ImageUtil.getMaxTime for the isPremium flag.
                if (mNewVoiceDuration < ImageUtil.getMaxTime(isPremium)) {
                    mNewVoiceDuration++;
                    textStart.setText(ImageUtil.formatSeconds(mNewVoiceDuration));
                }
            }
        });

        // Cancel
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
            }
        });
        // Save
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.aar_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Save re-runs prepareSelectedItems, so manual picture ranges and moved recordings
                // are reset to the even split and back-to-back layout for the new length.
                mVoiceDuration = mNewVoiceDuration;
                prepareSelectedItems();
                if (mVoiceDuration > 0) {
                    // The value is kept inside the new range, which the slider checks when drawn.
                    mSlider.setValue(Math.min(mSlider.getValue(), mVoiceDuration * 1000));
                    mSlider.setValueTo(mVoiceDuration * 1000);
                }
                mTextVoiceEnd.setText(ImageUtil.formatSeconds(mVoiceDuration));
                if (mRecyclerView.getAdapter() != null) {
                    // Rebinding applies the new range to every row's slider.
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
                dialogInterface.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Drops pictures whose range collapsed to zero length, which list editing and an even split
     * over more pictures than seconds can both produce.
     */
    private ArrayList<SelectedItem> filteredSelectedItems() {
        ArrayList<SelectedItem> items = new ArrayList<>();
        for (SelectedItem item: mSelectedItems) {
            if (item.getEnd() - item.getStart() > 0) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Integer division turns milliseconds into whole seconds, e.g. 7400 becomes 7. The first
     * non-empty picture whose inclusive range holds that second is loaded, so at a shared boundary
     * such as 5 with ranges 0–5 and 5–10 the earlier one wins; if none matches, the header keeps
     * its image.
     */
    private void selectCorrectImage() {
        int slidingValue = (int) mSlider.getValue()/1000;
        for (SelectedItem item: mSelectedItems) {
            if (item.getStart() != item.getEnd() && item.getStart() <= slidingValue && slidingValue <= item.getEnd()) {
                Glide.with(getApplicationContext())
                        .load(item.getUri())
                        .apply(mRequestOptions)
                        .into(mImageHeader);
                break;
            }
        }
    }

    private void prepareSelectedItems() {
        // PREPARE 1/2 IMAGES DURATIONS
        int numberOfItems = mSelectedItems.size();
        if (numberOfItems > 0) {
            // The division is on ints before the widening, so the share is already whole and ceil
            // leaves it unchanged: 10 s over 3 pictures gives 3, producing 0–3, 3–6 and 6–9, then
            // the last end is forced to 10 so it absorbs the remainder. With more pictures than
            // seconds the share is 0 and all but the last get empty ranges.
            double durationForEach = mVoiceDuration/numberOfItems;
            int start = 0;
            int end = (int) Math.ceil(durationForEach);
            for (int i = 0; i < numberOfItems; i++) {
                SelectedItem item = mSelectedItems.get(i);
                item.setStart(start);
                item.setEnd(end);
                start = end;
                end = end + (int) Math.ceil(durationForEach);
                if (i == mSelectedItems.size() -1 ) {
                    item.setEnd(mVoiceDuration);
                }
            }
        }
        // PREPARE 2/2 AUDIOS DURATIONS
        if (mSelectedAudios.size() > 0) {
            for (Iterator<SelectedItem> iterator = mSelectedAudios.iterator(); iterator.hasNext();) {
                SelectedItem audio = iterator.next();
                if (audio.isSilent()) {
                    iterator.remove();
                }
            }
            int globalTotal = 0;
            for (SelectedItem audio: mSelectedAudios) {
                int duration = audio.getDuration() * 1000;
                int globalStart = globalTotal;
                int globalEnd = 0;
                // Both branches give the same result, end = running total + duration; e.g. 4 s and
                // 3 s recordings give 0–4000 and 4000–7000 ms, or 0–4 and 4–7 s.
                if (globalTotal != 0) {
                    globalEnd = duration + globalTotal;
                    globalTotal = globalEnd;
                } else {
                    globalEnd = duration;
                    globalTotal = duration;
                }
                audio.setGlobalStart(globalStart);
                audio.setGlobalEnd(globalEnd);
                audio.setStart(globalStart/1000);
                audio.setEnd(globalEnd/1000);
            }
        }
        // After the back-to-back layout there are no gaps, so this call adds fillers only once
        // recordings have been moved in the list.
        recreateSelectedAudios();
    }

    /**
     * Rebuilds the timeline with silent fillers in the gaps between recordings, working on a copy
     * because it inserts while walking by index.
     */
    private void recreateSelectedAudios() {
        for (Iterator<SelectedItem> iterator = mSelectedAudios.iterator(); iterator.hasNext();) {
            SelectedItem audio = iterator.next();
            if (audio.isSilent()) {
                iterator.remove();
            }
        }
        if (mSelectedAudios.size() > 0) {
            ArrayList<SelectedItem> modifiedAudios = new ArrayList<>(mSelectedAudios);
            for (int i = 0; i < modifiedAudios.size(); i++) {
                SelectedItem audio = modifiedAudios.get(i);
                if (!audio.isSilent()) {
                    // A gap before the first recording is filled from zero.
                    if (i == 0) {
                        if (audio.getGlobalStart() > 0) {
                            modifiedAudios.add(i, createSilentAudio(0, audio.getGlobalStart()));
                        }
                    } else if (i != modifiedAudios.size() - 1 || (i == 1 && modifiedAudios.size() == 2)) {
                        SelectedItem previousAudio = modifiedAudios.get(i - 1);
                        SelectedItem nextAudio = (i + 1 < modifiedAudios.size()) ? modifiedAudios.get(i + 1) : null;
                        if (previousAudio != null && audio.getGlobalStart() > previousAudio.getGlobalEnd()) {
                            modifiedAudios.add(i, createSilentAudio(previousAudio.getGlobalEnd(), audio.getGlobalStart()));
                        } else if (nextAudio != null && audio.getGlobalEnd() < nextAudio.getGlobalStart()) {
                            modifiedAudios.add(i + 1, createSilentAudio(audio.getGlobalEnd(), nextAudio.getGlobalStart()));
                        }
                    }
                }
            }
            // The adapter keeps its own list of the non-silent entries, so only playback and
            // createPicVoice see the fillers.
            mSelectedAudios = modifiedAudios;
        }
    }

    /**
     * Duration is in whole seconds, truncated, so a 2500 ms gap gives 2.
     */
    private SelectedItem createSilentAudio(int globalStart, int globalEnd) {
        int duration = (globalEnd - globalStart) / 1000;
        return new SelectedItem(true, globalStart, globalEnd, duration);
    }

    /**
     * For the main slider, whose values are milliseconds.
     */
    LabelFormatter labelFormatter = new LabelFormatter() {
        @Override
        public String getFormattedValue(float value) {
            int milliseconds = (int) value;
            return ImageUtil.formatTime(milliseconds);
        }
    };

    /**
     * For the per-row range sliders, whose values are seconds.
     */
    LabelFormatter labelFormatterSeconds = new LabelFormatter() {
        @Override
        public String getFormattedValue(float value) {
            int seconds = (int) value;
            return ImageUtil.formatSeconds(seconds);
        }
    };


    /**
     * Shows one row per non-silent recording followed by one per picture, each with a range slider
     * in seconds; the first mAudios.size() positions are recordings.
     */
    private class ImageTimeAdapter extends RecyclerView.Adapter<ImageTimeAdapter.ViewHolder> {
        private ArrayList<SelectedItem> mValues, mItems, mAudios;

        /**
         * mItems is the activity's own picture list, while mAudios is a fresh list holding the
         * same recording objects, so range edits made here change objects the activity also holds.
         */
        public ImageTimeAdapter(ArrayList<SelectedItem> items, ArrayList<SelectedItem> audios) {
            mItems = items;
            ArrayList<SelectedItem> audiosArr = new ArrayList<>();

            for (SelectedItem audio: audios) {
                if (!audio.isSilent()) {
                    audiosArr.add(audio);
                }
            }
            mAudios = audiosArr;
            ArrayList<SelectedItem> mergedList = new ArrayList<>();
            mergedList.addAll(mAudios);
            mergedList.addAll(items);
            mValues = mergedList;
        }

        /**
         * These three lookups return null for a position past the end of their list.
         */
        private SelectedItem getItemsValueAt(int position) {
            if (mItems != null && position < mItems.size()) {
                return mItems.get(position);
            } else {
                return null;
            }
        }

        private SelectedItem getAudiosValueAt(int position) {
            if (mAudios != null && position < mAudios.size()) {
                return mAudios.get(position);
            } else {
                return null;
            }
        }

        private SelectedItem getValueAt(int position) {
            if (mValues != null && position < mValues.size()) {
                return mValues.get(position);
            } else {
                return null;
            }
        }

        @Override
        public ImageTimeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_image_item, parent, false);
            return new ImageTimeAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ImageTimeAdapter.ViewHolder holder, final int position) {
            // A missing row is left unbound.
            final SelectedItem selectedItem = getValueAt(position);
            if (selectedItem == null) {
                return;
            }
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.fitCenter();
            // Pictures show their image; recordings show the ic_mic_white_48dp drawable.
            Glide.with(getApplicationContext())
                    .load(selectedItem.isImage() ? selectedItem.getUri() : R.drawable.ic_mic_white_48dp)
                    .apply(requestOptions)
                    .into(holder.mImageView);
            // Row sliders span 0 to the total in seconds.
            if (mVoiceDuration > 0) {
                holder.mRangeSlider.setValueFrom(0);
                holder.mRangeSlider.setValueTo(mVoiceDuration);
            }
            // Values outside that span are not applied, so a recycled row keeps the values it
            // showed before.
            if (selectedItem.getEnd() >= selectedItem.getStart() && selectedItem.getEnd() <= mVoiceDuration) {
                holder.mRangeSlider.setValues(Float.valueOf(selectedItem.getStart()), Float.valueOf(selectedItem.getEnd()));
            }
            holder.mRangeSlider.setLabelFormatter(labelFormatterSeconds);
            // Holders are reused, so the old listener is removed first; otherwise releasing one
            // row would also edit the item last bound to it.
            holder.mRangeSlider.clearOnSliderTouchListeners();
            holder.mRangeSlider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(@NonNull RangeSlider slider) {
                }

                @Override
                public void onStopTrackingTouch(@NonNull RangeSlider slider) {
                    Log.d(TAG, "onStopTrackingTouch" + slider.getValues());
                    if (selectedItem.isImage()) {
                        // Picture rows follow the recordings, so the picture index is the position
                        // minus the recording count, e.g. with 2 recordings position 3 is picture
                        // 1.
                        setNewSliderValues(selectedItem, slider.getValues(), position - mAudios.size());
                    } else {
                        setNewAudioSliderValues(selectedItem, slider.getValues(), position);
                    }
                }
            });
            // Pictures and recordings are told apart by tint.
            if (selectedItem.isImage()) {
                ColorStateList colorStateItems = ColorStateList.valueOf(getResources().getColor(R.color.colorAccent));
                holder.mRangeSlider.setTrackActiveTintList(colorStateItems);
                holder.mRangeSlider.setThumbTintList(colorStateItems);
                colorStateItems = ColorStateList.valueOf(getResources().getColor(R.color.colorAccentInactive));
                holder.mRangeSlider.setTrackInactiveTintList(colorStateItems);
            } else {
                ColorStateList colorStateAudios = ColorStateList.valueOf(getResources().getColor(R.color.voice_color));
                holder.mRangeSlider.setTrackActiveTintList(colorStateAudios);
                holder.mRangeSlider.setThumbTintList(colorStateAudios);
                colorStateAudios = ColorStateList.valueOf(getResources().getColor(R.color.voice_color_inactive));
                holder.mRangeSlider.setTrackInactiveTintList(colorStateAudios);
            }
        }

        /**
         * Moves a recording without changing its length: the change of either thumb is added to
         * both ends. E.g. 4–7 with the start thumb dragged to 5 gives 5–8, and with the end thumb
         * dragged to 9 gives 6–9.
         */
        private void setNewAudioSliderValues(SelectedItem selectedItem, List<Float> values, int position) {
            SelectedItem previousAudioItem = null;
            SelectedItem nextAudioItem = null;
            int start = selectedItem.getStart();
            int end = selectedItem.getEnd();
            int newStart = values.get(0).intValue();
            int newEnd = selectedItem.getEnd();
            if (values.size() > 1) {
                newEnd = values.get(1).intValue();
            }
            int deltaStart = newStart - start;
            int deltaEnd = newEnd - end;
            newStart = start + deltaStart + deltaEnd;
            newEnd = end + deltaStart + deltaEnd;

            // Neighbours come from the adapter's non-silent list, so fillers never block a move.
            if (position > 0) {
                previousAudioItem = getAudiosValueAt(position - 1);
            }
            if (position < (mAudios.size() - 1)) {
                nextAudioItem = getAudiosValueAt(position + 1);
            }
            // A recording already ending at the total stays put when pushed right, though the list
            // still refreshes below and the row slider is redrawn from the stored values.
            if (end == mVoiceDuration && deltaStart > 0) {
                // Audio already ends at the total duration, it can't be moved further
            } else if (newStart >= 0 && newEnd >= 0 && newEnd > newStart) {
                // The unclamped values are kept for the overlap tests after the ends are clamped
                // to the total.
                int shiftedStart = newStart;
                int shiftedEnd = newEnd;
                newStart = Math.min(newStart, mVoiceDuration);
                newEnd = Math.min(newEnd, mVoiceDuration);
                int startToAddIfItNeeded = 0; // This is needed to shift values, if there is a new value overlapping the previous one
                int endToSubIfItNeeded = 0; // This is needed to shift values, if there is a new value overlapping the next one
                // Overlaps are resolved by snapping to the neighbour and remembering how far the
                // edge was pushed.
                if (previousAudioItem != null && shiftedStart < previousAudioItem.getEnd()) {
                    startToAddIfItNeeded = previousAudioItem.getEnd() - newStart;
                    newStart = previousAudioItem.getEnd();
                }
                if (nextAudioItem != null && !nextAudioItem.isImage() && shiftedEnd > nextAudioItem.getStart()) {
                    endToSubIfItNeeded = newEnd - nextAudioItem.getStart();
                    newEnd = nextAudioItem.getStart();
                }
                // After checking and correcting overlapping, need to correct if they are added now and their total duration are smaller than normal
                if ((newEnd - newStart) < selectedItem.getDuration()) {
                    if (startToAddIfItNeeded != 0) {
                        newEnd = newEnd + startToAddIfItNeeded;
                    }
                    if (endToSubIfItNeeded != 0) {
                        newStart = newStart - endToSubIfItNeeded;
                    }
                }

                // Seconds and milliseconds are stored together so playback and the rows agree.
                selectedItem.setStart(newStart);
                selectedItem.setGlobalStart(newStart*1000);
                selectedItem.setEnd(newEnd);
                selectedItem.setGlobalEnd(newEnd*1000);
            }
            // New gaps get fillers, and all rows are redrawn.
            recreateSelectedAudios();
            if (mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }


        /**
         * Resizes a picture and keeps the pictures back to back from zero to the total. If the
         * start moved, each earlier picture's end is set to the start of the one after it, walking
         * backward; if the end moved, each later picture's start is set to the end of the one
         * before it, walking forward.
         */
        private void setNewSliderValues(SelectedItem selectedItem, List<Float> values, int position) {
            int start = selectedItem.getStart();
            int end = selectedItem.getEnd();
            int newStart = values.get(0).intValue();
            int newEnd = selectedItem.getEnd();
            if (values.size() > 1) {
                newEnd = values.get(1).intValue();
            }
            selectedItem.setStart(newStart);
            selectedItem.setEnd(newEnd);
            // SHIFT ALL VALUES BEFORE THIS POINT
            if (start != newStart) {
                for (int i = position; i > 0; i--) {
                    SelectedItem item = getItemsValueAt(i);
                    SelectedItem previousItem = getItemsValueAt(i - 1);
                    if (item != null && item.isImage() && previousItem != null && previousItem.isImage()) {
                        // The two tests together mean the ends differ, so gaps are closed as well
                        // as overlaps. A picture squeezed past its own start collapses to zero
                        // length and the walk carries on, e.g. 0–3, 3–6, 6–10 with picture 2's
                        // start dragged to 1 give 0–1, 1–1, 1–10.
                        if (previousItem.getEnd() > item.getStart() || (item.getStart() - previousItem.getEnd() > 0)) {
                            previousItem.setEnd(item.getStart());
                            if (previousItem.getEnd() < previousItem.getStart()) {
                                previousItem.setStart(previousItem.getEnd());
                            }
                        }
                    }
                }
            }
            // SHIFT ALL VALUES AFTER THIS POINT
            if (end != newEnd) {
                for (int i = position; i < mItems.size(); i++) {
                    SelectedItem item = getItemsValueAt(i);
                    SelectedItem nextItem = getItemsValueAt(i + 1);
                    if (item != null && item.isImage() && nextItem != null && nextItem.isImage()) {
                        // Mirrors the backward walk: e.g. 0–3, 3–6, 6–10 with picture 1's end
                        // dragged to 8 makes picture 2 run 8–10.
                        if (nextItem.getStart() < item.getEnd() || (nextItem.getStart() - item.getEnd() > 0)) {
                            nextItem.setStart(item.getEnd());
                            if (nextItem.getStart() > nextItem.getEnd()) {
                                nextItem.setEnd(nextItem.getStart());
                            }
                        }
                    }
                }
            }

            // Double check before we continue
            SelectedItem first = getItemsValueAt(0);
            SelectedItem last = getItemsValueAt(mItems.size() - 1);

            // The first picture always restarts at zero and the last always ends at the total. The
            // recursive call gets the item's current values, so neither walk runs again; it only
            // repeats these checks and refreshes.
            if (first != null && first.getStart() != 0) {
                first.setStart(0);
                setNewSliderValues(first, Arrays.asList(Float.valueOf(first.getStart()), Float.valueOf(first.getEnd())), 0);
            }

            if (last != null && last.getEnd() != mVoiceDuration) {
                last.setEnd(mVoiceDuration);
                setNewSliderValues(last, Arrays.asList(Float.valueOf(last.getStart()), Float.valueOf(last.getEnd())), mItems.size() - 1);
            }
            if (mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
            // The new ranges may change which picture covers the slider's second.
            selectCorrectImage();
        }

        @Override
        public int getItemCount() {
            if (mValues != null) {
                return mValues.size();
            }
            return 0;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final RangeSlider mRangeSlider;
            final ImageView mImageView;

            ViewHolder(View view) {
                super(view);
                mImageView = view.findViewById(R.id.image);
                mRangeSlider = view.findViewById(R.id.rangeSlider);
            }
        }
    }

    /**
     * Returns the first entry whose inclusive range in milliseconds holds the time, so a shared
     * boundary goes to the earlier entry: with 0–5000 and 5000–9000, 5000 gives 0. A time past
     * every entry gives the last index, and an empty list gives -1.
     */
    private int getCurrentAudio(int globalTime) {
        int index = 0;
        for (SelectedItem audio: mSelectedAudios) {
            if (audio.getGlobalStart() <= globalTime && globalTime <= audio.getGlobalEnd()) {
                return index;
            } else {
                index++;
            }
        }
        return mSelectedAudios.size() - 1;
    }

    /**
     * Plays one entry and chains to the next from the completion callback. The updater is stopped
     * before it is started, so restarting never leaves two polling chains running, and any old
     * player is released first.
     */
    private void startPlaying(final int position) {
        mCurrentAudio = position;
        mPlayVoiceButton.setImageResource(R.drawable.ic_pause_white_36dp);
        mIsPlaying = true;
        mUpdater.stop();
        mUpdater.start();
        if (mPlayer != null) {
            releasePlayer();
        }
        mPlayer = new MediaPlayer();
        try {
            if (mSelectedAudios != null && position < mSelectedAudios.size()) {
                final SelectedItem audio = mSelectedAudios.get(position);
                // Silent entries play the bundled silence.mp3 asset instead of a recording.
                if (audio.isSilent()) {
                    AssetFileDescriptor afd = getAssets().openFd("silence.mp3");
                    mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else {
                    mPlayer.setDataSource(getApplicationContext(), audio.getUri());
                }
                // Preparation is asynchronous; when ready, the stored offset is sought to once and
                // cleared so the following entries start from their beginning.
                mPlayer.setOnPreparedListener(mp -> {
                        if (mPauseProgress != 0) {
                            mp.seekTo(mPauseProgress);
                            mPauseProgress = 0;
                        }
                        mp.start();
                        mp.setOnCompletionListener(mediaPlayer -> {
                            int currentPlaying = (int) mSlider.getValue();
                            boolean shouldRepeat = false;
                            // Silence is played from a short asset, so it is repeated until its range is covered
                            if (audio.isSilent()){
                                // Compares the entry's end with the slider's position, e.g.
                                // silence 3000–6000 finishing a pass with the slider at 4000
                                // leaves 2000, so it repeats with the count raised; with under
                                // 1000 left the count resets and playback moves on.
                                int remainingValue = audio.getGlobalEnd() - currentPlaying;
                                if (remainingValue >= 1000) {
                                    audio.setPlayCount(audio.getPlayCount() + 1);
                                    shouldRepeat = true;
                                } else {
                                    audio.setPlayCount(0);
                                }
                            }
                            if (shouldRepeat) {
                                startPlaying(mCurrentAudio);
                            } else {
                                // After the last entry, playback stops and the slider is parked at
                                // the end.
                                mCurrentAudio++;
                                if (mCurrentAudio < mSelectedAudios.size()) {
                                    startPlaying(mCurrentAudio);
                                } else {
                                    stopPlaying();
                                }
                            }
                        });
                    });
                mPlayer.prepareAsync();
            }
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            mIsPlaying = false;
            mPlayVoiceButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            mUpdater.stop();
            releasePlayer();
        }
    }

    /**
     * Keeps the player so its position can be read, but playback resumes through startPlaying,
     * which makes a new player and seeks to the stored offset.
     */
    private void pausePlaying() {
        try {
            mPlayVoiceButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            mIsPlaying = false;
            if (mPlayer != null) {
                mPlayer.pause();
                if (mCurrentAudio < mSelectedAudios.size()) {
                    // Offset into the current entry, as the slider's touch sets it.
                    mPauseProgress = mPlayer.getCurrentPosition();
                }
                mUpdater.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets to the first entry with no offset but moves the slider to the end of the timeline in
     * milliseconds; the range check keeps the value inside the slider's bounds.
     */
    private void stopPlaying() {
        mIsPlaying = false;
        mPauseProgress = 0;
        mCurrentAudio = 0;
        mPlayVoiceButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
        releasePlayer();
        mUpdater.stop();
        int voiceDuration = mVoiceDuration*1000;
        if (voiceDuration >= mSlider.getValueFrom() && voiceDuration <= mSlider.getValueTo()) {
            mSlider.setValue(voiceDuration);
        }
        mTextVoiceStart.setText(ImageUtil.formatTime(voiceDuration));
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Turns the player's position into a timeline position: the entry's global start, plus 1000 ms
     * per finished pass for silent entries, plus the player position. E.g. an entry at 4000 with
     * the player at 1500 gives 5500; the result is clamped to 0 through the total.
     */
    private void updateAudioProgress(MediaPlayer mp) {
        if (mp != null) {
            long duration = mVoiceDuration * 1000;
            int previousDuration = 0;
            if (mCurrentAudio < mSelectedAudios.size()) {
                SelectedItem audio = mSelectedAudios.get(mCurrentAudio);
                previousDuration = audio.getGlobalStart();
                if (audio.isSilent()) {
                    previousDuration = previousDuration + audio.getPlayCount() * 1000;
                }
            }
            long progress = previousDuration + mp.getCurrentPosition();
            Log.d(TAG, "audioProgress: " + progress);
            if (progress < 0) {
                progress = 0;
            }
            if (progress > duration) {
                progress = duration;
            }
            // Setting the slider fires its change listener, which updates the header image.
            if (progress >= mSlider.getValueFrom() && progress <= mSlider.getValueTo()) {
                mSlider.setValue((int) progress);
            }
            mTextVoiceStart.setText(ImageUtil.formatTime(progress));
            // Both labels use millisecond formatting here.
            mTextVoiceEnd.setText(ImageUtil.formatTime(duration));
            // This compares the player's own position, not the timeline position, with the total.
            if (mp.getCurrentPosition() > duration) {
                stopPlaying();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground pauses and keeps the offset for the next play.
        pausePlaying();
    }

    @Override
    protected void onDestroy() {
        // The player holds native resources, so it is released when the screen goes away.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.images_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After either case the item is still passed to the superclass.
        int id = item.getItemId();
        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
            // Respond to ActionBar's change time button
            case R.id.action_change_time:
                openChangeTime();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Polls the player on a 50 ms loop: each handled message reschedules itself, so only stop ends
     * the loop. Built with no looper argument, so it runs on the looper of the thread that creates
     * the activity.
     */
    private final class AudioProgressUpdater extends Handler {

        public void start() {
            sendEmptyMessage(0);
        }

        public void stop() {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            // With no player, updateAudioProgress does nothing, but the loop continues until stop.
            updateAudioProgress(mPlayer);
            sendEmptyMessageDelayed(0, 50);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for this request closes the editor; only an OK is passed on to the screen
        // that opened it.
        if (requestCode == CREATE_PICVOICE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
            }
            finish();
        }
    }
}
