/*
 * Binds AlarmAdapter and FaceImageAdapter rows directly, with no RecyclerView, to check their
 * texts and image handling. records reads the school.json resource that SchoolApiServer serves and
 * turns one named array into model objects, so rows are checked against the same data the server
 * gives the app. bind creates a holder with a FrameLayout parent and binds one position.
 * rebindBeforeTheLoadEnds binds a holder to a record with a picture and then at once to one
 * without, then waits, so a late answer for the first picture would have time to land in the
 * reused row.
 */
package com.velbedex.aidatashop;

import static com.velbedex.aidatashop.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velbedex.aidatashop.adapter.AlarmAdapter;
import com.velbedex.aidatashop.adapter.FaceImageAdapter;
import com.velbedex.aidatashop.model.Alarm;
import com.velbedex.aidatashop.model.FaceImage;
import com.velbedex.aidatashop.server.SchoolApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Alarm and face rows, with the records of the school API stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class RowAdaptersTest {

    /**
     * Parses the whole resource each call; name picks the top-level array and type gives Gson the
     * element class.
     */
    private static <T> List<T> records(String name, TypeToken<List<T>> type) {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                SchoolApiServer.class.getResourceAsStream("school.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        return new Gson().fromJson(data.get(name), type.getType());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static View bind(RecyclerView.Adapter adapter, int position) {
        // View type 0 and a throwaway parent are enough, because each holder is bound on its own.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Binds one row to a picture on the server, then at once to the record without one. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static View rebindBeforeTheLoadEnds(RecyclerView.Adapter adapter) throws InterruptedException {
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // Starts a picture load for position 0 and then at once rebinds the same holder to
        // position 1, as recycling does.
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        // Forty rounds of 50 ms, about 2 s, idling the main looper each time so a late load result
        // gets its chance to be applied.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return holder.itemView;
    }

    private static int drawableRes(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void alarmRows_preferNewFields_fallBackToOldOnes() {
        AlarmAdapter adapter = new AlarmAdapter();
        // Uses the alarms array from the same data the server serves.
        adapter.updateData(records("alarms", new TypeToken<List<Alarm>>() { }));

        View first = bind(adapter, 0);
        assertEquals("陌生人识别", text(first, R.id.tvType));
        assertEquals("DeviceSN: CAM-0002", text(first, R.id.tvEvent));
        assertEquals("2024-06-02 10:15:00", text(first, R.id.tvTime));

        // The second record ends with the error drawable as well as its own type, device text and
        // time.
        View second = bind(adapter, 1);
        assertEquals("越界告警", text(second, R.id.tvType));
        assertEquals("DeviceSN: NULL", text(second, R.id.tvEvent));
        assertEquals("2024-06-02 11:00:00", text(second, R.id.tvTime));
        assertEquals(R.drawable.ic_image_error, drawableRes(second, R.id.ivAlarm));
    }

    @Test
    public void rowsWithoutImage_dropTheRecycledRowsPendingLoad() throws Exception {
        SchoolApiServer server = SchoolApiServer.start();
        AlarmAdapter alarms = new AlarmAdapter();
        // The first record's image is a full URL on the running server and the second has an empty
        // image, so the reused row must end with the error drawable, not the late picture.
        alarms.updateData(new Gson().fromJson("[{\"image_url\":\"" + server.url() + "alarm_1.png?row=pending\"},{\"image\":\"\"}]",
                new TypeToken<List<Alarm>>() { }.getType()));
        assertEquals(R.drawable.ic_image_error, drawableRes(rebindBeforeTheLoadEnds(alarms), R.id.ivAlarm));

        // The same check for faces, where the first path is relative and the second is empty.
        FaceImageAdapter faces = new FaceImageAdapter(new Gson().fromJson("[{\"faceimge\":\"/face_1.png?row=pending\"},{\"faceimge\":\"\"}]",
                new TypeToken<List<FaceImage>>() { }.getType()));
        assertEquals(R.drawable.ic_image_error, drawableRes(rebindBeforeTheLoadEnds(faces), R.id.ivFace));
    }

    @Test
    public void faceRows_loadRelativePathFromBaseUrl_emptyPathShowsError() throws Exception {
        SchoolApiServer server = SchoolApiServer.start();
        // The server is started first so the relative path has a base to load from.
        FaceImageAdapter adapter = new FaceImageAdapter(records("faces", new TypeToken<List<FaceImage>>() { }));

        View first = bind(adapter, 0);
        assertEquals("王小明", text(first, R.id.tvName));
        assertEquals("2024-06-01 08:30:00", text(first, R.id.tvUpdateTime));
        // The relative path was requested from the server, showing that the row resolved it
        // against the base URL.
        waitFor(() -> server.served().contains("/face_1.png"));

        View second = bind(adapter, 1);
        assertEquals("李小红", text(second, R.id.tvName));
        // An empty path gives the error drawable.
        assertEquals(R.drawable.ic_image_error, drawableRes(second, R.id.ivFace));
    }
}
