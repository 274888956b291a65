/*
 * Resizes an alert dialog to 94% of the width and 90% of the height of the activity's visible
 * display area.
 */
package com.priroria.firstmission;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;

final class DialogSizing {
    static void expand(Activity activity, AlertDialog dialog) {
        if (dialog.getWindow() == null) return;
        Rect visible = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        // Leaves the size alone when the dialog has no window or the visible frame is empty.
        if (visible.width() <= 0 || visible.height() <= 0) return;
        dialog.getWindow().setLayout(Math.round(visible.width() * .94f), Math.round(visible.height() * .90f));
    }
}
