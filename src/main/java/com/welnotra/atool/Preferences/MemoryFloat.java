package com.welnotra.atool.Preferences;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.util.Locale;

/**
 * 内存监控悬浮窗：应用、可用、总内存，每秒刷新；开关保存在配置文件的 MemoryMonitor 键
 */
public class MemoryFloat {

    public static final String KEY = "MemoryMonitor";

    /** 按配置显示或移除悬浮窗 */
    public static void apply(Activity activity) {
        show(activity, GetProjectCatalogue.readConfig().optInt(KEY, 0) == 1);
    }

    static void show(Activity activity, boolean on) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View old = decor.findViewById(R.id.memory_float_container);
        if (!on) {
            if (old != null) decor.removeView(old);
            return;
        }
        if (old != null) return;
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_memory_float, decor, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        lp.topMargin = lp.rightMargin = (int) (32 * activity.getResources().getDisplayMetrics().density);
        decor.addView(view, lp);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 移除后停止刷新
                if (view.getParent() == null) return;
                refresh(view);
                handler.postDelayed(this, 1000);
            }
        });
    }

    private static void refresh(View view) {
        Runtime rt = Runtime.getRuntime();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) view.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        ((TextView) view.findViewById(R.id.tv_app_memory)).setText("应用: " + mb(rt.totalMemory() - rt.freeMemory()));
        ((TextView) view.findViewById(R.id.tv_available_memory)).setText("可用: " + mb(info.availMem));
        ((TextView) view.findViewById(R.id.tv_total_memory)).setText("总计: " + mb(info.totalMem));
    }

    private static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }
}
