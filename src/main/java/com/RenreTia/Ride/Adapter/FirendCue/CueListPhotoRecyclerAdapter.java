/*
 * RecyclerView adapter that inflates one image cell per URL and, on bind, hands the cell and its
 * URL to AsyncImageLoader.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

/**
 * Horizontal photo pages of one cue row; each item loads the photo URL at its position. The
 * caller fills the list after setting the adapter.
 */
public class CueListPhotoRecyclerAdapter extends RecyclerView.Adapter<CueListPhotoRecyclerAdapter.ViewHolder> {

    /**
     * The caller's list is kept by reference, so URLs added after setAdapter appear once the
     * caller notifies the adapter.
     */
    private ArrayList<String> photos;

    public CueListPhotoRecyclerAdapter(ArrayList<String> photos) {
        this.photos = photos;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_cue_list_photo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Runs on every bind, including for recycled cells, with the URL of the cell's current
        // position.
        AsyncImageLoader.loadImage(holder.img_photo, photos.get(position));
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
