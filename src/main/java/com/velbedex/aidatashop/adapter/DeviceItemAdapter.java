/*
 * Shows device rows with a name, an online status, an icon, a settings button for access-control
 * devices and an optional live stream. Players sit in a static map keyed by device id, or by
 * serial number when there is no id, so every instance of this adapter shares them and a device
 * bound again reuses its player. Binding a device with a stream URL starts playback. Binding one
 * without a URL releases that device's player, as do recycling a row, updateData and
 * releasePlayers. Taps on the row and on the button both go to one listener.
 */
package com.velbedex.aidatashop.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velbedex.aidatashop.R;
import com.velbedex.aidatashop.model.DeviceItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceItemAdapter extends RecyclerView.Adapter<DeviceItemAdapter.DeviceViewHolder> {
    private List<DeviceItem> deviceItems = new ArrayList<>();
    private OnDeviceClickListener listener;
    /**
     * Static, so it outlives any single adapter and is shared by all of them; a key is the device
     * id as a string, or else the serial number.
     */
    private static Map<String, SimpleExoPlayer> playerMap = new HashMap<>();

    public interface OnDeviceClickListener {
        void onDeviceClick(DeviceItem device);
    }

    /**
     * Releases every player in the shared map before replacing the list, then rebinds all rows so
     * streams restart with new players; a null list becomes empty.
     */
    public void updateData(List<DeviceItem> devices) {
        // 清除所有现有播放器
        for (SimpleExoPlayer player : playerMap.values()) {
            if (player != null) {
                player.release();
            }
        }
        playerMap.clear();

        // 更新数据
        this.deviceItems = devices != null ? devices : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void releasePlayers() {
        for (SimpleExoPlayer player : playerMap.values()) {
            if (player != null) {
                player.release();
            }
        }
        playerMap.clear();
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device_item, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        DeviceItem device = deviceItems.get(position);
        holder.bind(device, listener);
    }

    @Override
    public void onViewRecycled(@NonNull DeviceViewHolder holder) {
        super.onViewRecycled(holder);
        // A row that left the screen stops its player; binding it again makes a new one.
        if (holder.playerView.getPlayer() != null) {
            // Removing through values() drops the first entry mapped to this player, so playVideo
            // builds a new player next time instead of finding a released one.
            playerMap.values().remove(holder.playerView.getPlayer());
            holder.playerView.getPlayer().release();
            holder.playerView.setPlayer(null);
        }
    }

    @Override
    public int getItemCount() {
        return deviceItems.size();
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivDeviceIcon;
        private TextView tvDeviceName;
        private TextView tvDeviceStatus;
        private ImageButton btnControl;
        private PlayerView playerView;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            ivDeviceIcon = itemView.findViewById(R.id.ivDeviceIcon);
            tvDeviceName = itemView.findViewById(R.id.tvDeviceName);
            tvDeviceStatus = itemView.findViewById(R.id.tvDeviceStatus);
            btnControl = itemView.findViewById(R.id.btnControl);
            playerView = itemView.findViewById(R.id.player_view);
        }

        public void bind(DeviceItem device, OnDeviceClickListener listener) {
            // 设置设备名称
            tvDeviceName.setText(device.getDeviceName());

            // 设置设备状态
            if (device.getStatus() != null) {
                // Status 1 shows "online", any other number shows "offline", and a missing status
                // shows "未知".
                tvDeviceStatus.setText(device.getStatus() == 1 ? "online" : "offline");
            } else {
                tvDeviceStatus.setText("未知");
            }

            // 设置设备图标
            if (device.isAccessControlDevice()) {
                // Access-control devices get the lock icon; all others get the video icon whether
                // or not they have a p2p code.
                ivDeviceIcon.setImageResource(R.drawable.ic_lock);
            } else if (device.getP2pcode() != null && !device.getP2pcode().isEmpty()) {
                ivDeviceIcon.setImageResource(R.drawable.ic_video);
            } else {
                ivDeviceIcon.setImageResource(R.drawable.ic_video);
            }

            // 设置控制按钮
            if (device.isAccessControlDevice()) {
                // Visibility is set on both paths because holders are reused; otherwise a settings
                // button shown for one device would stay on a row later bound to another.
                btnControl.setVisibility(View.VISIBLE);
                btnControl.setImageResource(R.drawable.ic_settings);
            } else {
                btnControl.setVisibility(View.GONE);
            }

            // 处理视频流
            if (device.getStreamurl() != null && !device.getStreamurl().isEmpty()) {
                playerView.setVisibility(View.VISIBLE);
                playVideo(device);
            } else {
                playerView.setVisibility(View.GONE);
                stopVideo(device);
            }

            // 设置点击事件
            itemView.setOnClickListener(v -> {
                // The listeners are set again on each bind so they capture this row's device; with
                // a null listener, taps do nothing.
                if (listener != null) {
                    listener.onDeviceClick(device);
                }
            });

            btnControl.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onDeviceClick(device);
                }
            });
        }

        private void playVideo(DeviceItem device) {
            // A device with id 42 uses key "42". One with no id and serial "SN1" uses "SN1". With
            // neither, no player is made and the view stays empty.
            String deviceKey = device.getDeviceId() != null ? String.valueOf(device.getDeviceId()) : device.getDeviceSN();
            if (deviceKey != null) {
                SimpleExoPlayer player = playerMap.get(deviceKey);
                // A player already mapped to this key is reused and given the stream URL again,
                // which restarts preparation on it.
                if (player == null) {
                    player = new SimpleExoPlayer.Builder(itemView.getContext()).build();
                    playerMap.put(deviceKey, player);
                }
                playerView.setPlayer(player);

                MediaItem mediaItem = MediaItem.fromUri(device.getStreamurl());
                player.setMediaItem(mediaItem);
                player.prepare();
                player.play();
            }
        }

        /**
         * Uses the same key rule as playVideo, and does nothing when the key is null or no player
         * is mapped to it.
         */
        private void stopVideo(DeviceItem device) {
            String deviceKey = device.getDeviceId() != null ? String.valueOf(device.getDeviceId()) : device.getDeviceSN();
            if (deviceKey != null) {
                SimpleExoPlayer player = playerMap.get(deviceKey);
                if (player != null) {
                    player.release();
                    playerMap.remove(deviceKey);
                }
            }
        }
    }
}
