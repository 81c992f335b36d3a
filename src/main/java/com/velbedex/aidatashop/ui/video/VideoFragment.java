/*
 * Lists the current user's school devices fetched from the server and acts on taps. Access-control
 * devices get an open-door request, devices with a p2p code open the video playback activity, and
 * any others show a toast. Both network calls go through Retrofit's enqueue, whose callbacks on
 * Android run on the main thread, so they can touch the adapter and show toasts. The schoolId
 * comes from the user stored in preferences, and without that user no request is sent. onDestroy
 * asks the adapter to release its players.
 */
package com.velbedex.aidatashop.ui.video;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.velbedex.aidatashop.R;
import com.velbedex.aidatashop.adapter.DeviceItemAdapter;
import com.velbedex.aidatashop.model.DeviceItem;
import com.velbedex.aidatashop.model.ParentUser;
import com.velbedex.aidatashop.network.ApiService;
import com.velbedex.aidatashop.utils.SharedPreferencesUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 设备列表页面：门禁设备开门，视频设备播放
 */
public class VideoFragment extends Fragment {
    private static final String TAG = "VideoFragment";
    private RecyclerView recyclerView;
    private DeviceItemAdapter adapter;
    private SharedPreferencesUtil prefsUtil;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        // 初始化工具类
        prefsUtil = new SharedPreferencesUtil(requireContext());
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list is filled later, from loadDeviceList's callback, through updateData.
        adapter = new DeviceItemAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnDeviceClickListener(item -> {
            // Access-control devices never reach the p2p check, even if they carry a p2p code.
            if (item.isAccessControlDevice()) {
                openDoor(item.getDeviceSN());
            } else {
                // A null or empty p2p code both count as "no video"; for example, a camera with
                // p2pcode "" gets the toast instead of playback.
                if (item.getP2pcode()==null||item.getP2pcode().isEmpty()) {
                    Toast.makeText(getContext(), "not access control", Toast.LENGTH_SHORT).show();
                } else {
                    openVideoPlayback(item);
                }
            }
        });
        // Started only after the adapter and click listener are in place.
        loadDeviceList();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null if onCreateView never ran, for example when the fragment was
        // destroyed before its view was made.
        if (adapter != null) {
            adapter.releasePlayers();
        }
    }

    /**
     * 加载设备列表
     */
    private void loadDeviceList() {
        ApiService apiService = ApiService.Factory.getInstance();
        // This key is sent with the request alongside the schoolId.
        String secretKey = "YOUR_SECRET_KEY";
        
        // 获取当前用户信息
        ParentUser currentUser = prefsUtil.getParentUser();
        // With no stored user, the method logs, shows a toast and returns without any request.
        if (currentUser == null) {
            Log.e(TAG, "用户信息为空，无法加载设备列表");
            Toast.makeText(getContext(), "please login", Toast.LENGTH_SHORT).show();
            return;
        }
        
        long schoolId = currentUser.getSchoolId();
        Log.d(TAG, "schoolId==" + schoolId);
        Call<com.velbedex.aidatashop.model.R<List<DeviceItem>>> call = apiService.getDevicelist(schoolId, secretKey);
        
        Log.d(TAG, "正在请求设备列表，schoolId: " + schoolId);
        // enqueue returns at once; the list is updated only when the response arrives.
        call.enqueue(new Callback<com.velbedex.aidatashop.model.R<List<DeviceItem>>>() {
            @Override
            public void onResponse(Call<com.velbedex.aidatashop.model.R<List<DeviceItem>>> call,
                    Response<com.velbedex.aidatashop.model.R<List<DeviceItem>>> response) {
                Log.d(TAG, "设备列表请求响应: " + response.code());
                // Success is checked at two levels: an HTTP 2xx status with a parsed body here,
                // then an application code of 0 below.
                if (response.isSuccessful() && response.body() != null) {
                    com.velbedex.aidatashop.model.R<List<DeviceItem>> apiResponse = response.body();
                    Log.d(TAG, "API响应状态码: " + apiResponse.getCode());
                    Log.d(TAG, "API响应消息: " + apiResponse.getMsg());
                    // A non-zero code is only logged, and the adapter keeps its previous data.
                    if (apiResponse.getCode() == 0) { // 0表示成功
                        List<DeviceItem> devices = apiResponse.getData();
                        Log.d(TAG, "获取到 " + devices.size() + " 个设备");
                        
                        // 打印每个设备的详细信息用于调试
                        Gson gson = new Gson();
                        for (int i = 0; i < devices.size(); i++) {
                            DeviceItem device = devices.get(i);
                            String deviceJson = gson.toJson(device);
                            Log.d(TAG, "设备 " + (i + 1) + " 详细信息: " + deviceJson);
                        }
                        
                        // Hands the whole fetched list to the adapter for display.
                        adapter.updateData(devices);
                    } else {
                        Log.e(TAG, "API请求失败，错误码: " + apiResponse.getCode() + ", 消息: " + apiResponse.getMsg());
                    }
                } else {
                    Log.e(TAG, "网络响应失败: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<com.velbedex.aidatashop.model.R<List<DeviceItem>>> call, Throwable t) {
                // Transport failures are only logged; the user sees no message and the list is
                // left unchanged.
                Log.e(TAG, "网络请求异常", t);
            }
        });
    }

    /**
     * 开门
     *
     * @param deviceSN 设备SN
     */
    private void openDoor(String deviceSN) {
        ApiService apiService = ApiService.Factory.getInstance();
        String secretKey = "YOUR_SECRET_KEY";

        // The serial number is sent as given, with no check for null or empty.
        Call<com.velbedex.aidatashop.model.R<Object>> call = apiService.openDoor(deviceSN, secretKey);
        
        Log.d(TAG, "正在发送开门指令，deviceSN: " + deviceSN);
        call.enqueue(new Callback<com.velbedex.aidatashop.model.R<Object>>() {
            @Override
            public void onResponse(Call<com.velbedex.aidatashop.model.R<Object>> call,
                    Response<com.velbedex.aidatashop.model.R<Object>> response) {
                Log.d(TAG, "开门请求响应: " + response.code());
                // Uses the same two-level check as the device list: an HTTP success with a body,
                // then code 0.
                if (response.isSuccessful() && response.body() != null) {
                    com.velbedex.aidatashop.model.R<Object> apiResponse = response.body();
                    Log.d(TAG, "开门API响应状态码: " + apiResponse.getCode());
                    Log.d(TAG, "开门API响应消息: " + apiResponse.getMsg());
                    if (apiResponse.getCode() == 0) { // 0表示成功
                        // the answer may come after the user has left this page
                        if (getContext() != null)
                            Toast.makeText(getContext(), "open the door", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.e(TAG, "开门API请求失败，错误码: " + apiResponse.getCode() + ", 消息: " + apiResponse.getMsg());
                    }
                } else {
                    // An HTTP error is only logged here, with no toast.
                    Log.e(TAG, "开门网络响应失败: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<com.velbedex.aidatashop.model.R<Object>> call, Throwable t) {
                Log.e(TAG, "开门网络请求异常", t);
            }
        });
    }
    
    /**
     * 显示视频播放页面
     *
     * @param item 设备项
     */
    private void openVideoPlayback(DeviceItem item) {
        // Any exception thrown while starting playback is caught, logged and shown to the user in
        // a toast with its message.
        try {
            // 检查 Activity 是否为 AppCompatActivity 类型，如果不是则提示无法打开
            if (getActivity() instanceof AppCompatActivity) {
                // The device's p2p code, name and stream URL are passed to the player screen as
                // they are stored in the item.
                VideoPlayActivity.start(
                        (AppCompatActivity) getActivity(),
                        item.getP2pcode(),
                        item.getDeviceName(),
                        item.getStreamurl()
                );
                Log.d(TAG, "显示视频播放页面，设备ID: " + item.getP2pcode() + ", 设备名称: " + item.getDeviceName() + ", streamurl: " + item.getStreamurl());
            } else {
                Toast.makeText(getContext(), "无法打开播放页", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "显示视频播放页面失败", e);
            Toast.makeText(getContext(), "显示视频播放页面失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
