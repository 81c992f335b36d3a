/*
 * Hosts the two top-level pages in one container and swaps between them with fragment replace
 * transactions from two bottom buttons.
 */
package com.velbedex.aidatashop;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velbedex.aidatashop.ui.mine.MineFragment;
import com.velbedex.aidatashop.ui.video.VideoFragment;

/**
 * 主页：底部两个按钮切换设备页和我的页面
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnDevices).setOnClickListener(v -> show(new VideoFragment()));
        findViewById(R.id.btnMine).setOnClickListener(v -> show(new MineFragment()));
        // Only on a fresh start; after recreation the fragment manager restores the fragment that
        // was shown, and a new one would replace it.
        if (savedInstanceState == null) {
            show(new VideoFragment());
        }
    }

    /**
     * Each tap passes a new fragment instance, so a page does not keep its state when the user
     * switches away and back.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }
}
