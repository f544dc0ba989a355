// Stand-in for the Play In-App Updates library's manager: with no store to ask, the installed
// version (from PackageManager) is the newest one.
package com.google.android.play.core.appupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {
    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        TaskCompletionSource<AppUpdateInfo> source = new TaskCompletionSource<>();
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            source.setResult(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, (int) installed));
        } catch (PackageManager.NameNotFoundException e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
