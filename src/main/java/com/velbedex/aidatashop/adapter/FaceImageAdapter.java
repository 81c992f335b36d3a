/*
 * Shows face records as rows with a name, an update time and a photo loaded by Glide. The
 * constructor and updateData both accept a list and replace null with an empty one. Each bind
 * turns the record's image path into a loadable URL before handing it to Glide with shared request
 * options.
 */
package com.velbedex.aidatashop.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.velbedex.aidatashop.R;
import com.velbedex.aidatashop.model.FaceImage;
import com.velbedex.aidatashop.network.ApiService;

import java.util.ArrayList;
import java.util.List;

/**
 * Face photo list; relative image paths are turned into full URLs against the api.base.url setting
 * before loading with Glide.
 */
public class FaceImageAdapter extends RecyclerView.Adapter<FaceImageAdapter.ViewHolder> {
    private static final String TAG = "FaceImageAdapter";
    private List<FaceImage> faceImages;
    /**
     * Placeholder while loading, error drawable on failure, and disk caching of both source and
     * resized images, shared by every load.
     */
    private RequestOptions requestOptions;

    public FaceImageAdapter(List<FaceImage> faceImages) {
        // A null list becomes empty, so getItemCount returns 0 rather than failing.
        this.faceImages = faceImages != null ? faceImages : new ArrayList<>();
        this.requestOptions = new RequestOptions()
                .placeholder(R.drawable.ic_image_placeholder)
                .error(R.drawable.ic_image_error)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_face_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FaceImage faceImage = faceImages.get(position);
        holder.tvName.setText(faceImage.getName());
        holder.tvUpdateTime.setText(faceImage.getUpdate_at());

        // A path starting with "http", including https, is loaded as is. Any other path has its
        // first character dropped and is appended to the base URL, so "/uploads/a.jpg" becomes the
        // base URL followed by "uploads/a.jpg".
        String imageUrl = faceImage.getFaceimge();
        // Null or empty paths cancel the row's pending load and show the error drawable directly,
        // which also clears any image left from a recycled row.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // 如果URL不是以http开头，则添加基础URL
            if (!imageUrl.startsWith("http")) {
                // 将相对路径转换为完整的URL
                imageUrl = ApiService.Factory.baseUrl() + imageUrl.substring(1);
            }

            Log.d(TAG, "Loading image: " + imageUrl);

            Glide.with(holder.ivFace.getContext())
                    .load(imageUrl)
                    .apply(requestOptions)
                    .into(holder.ivFace);
        } else {
            Log.w(TAG, "Empty image URL for face at position: " + position);
            Glide.with(holder.ivFace.getContext()).clear(holder.ivFace);
            holder.ivFace.setImageResource(R.drawable.ic_image_error);
        }
    }

    @Override
    public int getItemCount() {
        return faceImages.size();
    }

    /**
     * Keeps the given list rather than a copy and redraws every row.
     */
    public void updateData(List<FaceImage> newFaceImages) {
        this.faceImages = newFaceImages != null ? newFaceImages : new ArrayList<>();
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFace;
        TextView tvName;
        TextView tvUpdateTime;

        ViewHolder(View itemView) {
            super(itemView);
            ivFace = itemView.findViewById(R.id.ivFace);
            tvName = itemView.findViewById(R.id.tvName);
            tvUpdateTime = itemView.findViewById(R.id.tvUpdateTime);
        }
    }
}
