/*
 * Entry screen that signs a parent in with phone and password. On creation it first looks for a
 * user saved by SharedPreferencesUtil. If one exists, it opens the main screen and finishes before
 * any layout is set. Otherwise a successful login stores the returned user and then opens the main
 * screen the same way. Other screens later read that stored user for the phone.
 */
package com.velbedex.aidatashop;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velbedex.aidatashop.model.ParentUser;
import com.velbedex.aidatashop.network.ApiService;
import com.velbedex.aidatashop.utils.SharedPreferencesUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 登录页面（启动页）：已保存用户时直接进入主页
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private EditText etPhone;
    private EditText etPassword;
    private SharedPreferencesUtil prefsUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefsUtil = new SharedPreferencesUtil(this);
        // Returning here skips setContentView, so the field views are never looked up and stay
        // null in this path.
        if (prefsUtil.getParentUser() != null) {
            startMain();
            return;
        }
        setContentView(R.layout.activity_login);
        etPhone = findViewById(R.id.etPhone);
        etPassword = findViewById(R.id.etPassword);
        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        // Only the phone is trimmed; the password is sent exactly as typed.
        String phone = etPhone.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (phone.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        ApiService.Factory.getInstance().login(phone, password).enqueue(
                new Callback<com.velbedex.aidatashop.model.R<ParentUser>>() {
            @Override
            public void onResponse(Call<com.velbedex.aidatashop.model.R<ParentUser>> call,
                    Response<com.velbedex.aidatashop.model.R<ParentUser>> response) {
                com.velbedex.aidatashop.model.R<ParentUser> body = response.body();
                if (!response.isSuccessful() || body == null) {
                    Log.e(TAG, "登录响应失败: " + response.code());
                    Toast.makeText(LoginActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                } else if (body.getCode() == 0) {
                    // The user is saved before the main screen starts, so whatever it opens can
                    // already read it. The same stored copy is what the next launch finds in
                    // onCreate.
                    prefsUtil.saveParentUser(body.getData());
                    startMain();
                } else {
                    // Refusals such as a wrong password show the server's message and leave the
                    // screen open for another try.
                    Toast.makeText(LoginActivity.this, body.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<com.velbedex.aidatashop.model.R<ParentUser>> call, Throwable t) {
                Log.e(TAG, "登录请求异常", t);
                Toast.makeText(LoginActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Finishing removes the login screen from the back stack, so Back from the main screen does
     * not return to it.
     */
    private void startMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
