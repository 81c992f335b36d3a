/*
 * Robolectric tests that drive the sign-in, main, mine, change-password and leave screens against
 * a local HTTP server started for each test. They check both the toasts shown and what reached the
 * server. Requests are counted by path before and after each action, which shows that a form
 * failing its local checks sends nothing. Server replies arrive on the main looper, which
 * AppTestSupport.waitFor idles until a condition holds. Clicks that only toast are checked at
 * once.
 */
package com.velbedex.aidatashop;

import static com.velbedex.aidatashop.AppTestSupport.LI;
import static com.velbedex.aidatashop.AppTestSupport.WANG;
import static com.velbedex.aidatashop.AppTestSupport.count;
import static com.velbedex.aidatashop.AppTestSupport.main;
import static com.velbedex.aidatashop.AppTestSupport.storeUser;
import static com.velbedex.aidatashop.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velbedex.aidatashop.server.SchoolApiServer;
import com.velbedex.aidatashop.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Sign-in, the mine page and the screens it opens, against the school API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    /**
     * Started before each test; its request log, stored passwords and stored leaves are what the
     * asserts read.
     */
    private SchoolApiServer server;

    @Before
    public void startServer() throws Exception {
        server = SchoolApiServer.start();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Stores the user, opens the main screen and switches to the mine page. It then idles the
     * looper so the fragment transaction commits before any view is looked up.
     */
    private MainActivity mine(String user) {
        MainActivity main = main(user);
        main.findViewById(R.id.btnMine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void signIn_emptyFieldSendsNothing_refusalTold_successStoresUserAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Counting from the current log, not from zero, keeps the assert independent of any
        // earlier calls to the same path.
        long before = count(server.requests(), "/api/login");
        type(login, R.id.etPhone, "13800000001");
        // Only the phone is filled, so the local empty check fires and its toast is already there,
        // with no waiting.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());

        type(login, R.id.etPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong password gets a non-zero code, and its message reaches the toast through the
        // refusal branch.
        waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        type(login, R.id.etPassword, "123456");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);
        // Two requests, not three: the click with an empty password sent none.
        assertEquals(before + 2, count(server.requests(), "/api/login"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The stored name and school id can only have come from the successful login reply.
        assertEquals("王芳", new SharedPreferencesUtil(login).getParentUser().getParentName());
        assertEquals(1, new SharedPreferencesUtil(login).getParentUser().getSchoolId());
    }

    @Test
    public void start_withStoredUser_goesStraightToMain() {
        storeUser(WANG);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity finishes inside onCreate when a user is stored, so setup alone leaves it
        // finishing.
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void minePage_showsStoredUser() {
        MainActivity main = mine(WANG);
        assertEquals("王芳", text(main, R.id.tvUsername));
        assertEquals("13800000001", text(main, R.id.tvMobile));
        assertEquals("", text(main, R.id.tvDeptName));
    }

    @Test
    public void minePage_entriesToastTheirTitles() {
        MainActivity main = mine(WANG);
        // Each of these three rows shows its own title as a toast.
        main.findViewById(R.id.llNotifications).performClick();
        main.findViewById(R.id.llHelp).performClick();
        main.findViewById(R.id.llAbout).performClick();
        assertTrue(ShadowToast.showedToast("消息通知"));
        assertTrue(ShadowToast.showedToast("帮助中心"));
        assertTrue(ShadowToast.showedToast("关于我们"));
    }

    @Test
    public void logout_confirmed_clearsUserAndOpensLoginOnClearedTask() {
        MainActivity main = mine(WANG);
        main.findViewById(R.id.btnLogout).performClick();
        // The logout button opens a confirmation dialog; the test presses its positive button to
        // confirm.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(new SharedPreferencesUtil(main).getParentUser());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK empties the back stack, so Back cannot return to the signed-out
        // main screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void changePassword_fromSettings_mismatchSendsNothing_wrongOldTold_successKept() {
        MainActivity main = mine(LI);
        main.findViewById(R.id.llSettings).performClick();
        // The settings row only records the started intent under Robolectric, so the test builds
        // the password screen from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        long before = count(server.requests(), "/api/parent/changePassword");

        type(a, R.id.etOldPassword, "abc123");
        type(a, R.id.etNewPassword, "newpass1");
        type(a, R.id.etConfirmPassword, "newpass2");
        a.findViewById(R.id.btnSubmit).performClick();
        // A mismatched confirmation is refused locally, so this attempt adds no request to the
        // count.
        assertEquals(a.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());

        type(a, R.id.etOldPassword, "wrong");
        type(a, R.id.etConfirmPassword, "newpass1");
        a.findViewById(R.id.btnSubmit).performClick();
        // The wrong old password now passes the local checks and is refused by the server with its
        // message.
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));

        type(a, R.id.etOldPassword, "abc123");
        a.findViewById(R.id.btnSubmit).performClick();
        waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // The server's password for the stored user's phone changed, which shows the request
        // carried that phone.
        assertEquals("newpass1", server.password("13800000002"));
        // Two requests: the wrong-old and the successful attempt; the mismatch sent none.
        assertEquals(before + 2, count(server.requests(), "/api/parent/changePassword"));
    }

    @Test
    public void leaveApplication_emptyReasonSendsNothing_submittedIsStored() {
        MainActivity main = mine(WANG);
        main.findViewById(R.id.llLeaveApply).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        LeaveApplicationActivity a = Robolectric.buildActivity(LeaveApplicationActivity.class, intent).setup().get();
        long before = count(server.requests(), "/api/leave/apply");

        type(a, R.id.etStartDate, "2024-06-03");
        type(a, R.id.etEndDate, "2024-06-04");
        a.findViewById(R.id.btnSubmit).performClick();
        // The reason is still empty, so the form is refused before any request.
        assertEquals(a.getString(R.string.leave_empty), ShadowToast.getTextOfLatestToast());

        type(a, R.id.etReason, "发烧就医");
        a.findViewById(R.id.btnSubmit).performClick();
        waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.leave_submitted), ShadowToast.getTextOfLatestToast());
        // Exactly one request, the filled form; the refused click sent none.
        assertEquals(before + 1, count(server.requests(), "/api/leave/apply"));
        // The newest stored leave is checked field by field to confirm that both the typed values
        // and the stored user's phone reached the server.
        Map<String, String> leave = server.leaves().get(server.leaves().size() - 1);
        assertEquals("13800000001", leave.get("phone"));
        assertEquals("2024-06-03", leave.get("startDate"));
        assertEquals("发烧就医", leave.get("reason"));
    }
}
