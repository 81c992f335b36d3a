package com.velbedex.aidatashop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.velbedex.aidatashop.model.ParentUser;
import com.velbedex.aidatashop.utils.SharedPreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the app's tests: the stored user, the main screen, waiting for Retrofit. */
final class AppTestSupport {
    /** Parents of school.json: 王芳 of school 1, 李强 of school 1, and one of a school the server does not know. */
    static final String WANG = "{\"parentName\":\"王芳\",\"phone\":\"13800000001\",\"schoolId\":1}";
    /**
     * The school id 99 is one the server does not know; the device list request for this parent
     * gets a 404 (see DeviceListTest).
     */
    static final String LI = "{\"parentName\":\"李强\",\"phone\":\"13800000002\",\"schoolId\":1}";
    static final String NO_SCHOOL = "{\"parentName\":\"赵六\",\"phone\":\"13800000009\",\"schoolId\":99}";

    private AppTestSupport() {
    }

    /**
     * This goes through SharedPreferencesUtil, so the app reads the user back the same way it does
     * outside tests.
     */
    static void storeUser(String json) {
        new SharedPreferencesUtil(RuntimeEnvironment.getApplication())
                .saveParentUser(new Gson().fromJson(json, ParentUser.class));
    }

    /**
     * The user is stored before setup(), so it is already there when the activity is created,
     * started and resumed.
     */
    static MainActivity main(String userJson) {
        storeUser(userJson);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Idles the main looper until the condition holds (Retrofit answers on it), or fails after 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // This uses wall-clock time because Retrofit's call runs on a real thread, and idling the
        // looper alone never brings its answer.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The timeout is checked after the condition, so an answer posted just before the
            // deadline still counts.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The sleep gives the network thread time to post its callback before the looper
                // is idled again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Counts exact matches only; a path never requested gives 0.
     */
    static long count(List<String> paths, String path) {
        return paths.stream().filter(path::equals).count();
    }
}
