// Stand-in for the WVersionManager update checker: reads {"version_code": N, "content": "text"} and offers the update.
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WVersionManager {
    private final Activity activity;
    private String url;
    private boolean cancelable = true;

    public WVersionManager(Activity activity) {
        this.activity = activity;
    }

    public void setVersionContentUrl(String url) {
        this.url = url;
    }

    public void setDialogCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** Fetches the update document in the background; offers the update when its version code is above the app's. */
    public void checkVersion() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    } finally {
                        connection.disconnect();
                    }
                    final JSONObject doc = new JSONObject(out.toString("UTF-8"));
                    int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    if (doc.getInt("version_code") > current) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(doc.optString("content"));
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("WVersionManager", "update check failed", e);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The library's dialog also offers "Ignore this version" and a reminder that waits a set time
     * before asking again. This stub shows only "Update now" and a "Later" button that just closes
     * the dialog, and it remembers nothing between checks.
     */
    private void showDialog(String content) {
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle("New update available")
                .setMessage(content)
                .setCancelable(cancelable)
                .setPositiveButton("Update now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
