/*
 * Shows alarm records as list rows with a type label, the device serial, a time and a picture
 * loaded by Glide. updateData swaps in a new list and redraws every row. onBindViewHolder then
 * reads each alarm, preferring its algorithm name, event time and image URL, and falling back to
 * the type, time and image fields when those are null. Every image load shares one set of request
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
import com.velbedex.aidatashop.model.Alarm;

import java.util.ArrayList;
import java.util.List;

public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.ViewHolder> {
    private static final String TAG = "AlarmAdapter";
    private List<Alarm> alarms = new ArrayList<>();
    /**
     * Built once in the constructor and applied to every Glide load: a placeholder while loading,
     * the error drawable on failure, and disk caching of both the source and the resized image.
     */
    private RequestOptions requestOptions;

    public AlarmAdapter() {
        requestOptions = new RequestOptions()
                .placeholder(R.drawable.ic_image_placeholder)
                .error(R.drawable.ic_image_error)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alarm, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Alarm alarm = alarms.get(position);
        // 使用 algorithm_name 作为类型，如果为空则使用 type
        String type = alarm.getAlgorithmName() != null ? alarm.getAlgorithmName() : alarm.getType();
        // A missing serial still yields a line, for example "DeviceSN: NULL", so the event field
        // is never blank.
        String eventInfo = "DeviceSN: " + (alarm.getDeviceSn() != null ? alarm.getDeviceSn() : "NULL");
        // 使用 event_time 作为时间，如果为空则使用 time
        String time = alarm.getEventTime() != null ? alarm.getEventTime() : alarm.getTime();

        holder.tvType.setText(type);
        holder.tvEvent.setText(eventInfo);
        holder.tvTime.setText(time);

        // 使用 image_url 作为图片地址，如果为空则使用 image
        String imageUrl = alarm.getImageUrl() != null ? alarm.getImageUrl() : alarm.getImage();
        // A null or empty URL cancels the row's pending load and shows the error drawable directly;
        // recycled rows would otherwise get the previous alarm's picture.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Log.d(TAG, "Loading alarm image: " + imageUrl);
            Glide.with(holder.ivAlarm.getContext())
                    .load(imageUrl)
                    .apply(requestOptions)
                    .into(holder.ivAlarm);
        } else {
            Log.w(TAG, "Empty alarm image URL at position: " + position);
            Glide.with(holder.ivAlarm.getContext()).clear(holder.ivAlarm);
            holder.ivAlarm.setImageResource(R.drawable.ic_image_error);
        }
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes the caller makes to it show
     * up on the next bind. Null becomes an empty list, so getItemCount returns 0 instead of
     * failing.
     */
    public void updateData(List<Alarm> newAlarms) {
        this.alarms = newAlarms != null ? newAlarms : new ArrayList<>();
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvType;
        TextView tvEvent;
        ImageView ivAlarm;
        TextView tvTime;

        ViewHolder(View itemView) {
            super(itemView);
            tvType = itemView.findViewById(R.id.tvType);
            tvEvent = itemView.findViewById(R.id.tvEvent);
            ivAlarm = itemView.findViewById(R.id.ivAlarm);
            tvTime = itemView.findViewById(R.id.tvTime);
        }
    }
}
