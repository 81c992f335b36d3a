/*
 * Lets the signed-in parent change their password. On submit it reads three fields and checks them
 * locally. It then sends the old and new passwords, with the phone of the user saved at login, to
 * the change-password endpoint. The Retrofit callback runs on the main thread, as ApiService sets
 * it up, so it can show toasts and close the screen directly. A reply counts as success only when
 * the HTTP call succeeded, a body was parsed and its code is 0. Any other code shows the server's
 * own message, and HTTP or transport failures show the generic network error.
 */
package com.velbedex.aidatashop;

import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velbedex.aidatashop.network.ApiService;
import com.velbedex.aidatashop.utils.SharedPreferencesUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 修改密码（我的页面的“设置”）
 */
public class ChangePasswordActivity extends AppCompatActivity {
    private static final String TAG = "ChangePasswordActivity";
    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        etOldPassword = findViewById(R.id.etOldPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        findViewById(R.id.btnSubmit).setOnClickListener(v -> submit());
    }

    /**
     * Nothing is sent unless all three fields are non-empty and the new password equals its
     * confirmation. Passwords are not trimmed, so leading or trailing spaces count as characters.
     */
    private void submit() {
        String oldPassword = etOldPassword.getText().toString();
        String newPassword = etNewPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();
        if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(this, R.string.password_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(this, R.string.password_mismatch, Toast.LENGTH_SHORT).show();
            return;
        }
        // The phone tells the server which account to change. It comes from the user stored by
        // SharedPreferencesUtil, not from a field on this screen.
        String phone = new SharedPreferencesUtil(this).getParentUser().getPhone();
        ApiService.Factory.getInstance().changePassword(phone, oldPassword, newPassword).enqueue(
                new Callback<com.velbedex.aidatashop.model.R<Object>>() {
            @Override
            public void onResponse(Call<com.velbedex.aidatashop.model.R<Object>> call,
                    Response<com.velbedex.aidatashop.model.R<Object>> response) {
                com.velbedex.aidatashop.model.R<Object> body = response.body();
                // A non-2xx status and an unparsed body both end here with the same generic error;
                // only the log shows the HTTP code.
                if (!response.isSuccessful() || body == null) {
                    Log.e(TAG, "修改密码响应失败: " + response.code());
                    Toast.makeText(ChangePasswordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                } else if (body.getCode() == 0) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.password_changed, Toast.LENGTH_SHORT).show();
                    // The screen closes only on success, so after a refusal such as a wrong old
                    // password the typed values stay for another try.
                    finish();
                } else {
                    Toast.makeText(ChangePasswordActivity.this, body.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<com.velbedex.aidatashop.model.R<Object>> call, Throwable t) {
                Log.e(TAG, "修改密码请求异常", t);
                Toast.makeText(ChangePasswordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
