/*
 * Robolectric test of how DeviceAdapter plays video. It binds one view holder per URL and reads
 * each ExoPlayer's error to see which media source the adapter chose from the URL's scheme and
 * extension. A local HTTP server answers every path with bytes that are not media, so the HLS,
 * DASH and progressive sources each fail inside their own parser, and that failure reveals the
 * choice. A shared counter, fed by an analytics listener on each player, records releases when the
 * data is replaced and when releaseAllPlayers is called.
 */
package com.velbedex.aidatashop.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.velbedex.aidatashop.model.Device;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger released = new AtomicInteger();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Builds Device models through Gson so the JSON keys match the field names, and hands them to
     * the adapter. It then binds a fresh holder for each position and hooks the release counter
     * onto that holder's player.
     */
    private List<ExoPlayer> show(DeviceAdapter adapter, String... urls) {
        List<Device> devices = new ArrayList<>();
        for (String url : urls) {
            devices.add(new Gson().fromJson("{\"device_name\":\"cam\",\"device_video\":\"" + url + "\"}", Device.class));
        }
        adapter.updateData(devices);
        List<ExoPlayer> players = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            DeviceAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
            adapter.onBindViewHolder(holder, i);
            ExoPlayer player = (ExoPlayer) holder.playerView.getPlayer();
            player.addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onPlayerReleased(EventTime eventTime) {
                    released.incrementAndGet();
                }
            });
            players.add(player);
        }
        return players;
    }

    @Test
    public void sourceChosenBySchemeAndExtensionPlayersReleasedTogether() throws Exception {
        // every http path answers with bytes that are no media, so each source fails in its own parser
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The declared length of 11 matches the byte count of the body written below.
            ex.sendResponseHeaders(200, 11);
            ex.getResponseBody().write("not a video".getBytes());
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        DeviceAdapter adapter = new DeviceAdapter(context);
        List<ExoPlayer> players = show(adapter, "rtsp://127.0.0.1:1/live", base + "/a.m3u8", base + "/b.mpd",
                base + "/c.mp4", "ftp://127.0.0.1/d.mp4");
        // Polls up to 300 rounds of 50 ms, about 15 s, until the first four players all report an
        // error. The fifth is left out because it never gets an item. The real sleep gives the
        // loader threads time to run; idleFor then runs the main looper.
        for (int i = 0; i < 300 && players.subList(0, 4).stream().anyMatch(p -> p.getPlayerError() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The rtsp URL fails with this message instead of reaching the network.
        assertEquals("RTSP is not available", players.get(0).getPlayerError().getCause().getMessage());
        // The .m3u8 URL went to the HLS playlist parser, which rejects a body without the #EXTM3U
        // header.
        assertTrue(players.get(1).getPlayerError().getCause().getMessage().contains("#EXTM3U"));
        // The .mpd URL went to the DASH manifest parser, whose XML parsing fails on plain text.
        assertTrue(players.get(2).getPlayerError().getCause().getCause() instanceof org.xmlpull.v1.XmlPullParserException);
        // The .mp4 URL went to the progressive source, where no extractor recognises the bytes.
        assertTrue(players.get(3).getPlayerError().getCause() instanceof UnrecognizedInputFormatException);
        // An ftp URL gets no media item at all, so that player neither plays nor reports an error.
        assertNull(players.get(4).getCurrentMediaItem());
        assertNull(players.get(4).getPlayerError());
        // At least one failure was shown to the user as a toast carrying the error's code name.
        assertTrue(ShadowToast.showedToast("视频播放错误: Source error"));

        show(adapter, "ftp://127.0.0.1/e.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        // Replacing the data released all five earlier players, giving 5; the one just bound is
        // still live. releaseAllPlayers then releases it, giving 6.
        assertEquals(5, released.get());
        adapter.releaseAllPlayers();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, released.get());
    }
}
