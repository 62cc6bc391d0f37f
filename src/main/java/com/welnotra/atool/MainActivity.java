/*
 * Hosts a bottom-navigation shell that swaps three tab fragments into one container. onCreate
 * first applies the saved theme, then sets up crash logging, the layout, the nav listener and an
 * update check. The theme step must run before the view is inflated so the chosen style takes
 * effect. Every tab change goes through showTab, which builds a fresh fragment and replaces
 * whatever was shown.
 */
package com.welnotra.atool;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welnotra.atool.Preferences.MemoryFloat;
import com.welnotra.atool.Preferences.PreferencesDialogFragment;
import com.welnotra.atool.Utils.AppUpdate;
import com.welnotra.atool.Utils.CrashLogger;
import com.welnotra.atool.ui.EditFragment;
import com.welnotra.atool.ui.FeaturesFragment;
import com.welnotra.atool.ui.SettingsFragment;

/**
 * 启动页：底部导航切换 功能 / 编辑 / 设置 三个页面
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applySavedTheme();
        super.onCreate(savedInstanceState);
        CrashLogger.init(this);
        // Crash logs are moved only when all-files access is already held; CrashLogger.init above
        // runs either way.
        if (CrashLogger.hasAllFilesAccess(this)) {
            CrashLogger.migrateCrashLogs();
        }
        setContentView(R.layout.activity_main);
        MemoryFloat.apply(this);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
        // The listener is attached before the initial selection so that setSelectedItemId below
        // fires showTab and loads the features tab.
        bottomNav.setOnItemSelectedListener(this::showTab);
        // On recreation the fragment manager restores the fragment that was shown, so selecting a
        // tab again here would replace it with a new one.
        if (savedInstanceState == null) {
            bottomNav.setSelectedItemId(R.id.nav_features);
        }
        AppUpdate.checkForUpdate(this);
    }

    // 与 CustomActivity 相同：在 super.onCreate 之前套用保存的主题
    private void applySavedTheme() {
        SharedPreferences sp = getSharedPreferences(PreferencesDialogFragment.PREFS_NAME, MODE_PRIVATE);
        String themeName = sp.getString(PreferencesDialogFragment.THEME_KEY, PreferencesDialogFragment.DEFAULT_THEME);
        // An unknown or stale theme name falls back to AppTheme_Indigo instead of failing.
        setTheme(PreferencesDialogFragment.THEME_MAP.getOrDefault(themeName, R.style.AppTheme_Indigo));
    }

    private boolean showTab(@NonNull MenuItem item) {
        int id = item.getItemId();
        Fragment fragment = null;
        if (id == R.id.nav_features) {
            fragment = new FeaturesFragment();
        } else if (id == R.id.nav_edit) {
            fragment = new EditFragment();
        } else if (id == R.id.nav_settings) {
            fragment = new SettingsFragment();
        }
        // Returning false for an unrecognized item leaves the navigation selection unchanged.
        if (fragment == null) return false;
        // replace removes the previous tab's fragment, so switching tabs never keeps more than one
        // tab alive in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment, fragment)
                .commit();
        return true;
    }
}
