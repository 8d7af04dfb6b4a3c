/*
 * Handles PackageInstaller session results. A pending-user-action status opens the system
 * confirmation screen and leaves the final result to a later broadcast. Otherwise the result goes
 * to UpdateManager: as a catalogue report when the intent names a catalogue package, or else as a
 * self-update result, with failures recorded by version code.
 */
package com.galnerex.tvlauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** PackageInstaller's session result, for self-updates and catalogue installs. */
public class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without a status counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        boolean ok = status == PackageInstaller.STATUS_SUCCESS;
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String pkg = intent.getStringExtra(UpdateManager.EXTRA_CATALOG_PKG);
        if (pkg != null) {
            UpdateManager.reportCatalog(context, pkg, ok, msg);
            return;
        }
        // -1 is recorded when the intent carries no version code.
        if (!ok) UpdateManager.recordFailure(context, intent.getIntExtra(UpdateManager.EXTRA_VERSION_CODE, -1));
        UpdateManager.reportInstallResult(UpdateManager.status(ok ? "installed" : "failed", null, msg));
    }
}
