/*
 * Checks the device list on MainActivity against a SchoolApiServer started fresh before each test:
 * loadedList logs in as WANG and waits until all four rows are bound and laid out, row finds one
 * by its shown name, and assertRow checks its status text, icon resource, control button and
 * player. Other tests click rows and buttons and read the server's recorded openings and requests,
 * the toasts and the VideoFragment log. One test builds a DeviceItemAdapter alone in a short
 * RecyclerView to check that players of scrolled-away rows are released. The tall w400dp-h1000dp
 * screen leaves room for every row at once, which row() needs because it only searches laid-out
 * children.
 */
package com.velbedex.aidatashop;

import static com.velbedex.aidatashop.AppTestSupport.NO_SCHOOL;
import static com.velbedex.aidatashop.AppTestSupport.WANG;
import static com.velbedex.aidatashop.AppTestSupport.main;
import static com.velbedex.aidatashop.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.velbedex.aidatashop.adapter.DeviceItemAdapter;
import com.velbedex.aidatashop.model.DeviceItem;
import com.velbedex.aidatashop.server.SchoolApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The device list (VideoFragment in MainActivity) against the school API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class DeviceListTest {
    private SchoolApiServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test, so openings and requests never carry over from an earlier test.
        server = SchoolApiServer.start();
    }

    /** The list of 王芳's school once all its rows are laid out. */
    private static RecyclerView loadedList() {
        RecyclerView list = main(WANG).findViewById(R.id.recyclerView);
        // Both counts are needed: the adapter can report four items before their views exist, and
        // row() only searches child views.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() == 4);
        return list;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by the text they show, not by adapter position, so the checks do
            // not depend on the server's order.
            if (name.equals(((TextView) row.findViewById(R.id.tvDeviceName)).getText().toString())) {
                return row;
            }
        }
        // Also reached when a row exists in the data but has not been laid out yet.
        throw new AssertionError("no row " + name);
    }

    private static void assertRow(View row, String status, int icon, int control, int player) {
        assertEquals(status, ((TextView) row.findViewById(R.id.tvDeviceStatus)).getText().toString());
        // Compares the resource id the drawable was created from, so the check holds whatever the
        // icon looks like.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.ivDeviceIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(control, row.findViewById(R.id.btnControl).getVisibility());
        assertEquals(player, row.findViewById(R.id.player_view).getVisibility());
    }

    @Test
    public void listShowsTheSchoolsDevicesWithStatusIconsAndControls() {
        RecyclerView list = loadedList();
        // Only the door lock gets the control button, only the online camera shows a player, and
        // the offline and unknown-status cameras show neither.
        assertRow(row(list, "东门门禁"), "online", R.drawable.ic_lock, View.VISIBLE, View.GONE);
        assertRow(row(list, "教室摄像头"), "offline", R.drawable.ic_video, View.GONE, View.GONE);
        assertRow(row(list, "操场摄像头"), "online", R.drawable.ic_video, View.GONE, View.VISIBLE);
        assertRow(row(list, "走廊摄像头"), "未知", R.drawable.ic_video, View.GONE, View.GONE);
    }

    @Test
    public void doorControlOpensTheDoor() {
        RecyclerView list = loadedList();
        // Counted first, so openings from earlier loads in the same server do not affect the
        // check.
        int before = server.openings().size();
        row(list, "东门门禁").findViewById(R.id.btnControl).performClick();
        waitFor(() -> ShadowToast.showedToast("open the door"));
        assertEquals(before + 1, server.openings().size());
        // The entry at the old size is the one this click added.
        assertEquals("DOOR-0001", server.openings().get(before));
    }

    @Test
    public void doorAnswerAfterLeavingThePage_isNotShown() {
        RecyclerView list = loadedList();
        MainActivity activity = (MainActivity) list.getContext();
        // Clicking the row itself sends the door request, then the page is left before the answer
        // arrives.
        row(list, "东门门禁").performClick();
        activity.findViewById(R.id.btnMine).performClick();
        // Runs the fragment switch now, so the answer arrives after the list fragment has gone.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Waits for the logged answer, proving the request completed; the check below then shows
        // no toast came from the departed fragment.
        waitFor(() -> ShadowLog.getLogsForTag("VideoFragment").stream().anyMatch(log -> log.msg.startsWith("开门请求响应")));
        assertEquals("DOOR-0001", server.openings().get(server.openings().size() - 1));
        assertFalse(ShadowToast.showedToast("open the door"));
    }

    @Test
    public void rowsScrolledAwayReleaseTheirPlayers() {
        // A bare Activity and adapter, with no server, so only the adapter's own view recycling is
        // tested.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        DeviceItemAdapter adapter = new DeviceItemAdapter();
        list.setAdapter(adapter);
        List<DeviceItem> cameras = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Twelve cameras, each with its own stream URL; only player release is checked, so
            // nothing needs to be served.
            cameras.add(new Gson().fromJson("{\"deviceId\":" + i + ",\"deviceName\":\"cam\",\"streamurl\":\"http://127.0.0.1:1/"
                    + i + ".m3u8\"}", DeviceItem.class));
        }
        adapter.updateData(cameras);
        // The 300-pixel height of layout() fits only a few rows, so scrolling further later
        // recycles the first row.
        layout(list);
        AtomicBoolean released = new AtomicBoolean();
        ((ExoPlayer) ((PlayerView) list.getChildAt(0).findViewById(R.id.player_view)).getPlayer())
                .addAnalyticsListener(new AnalyticsListener() {
                    @Override
                    public void onPlayerReleased(EventTime eventTime) {
                        released.set(true);
                    }
                });
        // Scrolls one position at a time with a layout after each, so rows leave the screen one by
        // one as when a user scrolls.
        for (int i = 1; i < cameras.size(); i++) {
            list.scrollToPosition(i);
            layout(list);
        }
        // Runs work that the scroll left on the main looper before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(released.get());
        // Releases the players of the rows still shown, so none outlive the test.
        adapter.releasePlayers();
    }

    private static void layout(View view) {
        // Exact 400 by 300 specs, so the layout does not depend on the Robolectric screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
    }

    @Test
    public void cameraWithNoCode_toldNotAccessControl() {
        RecyclerView list = loadedList();
        // The corridor camera has no door code, so a row click is refused with a toast.
        row(list, "走廊摄像头").performClick();
        assertEquals("not access control", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedList_leavesTheListAsItWas() {
        RecyclerView list = main(NO_SCHOOL).findViewById(R.id.recyclerView);
        // The server refuses the NO_SCHOOL user with 404, and the fragment logs the code.
        waitFor(() -> ShadowLog.getLogsForTag("VideoFragment").stream()
                .anyMatch(log -> log.msg.startsWith("API请求失败，错误码: 404")));
        // The adapter was set before the request and keeps zero rows after the refusal.
        assertNotNull(list.getAdapter());
        assertEquals(0, list.getAdapter().getItemCount());
        // Shows that the request was really made, not skipped.
        assertTrue(server.requests().contains("/api/device/list"));
    }
}
