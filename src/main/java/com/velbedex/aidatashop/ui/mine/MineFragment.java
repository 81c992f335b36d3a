/*
 * Shows the signed-in parent's name and phone, read from stored preferences, and routes taps on
 * the profile screen's entries. Taps open the password-change or leave-application screens, show a
 * toast for the notification, help and about entries, or begin logout. onCreateView builds the
 * layout and then caches the views, fills them and attaches listeners, in that order, because the
 * later two steps use the fields the first one sets. Logout asks for confirmation, clears the
 * stored user and restarts at the login screen in a fresh task.
 */
package com.velbedex.aidatashop.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.velbedex.aidatashop.ChangePasswordActivity;
import com.velbedex.aidatashop.LeaveApplicationActivity;
import com.velbedex.aidatashop.LoginActivity;
import com.velbedex.aidatashop.R;
import com.velbedex.aidatashop.model.ParentUser;
import com.velbedex.aidatashop.utils.SharedPreferencesUtil;

/**
 * 我的页面Fragment
 */
public class MineFragment extends Fragment {
    
    // UI组件
    private ImageView ivAvatar;
    private TextView tvUsername;
    private TextView tvMobile;
    private TextView tvDeptName;
    private Button btnLogout;
    private LinearLayout llSettings;
    private LinearLayout llNotifications;
    private LinearLayout llHelp;
    private LinearLayout llAbout;
    private LinearLayout llLeaveApply;
    
    // 偏好设置工具类
    private SharedPreferencesUtil prefsUtil;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        // Created before loadUserInfo runs, because that method reads the stored user through this
        // helper.
        prefsUtil = new SharedPreferencesUtil(requireContext());
        // Must come before loadUserInfo and setClickListeners, which call methods on these fields;
        // if they ran first they would throw a NullPointerException.
        initViews(view);
        loadUserInfo();
        setClickListeners();
        return view;
    }

    /**
     * Each id must exist in fragment_mine; a missing one leaves its field null and the later
     * setText or setOnClickListener call throws.
     */
    private void initViews(View view) {
        ivAvatar = view.findViewById(R.id.ivAvatar);
        tvUsername = view.findViewById(R.id.tvUsername);
        tvMobile = view.findViewById(R.id.tvMobile);
        tvDeptName = view.findViewById(R.id.tvDeptName);
        btnLogout = view.findViewById(R.id.btnLogout);
        llSettings = view.findViewById(R.id.llSettings);
        llNotifications = view.findViewById(R.id.llNotifications);
        llHelp = view.findViewById(R.id.llHelp);
        llAbout = view.findViewById(R.id.llAbout);
        llLeaveApply = view.findViewById(R.id.llLeaveApply);
    }

    private void loadUserInfo() {
        // With no stored user, the views keep whatever text and image the layout gives them, and
        // nothing is cleared.
        ParentUser user = prefsUtil.getParentUser();
        if (user != null) {
            tvUsername.setText(user.getParentName());
            tvMobile.setText(user.getPhone());
            // The department line is always blanked rather than filled from the user record.
            tvDeptName.setText("");
            // Glide.with(this) ties the load to the fragment's lifecycle, so it is dropped if the
            // fragment goes away; the image is always the bundled default avatar.
            Glide.with(this).load(R.drawable.default_avatar).into(ivAvatar);
        }
    }

    private void setClickListeners() {
        // 退出登录
        btnLogout.setOnClickListener(v -> {
            showLogoutDialog();
        });

        // 设置（修改密码）
        llSettings.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
            startActivity(intent);
        });
        
        // 请假申请
        llLeaveApply.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), LeaveApplicationActivity.class);
            startActivity(intent);
        });

        // 消息通知
        llNotifications.setOnClickListener(v -> {
            Toast.makeText(getContext(), "消息通知", Toast.LENGTH_SHORT).show();
        });

        // 帮助中心
        llHelp.setOnClickListener(v -> {
            Toast.makeText(getContext(), "帮助中心", Toast.LENGTH_SHORT).show();
        });

        // 关于我们
        llAbout.setOnClickListener(v -> {
            Toast.makeText(getContext(), "关于我们", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * The cancel button gets a null listener, so it only dismisses the dialog; the logout runs
     * only from the confirm button.
     */
    private void showLogoutDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_logout_title)
                .setMessage(R.string.dialog_logout_message)
                .setPositiveButton(R.string.dialog_confirm, (dialog, which) -> {
                    performLogout();
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    private void performLogout() {
        // The stored user is removed before the login screen starts, so nothing from the old
        // session is left in preferences.
        prefsUtil.clearParentUser();

        // 跳转到登录页面
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK finishes every activity in the task, so Back from the login
        // screen cannot return to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // 关闭当前Activity
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
