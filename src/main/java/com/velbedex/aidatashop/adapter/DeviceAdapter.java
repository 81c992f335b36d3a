/*
 * Shows each device as a row with its name, update time and a live video player. Every bind
 * releases the holder's old player, builds a new ExoPlayer, records it in players, and chooses a
 * media source from the device's video URL by scheme and file extension. Players leave players
 * when their row is recycled. updateData and releaseAllPlayers release every tracked player at
 * once, and releaseAllPlayers is the way to free them all when the list is no longer shown.
 */
package com.velbedex.aidatashop.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.velbedex.aidatashop.R;
import com.velbedex.aidatashop.model.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    private static final String TAG = "DeviceAdapter";
    private List<Device> devices;
    /**
     * Every player created in onBindViewHolder and not yet released; it lets updateData and
     * releaseAllPlayers free players without reaching each holder.
     */
    private List<ExoPlayer> players;
    private Context context;
    /**
     * Sends the "AiDataShop" user agent and follows redirects that switch between http and https,
     * which the default HTTP source refuses.
     */
    private DefaultHttpDataSource.Factory httpDataSourceFactory;
    private DefaultDataSourceFactory dataSourceFactory;

    public DeviceAdapter(Context context) {
        this.context = context;
        devices = new ArrayList<>();
        players = new ArrayList<>();

        // 创建数据源工厂
        httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(context, "AiDataShop"))
                .setAllowCrossProtocolRedirects(true);

        // Wraps the HTTP factory so the HLS, DASH and progressive sources can also read
        // non-network URIs such as local files, while http and https still go through the factory
        // above.
        dataSourceFactory = new DefaultDataSourceFactory(context, httpDataSourceFactory);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Device device = devices.get(position);
        holder.tvDeviceName.setText(device.getDevice_name());
        holder.tvUpdateTime.setText(device.getUpdate_at());

        // A holder bound again lets go of its earlier player first.
        releasePlayer(holder);

        // Create and setup player
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        // Recorded before the source is set, so a player whose setup fails is still released later
        // by recycling or a bulk release.
        players.add(player);
        holder.playerView.setPlayer(player);

        // Add error listener
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Reports playback errors raised after prepare as a short toast; exceptions thrown
                // while setting up the source are caught separately below.
                Log.e(TAG, "Player error: " + error.getMessage());
                Toast.makeText(context, "视频播放错误: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Setup media source
        try {
            MediaSource mediaSource = buildMediaSource(device.getDevice_video());
            // A null source (no scheme, an unsupported scheme or a build error) leaves the player
            // attached but idle, so the row shows an empty player.
            if (mediaSource != null) {
                player.setMediaSource(mediaSource);
                player.prepare();
                player.setPlayWhenReady(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up player: " + e.getMessage());
            Toast.makeText(context, "设置播放器失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private MediaSource buildMediaSource(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path = uri.getPath();

        Log.d(TAG, "Video URL: " + url);
        Log.d(TAG, "Scheme: " + scheme);
        Log.d(TAG, "Path: " + path);

        if (scheme == null) {
            return null;
        }

        try {
            switch (scheme.toLowerCase()) {
                case "rtsp":
                    return new RtspMediaSource.Factory()
                            .createMediaSource(MediaItem.fromUri(uri));

                case "http":
                case "https":
                    if (path != null) {
                        if (path.endsWith(".m3u8")) {
                            return new HlsMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(MediaItem.fromUri(uri));
                        } else if (path.endsWith(".mpd")) {
                            return new DashMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(MediaItem.fromUri(uri));
                        }
                    }
                    // 默认使用 ProgressiveMediaSource 处理普通视频
                    return new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(uri));

                default:
                    Log.w(TAG, "Unsupported scheme: " + scheme);
                    return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error building media source: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Releasing here keeps off-screen rows from decoding video; the holder gets a new player
        // when it is bound again.
        releasePlayer(holder);
    }

    // The holder's player is released and leaves players; binding the holder again makes a new one.
    private void releasePlayer(ViewHolder holder) {
        // Removing the player from players before releasing it keeps released players out of the
        // list, so a later bulk release does not reach this one again.
        if (holder.playerView.getPlayer() != null) {
            players.remove(holder.playerView.getPlayer());
            holder.playerView.getPlayer().release();
            holder.playerView.setPlayer(null);
        }
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Every tracked player is released before the list is swapped, because notifyDataSetChanged
     * rebinds rows and each bind creates a fresh player.
     */
    public void updateData(List<Device> newDevices) {
        // Release existing players
        for (ExoPlayer player : players) {
            player.release();
        }
        players.clear();

        // Update data and notify changes
        this.devices = newDevices;
        notifyDataSetChanged();
    }

    /**
     * Releases and forgets every tracked player; each PlayerView still holds its player until the
     * row is rebound or recycled.
     */
    public void releaseAllPlayers() {
        for (ExoPlayer player : players) {
            player.release();
        }
        players.clear();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDeviceName;
        PlayerView playerView;
        TextView tvUpdateTime;

        ViewHolder(View itemView) {
            super(itemView);
            tvDeviceName = itemView.findViewById(R.id.tvDeviceName);
            playerView = itemView.findViewById(R.id.playerView);
            tvUpdateTime = itemView.findViewById(R.id.tvUpdateTime);
        }
    }
}
