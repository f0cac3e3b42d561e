/*
 * Fills a RecyclerView with GIF search results: each cell loads the result's small preview with
 * Glide and, when tapped, passes that result to the owning activity's selectGIF. setValues swaps
 * the list and redraws every cell, and a null list shows no items.
 */
package com.zenvorio.picvoice.utils;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvorio.picvoice.GifSearchActivity;
import com.zenvorio.picvoice.R;

import java.util.ArrayList;

public class GifAdapter extends RecyclerView.Adapter<GifAdapter.ViewHolder> {
    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    private ArrayList<ImageGIF> mValues;
    private GifSearchActivity mActivity;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final SquareImageView mImageView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = view.findViewById(R.id.imageGif);
        }
    }

    public ImageGIF getValueAt(int position) {
        if (mValues != null) {
            return mValues.get(position);
        }
        return null;
    }

    public void setValues(ArrayList<ImageGIF> values) {
        this.mValues = values;
        notifyDataSetChanged();
    }

    public GifAdapter(GifSearchActivity activity, ArrayList<ImageGIF> results) {
        // The theme's selectableItemBackground is resolved once to a resource id and given to
        // every inflated cell as touch feedback.
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        this.mValues = results;
        this.mActivity = activity;
    }

    @Override
    public GifAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gif_item, parent, false);
        view.setBackgroundResource(mBackground);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ImageGIF gif = getValueAt(position);
        if (gif != null) {
            RequestOptions options = new RequestOptions();
            // centerCrop fills the cell by trimming the preview's edges rather than leaving empty
            // bands.
            options.centerCrop();

            Glide.with(mActivity.getApplicationContext())
                    .load(gif.getTinyUrl())
                    .apply(options)
                    .into(holder.mImageView);

            // The listener is set again on every bind, so a recycled cell reports the result it
            // now shows.
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.selectGIF(gif);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (mValues != null) {
            return mValues.size();
        }
        return 0;
    }
}
