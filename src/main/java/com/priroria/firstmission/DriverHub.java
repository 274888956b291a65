/*
 * Lets the player pick the GPU driver the game will use on its next start, and saves that choice
 * to shared preferences. show scans the installed drivers on a worker thread and then builds the
 * picker on the UI thread in render. Unless the game is running, facts first captures device
 * information before the scan. A pick goes through apply, which either saves a probe-passed driver
 * at once or asks before running an unverified one as a trial. applyConfirmed checks compatibility
 * again off the UI thread, commits the preferences and then calls RendererRecovery.retry. The
 * static driverDialog field points at the open picker, so a finished delete can close it and
 * reopen a fresh one.
 */
package com.priroria.firstmission;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriverHub {
    /**
     * Set by render to the picker it shows. The dismiss listener clears it only while it still
     * holds that same dialog, so closing an older picker cannot null out a newer one.
     */
    static AlertDialog driverDialog;

    static void show(MainActivity activity) {
        // The scan runs on its own thread because it reads the files directory. The list is handed
        // back through activity.ui so that render runs on the UI thread.
        Runnable open = () -> new Thread(() -> {
            List<DriverRegistry.Entry> items = DriverRegistry.scan(activity.getFilesDir());
            activity.driverDiagnostic("DRIVER_SCAN", "installed=" + items.size());
            activity.ui.post(() -> render(activity, items));
        }, "COD4-driver-scan").start();
        // While the game is running, facts would refuse and show a message, so the scan opens
        // directly without capturing device facts.
        if (activity.playing) {
            open.run();
            return;
        }
        facts(activity, open);
    }

    /**
     * Turns off custom_gpu and removes all three driver keys, leaving the system driver selected.
     * commit returns only after the write, so the cleared keys are stored before
     * RendererRecovery.retry is called.
     */
    static void system(MainActivity activity) {
        activity.prefs().edit()
            .putBoolean("custom_gpu", false)
            .remove("driver_directory")
            .remove("driver_label")
            .remove("driver_trial_identity")
            .commit();
        activity.driverDiagnostic("DRIVER_SELECTED", "system");
        RendererRecovery.retry(activity.getFilesDir(), activity.multiplayer);
    }

    /**
     * Takes one of three paths. A driver that passed the probe is saved at once as a non-trial. A
     * driver that even a trial cannot run only shows the blocking reason. Any other driver needs
     * confirmation in a dialog before it is saved as a trial.
     */
    static void apply(MainActivity activity, File directory) {
        if (DriverRegistry.passed(directory)) {
            applyConfirmed(activity, directory, false);
            return;
        }
        String trialBlock = DriverRegistry.trialIncompatibility(directory);
        if (trialBlock != null) {
            activity.message(trialBlock);
            return;
        }
        new AlertDialog.Builder(activity)
            .setTitle(L.t("试用未验证驱动"))
            .setMessage(DriverRegistry.probeStatus(directory) + "\n"
                + L.t("本设备尚未验证可用，可能黑屏或退出。试用失败后下次打开启动器会恢复可用驱动。"))
            .setPositiveButton(L.t("尝试运行"), (dialog, which) ->
                applyConfirmed(activity, directory, true))
            .setNegativeButton(L.t("取消"), null)
            .show();
    }

    /**
     * Compatibility is checked again here on the worker thread, when the choice is saved. A trial
     * needs only trialIncompatibility to return null. A non-trial must also pass incompatibility
     * and DriverRegistry.passed. Any thrown message, including a missing display-name.txt, is
     * posted to the UI as a message.
     */
    static void applyConfirmed(MainActivity activity, File directory, boolean trial) {
        new Thread(() -> {
            try {
                String blocked = trial ? DriverRegistry.trialIncompatibility(directory)
                    : DriverRegistry.incompatibility(directory);
                if (blocked != null) throw new IOException(blocked);
                if (!trial && !DriverRegistry.passed(directory)) {
                    throw new IOException(L.t("请先完成驱动探测。"));
                }
                // The key is written on every save, so a non-trial save stores an empty identity
                // and replaces any identity left by an earlier trial.
                String trialIdentity = trial ? DriverRegistry.identity(directory) : "";
                String label = new String(CompatIO.readAllBytes(new File(directory, "display-name.txt")),
                    StandardCharsets.UTF_8);
                activity.ui.post(() -> {
                    // The renderer slot is set before persistent() is called, so the saved
                    // game_options_v1 string contains the new value.
                    activity.options.nativeValues[GameOptions.RENDERER] = 1;
                    // Each of these values lands together in a single commit. retry and the
                    // success message run only if commit returns true.
                    if (activity.prefs().edit()
                        .putString("driver_directory", directory.getName())
                        .putString("driver_label", label)
                        .putBoolean("custom_gpu", true)
                        .putString("driver_trial_identity", trialIdentity)
                        .putString("game_options_v1", activity.options.persistent())
                        .commit()) {
                        RendererRecovery.retry(activity.getFilesDir(), activity.multiplayer);
                        activity.driverDiagnostic("DRIVER_SELECTED", directory.getName());
                        activity.message(L.t("驱动选择已保存，重启游戏后生效。"));
                    } else {
                        activity.message(L.t("保存失败，请重试。"));
                    }
                });
            } catch (Exception exception) {
                activity.ui.post(() -> activity.message(exception.getMessage()));
            }
        }, "COD4-driver-select").start();
    }

    /**
     * Helper for this dialog that passes the label through L.t, runs action on each click, and
     * appends the button to layout.
     */
    static void button(MainActivity activity, LinearLayout layout, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(L.t(label));
        button.setOnClickListener(value -> action.run());
        layout.addView(button);
    }

    /**
     * This usually runs from a post made by a worker thread, so the activity may already be
     * closing when it arrives. In that case nothing is built.
     */
    static void render(MainActivity activity, List<DriverRegistry.Entry> items) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        boolean custom = activity.prefs().getBoolean("custom_gpu", false);
        // selected is "system" whenever custom_gpu is false. Otherwise it is the stored directory
        // name, or an empty string if that key is missing.
        String selected = custom ? activity.prefs().getString("driver_directory", "") : "system";
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(activity.dp(16.0F), 0, activity.dp(16.0F), 0);
        // The header shows the stored driver_label, falling back to the directory name when no
        // label is saved.
        layout.addView(activity.text(L.t("已选择（下次启动）：") + (selected.equals("system") ? L.t("系统驱动") : activity.prefs().getString("driver_label", selected))
            + "\n" + L.t("外部驱动使用Vulkan/ANGLE；OpenGL ES使用系统驱动。切换在下次启动游戏时生效。"), 13, Color.LTGRAY));
        String lastFailure = activity.prefs().getString("driver_last_failure", "");
        if (!lastFailure.isEmpty()) {
            layout.addView(activity.text(L.t("最近一次失败：") + lastFailure, 12, 0xFFFFB0A0));
        }
        if (activity.playing) {
            layout.addView(activity.text(L.t("当前正在使用：") + activity.activeDriverLabel, 13, activity.GREEN));
        }
        RadioGroup group = new RadioGroup(activity);
        group.setOrientation(RadioGroup.VERTICAL);
        layout.addView(group);
        // Index of the chosen entry in items; -1 stands for the system driver.
        int[] checked = {-1};
        RadioButton system = new RadioButton(activity);
        system.setId(View.generateViewId());
        system.setText(L.t("系统驱动【默认/可恢复】"));
        group.addView(system);
        // The system radio is checked only when selected is "system". If the saved directory is no
        // longer in items, no radio appears checked, yet checked[0] stays -1 and pressing apply
        // saves the system driver.
        if (selected.equals("system")) group.check(system.getId());
        system.setOnClickListener(v -> checked[0] = -1);
        for (int i = 0; i < items.size(); i++) {
            DriverRegistry.Entry entry = items.get(i);
            RadioButton button = new RadioButton(activity);
            button.setId(View.generateViewId());
            // A non-null trial block disables the radio, greys its text and replaces the probe
            // status with the blocking reason. Drivers that have not passed the probe get an extra
            // note instead.
            String trialBlocked = DriverRegistry.trialIncompatibility(entry.directory);
            String detail = trialBlocked != null ? trialBlocked :
                DriverRegistry.probeStatus(entry.directory) + (entry.passed ? "" : " · " + L.t("可手动试用"));
            button.setText(entry.name + " · " + DriverRegistry.family(entry.meta)
                + "\n" + detail);
            button.setEnabled(trialBlocked == null);
            if (!button.isEnabled()) button.setTextColor(Color.GRAY);
            group.addView(button);
            // The entry whose directory name equals the saved directory is checked, and its index
            // seeds checked[0]. For example, a match at i = 2 makes checked[0] = 2.
            if (selected.equals(entry.directory.getName())) {
                group.check(button.getId());
                checked[0] = i;
            }
            // The loop index is copied into an effectively final local so the click lambda can
            // capture it.
            int position = i;
            button.setOnClickListener(v -> checked[0] = position);
            LinearLayout rowButtons = new LinearLayout(activity);
            rowButtons.setOrientation(LinearLayout.HORIZONTAL);
            // Each driver's row of action buttons goes into the RadioGroup itself, right after its
            // radio button.
            group.addView(rowButtons);
            button(activity, rowButtons, "详情 / 探测", () -> details(activity, entry));
            Button delete = new Button(activity);
            delete.setText(L.t("删除已导入驱动"));
            // The delete button is enabled only when DriverRegistry.removable accepts this entry
            // for the currently saved directory and custom flag.
            delete.setEnabled(DriverRegistry.removable(activity.getFilesDir(), entry.directory,
                activity.prefs().getString("driver_directory", ""),
                activity.prefs().getBoolean("custom_gpu", false)));
            rowButtons.addView(delete);
            delete.setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setTitle(L.t("删除已导入驱动")).setMessage(entry.name)
                .setPositiveButton(L.t("删除"), (dialog, which) -> new Thread(() -> {
                    try {
                        DriverRegistry.delete(activity.getFilesDir(), entry.directory,
                            activity.prefs().getString("driver_directory", ""),
                            activity.prefs().getBoolean("custom_gpu", false));
                        activity.ui.post(() -> {
                            if (driverDialog != null) driverDialog.dismiss();
                            show(activity);
                        });
                    } catch (Exception exception) { activity.ui.post(() -> activity.message(exception.getMessage())); }
                }, "COD4-driver-delete").start())
                .setNegativeButton(L.t("取消"), null).show());
        }
        Switch automatic = new Switch(activity);
        automatic.setText(L.t("自动匹配、安装与探测开源驱动"));
        automatic.setChecked(activity.prefs().getBoolean("driver_auto_install", true));
        // The switch saves its state with apply, which writes asynchronously. When autoDrivers
        // exists, it then starts that helper with true or stops it.
        automatic.setOnCheckedChangeListener((button, enabled) -> {
            activity.prefs().edit().putBoolean("driver_auto_install", enabled).apply();
            if (activity.autoDrivers != null) {
                if (enabled) activity.autoDrivers.start(true);
                else activity.autoDrivers.stop();
            }
        });
        layout.addView(automatic);
        // The status text is read once, when the picker is built, and is not refreshed afterwards.
        layout.addView(activity.text(activity.autoDrivers != null ? activity.autoDrivers.status() : "", 13, Color.LTGRAY));
        button(activity, layout, "重新自动匹配与探测", () -> {
            if (activity.autoDrivers != null) activity.autoDrivers.start(true);
        });
        button(activity, layout, "导入Android驱动ZIP", activity::pickDriver);
        button(activity, layout, "内置开源驱动与设备匹配", () -> bundled(activity));
        button(activity, layout, "在线驱动仓库", activity::onlineDrivers);
        button(activity, layout, "GPU与内核信息", () -> profile(activity));
        button(activity, layout, "恢复上次可用驱动", () -> restore(activity));
        button(activity, layout, "仓库设置", () -> new AlertDialog.Builder(activity)
            .setTitle(L.t("仓库设置"))
            .setItems(new String[]{L.t("检查仓库更新"),
                L.t("仓库自动检查"), L.t("签名目录设置")}, (dialog, choice) -> {
                // The list has three choices. Choice 0 checks the repository now, choice 2 opens
                // the signature catalog settings, and choice 1 opens a two-option dialog for the
                // automatic check.
                if (choice == 0) activity.checkDriverCatalog(true);
                else if (choice == 2) activity.signedCatalogSettings();
                else new AlertDialog.Builder(activity).setTitle(L.t("仓库自动检查"))
                    .setSingleChoiceItems(new String[]{L.t("开启 · 每24小时检查一次"),
                        L.t("关闭")}, activity.prefs().getBoolean("driver_auto_check", true) ? 0 : 1,
                        (d, which) -> {
                            activity.prefs().edit().putBoolean("driver_auto_check", which == 0).apply();
                            d.dismiss();
                        }).show();
            }).show());

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        // The three buttons are created with null listeners. Their real handlers are attached
        // after show, because getButton returns the buttons only once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(L.t("GPU驱动"))
            .setView(scroll)
            .setPositiveButton(L.t("应用/切换"), null)
            .setNeutralButton(L.t("恢复系统驱动"), null)
            .setNegativeButton(L.t("关闭"), null).create();
        driverDialog = dialog;
        dialog.setOnDismissListener(value -> { if (driverDialog == dialog) driverDialog = null; });
        dialog.show();
        DialogSizing.expand(activity, dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // checked[0] decides the action. A negative value saves the system driver, and any
            // other value applies items.get(checked[0]).directory.
            if (checked[0] < 0) {
                system(activity);
                activity.message(L.t("驱动选择已保存，重启游戏后生效。"));
            } else apply(activity, items.get(checked[0]).directory);
            // The picker closes right away, while apply may still open a trial confirmation or be
            // saving on its worker thread.
            dialog.dismiss();
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            system(activity);
            dialog.dismiss();
            activity.message(L.t("驱动选择已保存，重启游戏后生效。"));
        });
    }

    /**
     * The summary is built from the driver metadata as indented JSON, a fixed ABI line, the import
     * directory name, and either the entry reason or an integrity-ok text. install-info.json is
     * appended when present. Any failure, such as malformed JSON, is shown as the exception
     * message instead of the dialog.
     */
    static void details(MainActivity activity, DriverRegistry.Entry entry) {
        try {
            String summary = entry.meta.toString(2) + "\nABI: arm64-v8a\n"
                + L.t("导入路径：") + entry.directory.getName() + "\n"
                + (entry.reason == null ? L.t("完整性正常") : entry.reason);
            File install = new File(entry.directory, "install-info.json");
            if (install.isFile()) {
                summary += "\n" + new JSONObject(new String(CompatIO.readAllBytes(install), StandardCharsets.UTF_8)).toString(2);
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(entry.name)
                .setMessage(summary).setPositiveButton(L.t("查看探测结果"), (value, which) -> {
                    // If the probe file cannot be read, a not-yet-probed message is shown instead
                    // of the error.
                    try { activity.message(new String(CompatIO.readAllBytes(DriverRegistry.probeFile(entry.directory)), StandardCharsets.UTF_8)); }
                    catch (Exception exception) { activity.message(L.t("尚未完成探测。")); }
                }).setNegativeButton(L.t("关闭"), null);
            // The button that starts a device compatibility probe is offered only when
            // probeIncompatibility returns null.
            if (DriverRegistry.probeIncompatibility(entry.directory) == null) {
                dialog.setNeutralButton(L.t("检查本设备兼容性"), (value, which) -> activity.probeDriver(entry.directory));
            }
            dialog.show();
        } catch (Exception exception) {
            activity.message(exception.getMessage());
        }
    }

    /**
     * Refuses while the game is running. Otherwise it captures device information on a worker
     * thread and, only if that succeeds, posts next to the UI thread. A failure is shown with
     * exception.toString.
     */
    static void facts(MainActivity activity, Runnable next) {
        if (activity.playing) {
            activity.message(L.t("请返回启动器后检查驱动。"));
            return;
        }
        new Thread(() -> {
            try {
                DriverDevice.capture(activity);
                activity.ui.post(next);
            } catch (Exception exception) { activity.ui.post(() -> activity.message(exception.toString())); }
        }, "COD4-driver-device").start();
    }

    /**
     * Shows the device fingerprint saved by the capture that facts has just run.
     */
    static void profile(MainActivity activity) {
        facts(activity, () -> {
            try {
                activity.message(DriverDevice.read(activity.getFilesDir()).toString(2) + "\n"
                    + L.t("设备信息用于匹配候选；可独立探测，也可手动试用兼容系列的未验证驱动。"));
            } catch (Exception exception) { activity.message(exception.toString()); }
        });
    }

    /**
     * After a fresh device capture, each bundled manifest entry is checked against the fingerprint
     * and the current SDK level. Each row shows its name with either a candidate note or the
     * blocking reason.
     */
    static void bundled(MainActivity activity) {
        facts(activity, () -> {
            try {
                JSONArray entries = DriverBundles.manifest(activity).getJSONArray("entries");
                JSONObject fingerprint = DriverDevice.read(activity.getFilesDir());
                String[] names = new String[entries.length()];
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    // The entry is copied by parsing its JSON text, so adding backend (taken from
                    // family) leaves the manifest entry unchanged.
                    JSONObject metadata = new JSONObject(entry.toString());
                    metadata.put("backend", entry.optString("family"));
                    String reason = DriverResolver.incompatibility(metadata, fingerprint, Build.VERSION.SDK_INT, false);
                    names[i] = entry.getString("name") + " · "
                        + (reason == null ? L.t("匹配候选，待探测") : reason);
                }
                new AlertDialog.Builder(activity).setTitle(L.t("内置开源驱动与设备匹配"))
                    .setItems(names, (dialog, which) -> {
                        try {
                            JSONObject entry = entries.getJSONObject(which);
                            JSONObject metadata = new JSONObject(entry.toString());
                            metadata.put("backend", entry.optString("family"));
                            // The check is run again on click with the same fingerprint. A blocked
                            // entry only shows its reason.
                            String reason = DriverResolver.incompatibility(metadata, fingerprint, Build.VERSION.SDK_INT, false);
                            if (reason != null) { activity.message(reason); return; }
                            new AlertDialog.Builder(activity).setMessage(entry.getString("name") + "\n"
                                + entry.getString("source") + "\n" + L.t("离线安装已校验的Android驱动包，再进行独立探测。"))
                                .setPositiveButton(L.t("安装并探测"), (d, w) -> {
                                    // driverImporting lets one install run at a time. A tap while
                                    // one is running returns silently, and the flag is reset in
                                    // finally whether the install succeeds or throws.
                                    if (!activity.driverImporting.compareAndSet(false, true)) return;
                                    new Thread(() -> {
                                        try {
                                            String directoryName = DriverBundles.install(activity, entry);
                                            // The installed directory is found under gpu-drivers
                                            // in the files directory, using the name returned by
                                            // the install, and is then probed on the UI thread.
                                            File directory = new File(new File(activity.getFilesDir(), "gpu-drivers"), directoryName);
                                            activity.driverDiagnostic("BUNDLED_DRIVER_VERIFIED",
                                                entry.getString("name") + " " + entry.getString("sha256"));
                                            activity.ui.post(() -> activity.probeDriver(directory));
                                        } catch (Exception exception) {
                                            activity.ui.post(() -> activity.message(exception.toString()));
                                        } finally { activity.driverImporting.set(false); }
                                    }, "COD4-bundled-driver").start();
                                }).setNegativeButton(L.t("取消"), null).show();
                        } catch (Exception exception) { activity.message(exception.toString()); }
                    }).show();
            } catch (Exception exception) { activity.message(exception.toString()); }
        });
    }

    /**
     * After a fresh device capture, selects the last-good driver that DriverRegistry.validLastGood
     * returns for this mode, or shows a message when there is none. The trial identity is removed
     * and the prefs are written with apply before retry is called.
     */
    static void restore(MainActivity activity) {
        facts(activity, () -> {
            File lastGood = DriverRegistry.validLastGood(activity.getFilesDir(), activity.multiplayer);
            if (lastGood == null) { activity.message(L.t("没有与本设备匹配的可用驱动记录。")); return; }
            try {
                String label = new String(CompatIO.readAllBytes(new File(lastGood, "display-name.txt")), StandardCharsets.UTF_8);
                activity.options.nativeValues[GameOptions.RENDERER] = 1;
                activity.prefs().edit().putString("driver_directory", lastGood.getName())
                    .putString("driver_label", label).putBoolean("custom_gpu", true)
                    .remove("driver_trial_identity")
                    .putString("game_options_v1", activity.options.persistent()).apply();
                RendererRecovery.retry(activity.getFilesDir(), activity.multiplayer);
                activity.message(L.t("驱动选择已保存，重启游戏后生效。"));
            } catch (Exception exception) { activity.message(exception.toString()); }
        });
    }
}
