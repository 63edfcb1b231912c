/*
 * RecyclerView adapter that inflates one image cell per bitmap and sets the bitmap at that
 * position on bind.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.R;

import java.util.ArrayList;

/**
 * Photo strip of the place evaluation screen; shows the bitmaps fetched from the place's photo
 * metadata, in arrival order.
 */
public class CueEvaluationPhotoRecyclerAdapter extends RecyclerView.Adapter<CueEvaluationPhotoRecyclerAdapter.ViewHolder> {

    /**
     * The caller's list itself is stored, not a copy, so bitmaps the caller adds show up after it
     * calls a notify method. The item count always follows the list's current size.
     */
    private ArrayList<Bitmap> photos;

    public CueEvaluationPhotoRecyclerAdapter(ArrayList<Bitmap> photos) {
        this.photos = photos;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_cue_evaluation_photo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The bitmaps are already decoded, so binding sets them directly with no loading step.
        holder.img_photo.setImageBitmap(photos.get(position));
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView img_photo;

        ViewHolder(View itemView) {
            super(itemView);
            img_photo = itemView.findViewById(R.id.img_photo);
        }
    }
}
