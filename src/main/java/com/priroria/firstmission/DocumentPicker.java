/*
 * Opens a document request, preferring a documents UI package installed as a system app and
 * otherwise using the original intent.
 */
package com.priroria.firstmission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

final class DocumentPicker {
    static Intent route(Activity activity, Intent request) {
        // Prefer the system document picker when it is installed as a system app
        for (String pkg : new String[]{"com.android.documentsui", "com.google.android.documentsui"}) try {
            // A package that is present but not a system or updated system app is skipped.
            if ((activity.getPackageManager().getApplicationInfo(pkg, 0).flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0)
                continue;
            Intent explicit = new Intent(request).setPackage(pkg);
            ResolveInfo resolved = activity.getPackageManager().resolveActivity(explicit, 0);
            // The explicit intent is used only if that package resolves it to an exported
            // activity; otherwise the next package is tried.
            if (resolved != null && resolved.activityInfo != null && resolved.activityInfo.exported)
                return explicit;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return request;
    }

    static void open(Activity activity, Intent request, int requestCode) {
        Intent routed = route(activity, request);
        try {
            activity.startActivityForResult(routed, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            // If the unchanged request itself failed, the exception is rethrown; only a failed
            // explicit route is retried with the original request.
            if (routed == request) throw e;
            activity.startActivityForResult(request, requestCode);
        }
    }
}
