package com.norrito.camera;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brasarel.ui.BrasaRelDashboardTile;

/**
 * The About screen: a BrasaRelCard with the app's name (set from layout attributes) and its
 * copyable version (set here from the package).
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        BrasaRelDashboardTile version = findViewById(R.id.about_version);
        try {
            version.setValue(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
