/*
 * Submits a leave request for the signed-in parent. It reads the start date, end date and reason,
 * trims them and checks that none is empty, then posts them with the stored user's phone. The
 * reply is handled in three ways. Code 0 shows a confirmation and closes the screen. Any other
 * code shows the server's message and keeps the form. An HTTP or transport failure shows the
 * generic network error.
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
 * 请假申请：开始日期、结束日期、请假原因
 */
public class LeaveApplicationActivity extends AppCompatActivity {
    private static final String TAG = "LeaveApplicationActivity";
    private EditText etStartDate;
    private EditText etEndDate;
    private EditText etReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_application);
        etStartDate = findViewById(R.id.etStartDate);
        etEndDate = findViewById(R.id.etEndDate);
        etReason = findViewById(R.id.etReason);
        findViewById(R.id.btnSubmit).setOnClickListener(v -> submit());
    }

    /**
     * Trimming makes a field of only spaces count as empty. The dates are sent as typed: the
     * format is not checked, nor whether the end comes after the start.
     */
    private void submit() {
        String startDate = etStartDate.getText().toString().trim();
        String endDate = etEndDate.getText().toString().trim();
        String reason = etReason.getText().toString().trim();
        if (startDate.isEmpty() || endDate.isEmpty() || reason.isEmpty()) {
            Toast.makeText(this, R.string.leave_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        String phone = new SharedPreferencesUtil(this).getParentUser().getPhone();
        ApiService.Factory.getInstance().applyLeave(phone, startDate, endDate, reason).enqueue(
                new Callback<com.velbedex.aidatashop.model.R<Object>>() {
            @Override
            public void onResponse(Call<com.velbedex.aidatashop.model.R<Object>> call,
                    Response<com.velbedex.aidatashop.model.R<Object>> response) {
                com.velbedex.aidatashop.model.R<Object> body = response.body();
                // A non-2xx status or a body Gson could not produce is treated as a network
                // problem, not as a refusal.
                if (!response.isSuccessful() || body == null) {
                    Log.e(TAG, "请假申请响应失败: " + response.code());
                    Toast.makeText(LeaveApplicationActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                } else if (body.getCode() == 0) {
                    Toast.makeText(LeaveApplicationActivity.this, R.string.leave_submitted, Toast.LENGTH_SHORT).show();
                    // Finishing only after the server accepted the request keeps the filled form
                    // open whenever submission fails.
                    finish();
                } else {
                    Toast.makeText(LeaveApplicationActivity.this, body.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<com.velbedex.aidatashop.model.R<Object>> call, Throwable t) {
                Log.e(TAG, "请假申请请求异常", t);
                Toast.makeText(LeaveApplicationActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
