/*
 * Finds, installs and tests replacement GPU drivers in the background for the hosting
 * MainActivity, and reports progress as a stored status line. start() runs one worker thread that
 * merges the bundled, plain and signed catalogs, filters the entries against the device, and
 * installs up to three matches. Drivers that still need testing are queued on the UI thread.
 * probeNext() then launches DriverProbeActivity for one queued driver at a time, and result()
 * handles that activity's outcome and moves on to the next. The flags and the queue are only read
 * and changed on the UI thread, while WORKER and the owner's atomic flags keep concurrent scans
 * and imports apart.
 */
package com.priroria.firstmission;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriverAutoInstaller {
  /**
   * Request code used to launch the probe activity; result() expects the outcome of that launch.
   */
  static final int REQUEST = 42;
  /**
   * Static, so at most one scan thread runs in the process even if several installers exist;
   * start() claims it and the worker's finally block releases it.
   */
  static final AtomicBoolean WORKER = new AtomicBoolean();

  final MainActivity owner;
  final ArrayDeque<File> queue = new ArrayDeque<>();
  /**
   * waiting marks a delayed probeNext() as already posted; probing stays true from dequeuing a
   * candidate until its probe fails or result() runs; foreground follows resume() and
   * pause()/close().
   */
  boolean waiting, probing, foreground, manual;
  /**
   * Uptime in milliseconds before which probeNext() must not start a probe; after each probe it is
   * set to 500 ms ahead.
   */
  long nextProbeAt;

  DriverAutoInstaller(MainActivity owner) {
    this.owner = owner;
  }

  boolean enabled() {
    return owner.prefs().getBoolean("driver_auto_install", true);
  }

  /**
   * Translates a stored status for display. The install prefix is 8 characters long (4 + colon + 2
   * + space), so substring(8) keeps only the driver name, which stays untranslated.
   */
  static String display(String stored) {
    if (stored.startsWith("自动驱动：安装 ")) {
      return L.t("自动驱动：安装 ") + stored.substring(8);
    }
    // The limit of 2 splits only at the first " · ", so a status of the form "failed · stage ·
    // reason" translates "failed" and keeps "stage · reason" intact.
    String[] parts = stored.split(" · ", 2);
    return L.t(parts[0]) +
        (parts.length == 2 ? " · " + parts[1] : "");
  }

  String status() {
    return display(owner.prefs().getString("driver_auto_status",
        enabled() ? "自动驱动：等待设备识别"
            : "自动驱动安装已关闭"));
  }

  /**
   * May be called from the worker thread, so the label is updated through a post to the UI thread,
   * and only while the activity and its view still exist.
   */
  void state(String text) {
    owner.prefs().edit().putString("driver_auto_status", text).apply();
    owner.driverDiagnostic("DRIVER_AUTO", text);
    owner.ui.post(() -> {
      if (!owner.isDestroyed() && owner.autoDriverStatus != null) {
        owner.autoDriverStatus.setText(display(text));
      }
    });
  }

  /**
   * Carries on with queued candidates if any remain; otherwise it tries an automatic scan, which
   * start() may still skip.
   */
  void resume() {
    foreground = true;
    if (probing) return;
    if (!queue.isEmpty()) probeNext();
    else start(false);
  }

  void pause() {
    foreground = false;
  }

  /**
   * Unlike stop(), this keeps the stored status and only drops pending candidates.
   */
  void close() {
    foreground = false;
    queue.clear();
  }

  void stop() {
    queue.clear();
    state("自动驱动安装已关闭");
  }

  void start(boolean manual) {
    // No scan while gameplay, a campaign process or multiplayer is active, while the activity is
    // ending, after a load error, or while a probe is running.
    if (!enabled() || owner.playing || owner.campaignProcess ||
        owner.multiplayer || owner.isFinishing() || owner.isDestroyed() ||
        MainActivity.loadError != null || probing) return;
    // Candidates left over from an earlier scan are probed before any new scan.
    if (!queue.isEmpty()) {
      probeNext();
      return;
    }
    if (!WORKER.compareAndSet(false, true)) return;
    this.manual = manual;
    new Thread(() -> {
      ArrayList<File> candidates = new ArrayList<>();
      try {
        JSONObject device = DriverDevice.capture(owner);
        long now = System.currentTimeMillis();
        String policy = "r6-wsi";
        // A repeat scan is skipped when the build fingerprint and the policy match the last run
        // and DriverAutoPolicy.retry says it is not due yet; the finally block still runs and
        // posts an empty candidate list.
        if (Build.FINGERPRINT.equals(owner.prefs().getString(
            "driver_auto_fingerprint", "")) &&
            policy.equals(owner.prefs().getString(
                "driver_auto_policy", "")) &&
            !DriverAutoPolicy.retry(owner.prefs().getLong(
                "driver_auto_last_at", 0L), now, manual)) return;
        // A custom driver that the user enabled and that can still run is kept, so nothing is
        // installed.
        if (owner.prefs().getBoolean("custom_gpu", false) &&
            DriverRegistry.canRun(new File(new File(owner.getFilesDir(),
                    "gpu-drivers"), owner.prefs().getString(
                        "driver_directory", "missing")),
                owner.prefs().getString("driver_trial_identity", ""))) {
          state("自动驱动：保留用户已选择的驱动");
          return;
        }
        if (!AngleCompatibility.available(Build.VERSION.SDK_INT)) {
          state("自动驱动：此安卓版本使用系统OpenGL ES");
          return;
        }
        String family = DriverResolver.gpuFamily(device);
        if (family.equals("Unknown")) {
          state("自动驱动：没有适配此GPU的已配置开源包，使用系统驱动");
          return;
        }
        state("自动驱动：匹配设备与发布包");
        // A manual run always refreshes the catalog; an automatic one at most once a day.
        if ((manual || now - owner.prefs().getLong("driver_check_at", 0L) >=
            86_400_000L) && owner.catalogChecking.compareAndSet(false, true)) {
          try {
            if (SignedDriverCatalog.configured(owner)) {
              SignedDriverCatalog.refresh(owner);
            } else {
              DriverCatalog.refresh(owner.getFilesDir());
            }
            owner.prefs().edit().putLong("driver_check_at", now).apply();
          } catch (Exception offline) {
            owner.driverDiagnostic("DRIVER_AUTO_OFFLINE", offline.toString());
          } finally {
            owner.catalogChecking.set(false);
          }
        }
        // Keyed by sha256; if two bundled entries share a hash, the later one wins.
        LinkedHashMap<String, JSONObject> bundled = new LinkedHashMap<>();
        JSONArray bundledEntries = DriverBundles.manifest(owner).getJSONArray("entries");
        for (int index = 0; index < bundledEntries.length(); index++) {
          JSONObject bundledEntry = bundledEntries.getJSONObject(index);
          bundled.put(bundledEntry.optString("sha256"), bundledEntry);
        }
        LinkedHashMap<String, JSONObject> entries = new LinkedHashMap<>();
        JSONArray catalogEntries = DriverCatalog.entries(owner.getFilesDir());
        JSONArray signedEntries = SignedDriverCatalog.entries(owner);
        // Signed entries are appended to the plain catalog array, so both are merged by hash
        // below.
        for (int i = 0; i < signedEntries.length(); i++) {
          catalogEntries.put(signedEntries.getJSONObject(i));
        }
        // Bundled entries take precedence over catalog entries with the same hash.
        for (int i = 0; i < catalogEntries.length(); i++) {
          JSONObject remoteEntry = catalogEntries.getJSONObject(i);
          String sha = remoteEntry.optString("sha256");
          entries.put(sha, bundled.containsKey(sha) ? bundled.get(sha) : remoteEntry);
        }
        // Bundled entries that no catalog lists are added after all catalog entries, keeping
        // catalog order first.
        for (Map.Entry<String, JSONObject> bundledEntry : bundled.entrySet()) {
          if (!entries.containsKey(bundledEntry.getKey())) {
            entries.put(bundledEntry.getKey(), bundledEntry.getValue());
          }
        }
        int installs = 0, compatible = 0;
        String selected = "";
        for (JSONObject entry : entries.values()) {
          if (!enabled() || owner.isDestroyed()) break;
          // Entries rejected by the policy are skipped before the install counter, so they do not
          // use up the three slots.
          if (DriverAutoPolicy.rejection(entry, device, Build.VERSION.SDK_INT) != null) continue;
          // At most three matching entries are examined per run.
          if (installs++ >= 3) break;
          String sha = entry.getString("sha256");
          try {
            File directory = new File(new File(owner.getFilesDir(), "gpu-drivers"),
                owner.prefs().getString("driver_auto_dir_" + sha,
                    "missing"));
            // A non-null integrity result means the driver must be installed or reinstalled. If no
            // directory was stored for this hash, the name "missing" is checked.
            if (DriverRegistry.integrity(directory) != null) {
              // Only one import may run at a time; an entry skipped here has already used one of
              // the three slots.
              if (!owner.driverImporting.compareAndSet(false, true)) {
                state("自动驱动：等待当前导入完成");
                continue;
              }
              try {
                state("自动驱动：安装 " + entry.optString("name"));
                // Entries with an asset are copied from the app bundle, and the others are
                // downloaded for this SDK level.
                String local = entry.has("asset")
                    ? DriverBundles.install(owner, entry)
                    : DriverCatalog.download(entry, owner.getFilesDir(), Build.VERSION.SDK_INT);
                directory = new File(new File(owner.getFilesDir(), "gpu-drivers"), local);
                owner.prefs().edit().putString("driver_auto_dir_" + sha,
                    local).apply();
              } finally {
                owner.driverImporting.set(false);
              }
            }
            String reason = DriverRegistry.probeIncompatibility(directory);
            if (reason != null) {
              owner.driverDiagnostic("DRIVER_AUTO_REJECTED", reason);
              continue;
            }
            compatible++;
            // A driver that already passed a probe is taken at once and ends the loop, so no
            // further entries are installed.
            if (DriverRegistry.passed(directory)) {
              selected = entry.optString("name");
              break;
            }
            String identity = DriverRegistry.identity(directory);
            long lastProbe = owner.prefs().getLong("driver_auto_probe_" +
                identity, 0L);
            // Each driver identity keeps its own probe timestamp, so a recently probed driver is
            // not queued again until retry allows it.
            if (DriverAutoPolicy.retry(lastProbe, now, manual)) candidates.add(directory);
          } catch (Exception failure) {
            owner.driverDiagnostic("DRIVER_AUTO_INSTALL_FAILED",
                entry.optString("name") + ": " + failure.getMessage());
          }
        }
        // Stores the values that the skip check before the scan compares on the next run.
        owner.prefs().edit().putString("driver_auto_fingerprint",
                Build.FINGERPRINT).putString("driver_auto_policy",
                policy).putLong("driver_auto_last_at", now).apply();
        if (!selected.isEmpty()) {
          // A driver that already passed needs no probing, so the queue stays empty.
          candidates.clear();
          state("自动驱动：已探测通过，可在GPU驱动页启用 · " + selected);
        } else if (!candidates.isEmpty()) {
          state("自动驱动：安装完成，等待屏幕呈现探测");
        } else {
          state(compatible > 0 ? "自动驱动：没有通过探测的候选，继续使用系统驱动" :
              "自动驱动：没有满足GPU、内核和安卓版本要求的发布包");
        }
      } catch (Exception offline) {
        state("自动驱动：检查失败，系统驱动仍可使用");
        owner.driverDiagnostic("DRIVER_AUTO_FAILED", offline.toString());
      } finally {
        WORKER.set(false);
        owner.ui.post(() -> {
          if (!owner.isDestroyed() && enabled()) {
            queue.addAll(candidates);
            probeNext();
          }
        });
      }
    }, "COD4-auto-driver").start();
  }

  /**
   * Each check here returns without dequeuing, so the queue is kept until a later resume() or
   * result() call.
   */
  void probeNext() {
    if (probing || waiting || !foreground || !enabled() || owner.playing ||
        owner.isFinishing() || owner.isDestroyed()) return;
    // Example: a probe finished 200 ms ago, so nextProbeAt is 300 ms ahead and one call is posted
    // after 300 ms; waiting stops further calls from posting duplicates.
    long delay = nextProbeAt - SystemClock.uptimeMillis();
    if (delay > 0) {
      waiting = true;
      owner.ui.postDelayed(() -> {
        waiting = false;
        probeNext();
      }, delay);
      return;
    }
    final File candidate = queue.poll();
    if (candidate == null) return;
    probing = true;
    state("自动驱动：正在独立进程探测");
    // The compatibility check and ANGLE installation run off the UI thread; only the activity
    // launch goes back to it.
    new Thread(() -> {
      try {
        String incompatible = DriverRegistry.probeIncompatibility(candidate);
        if (incompatible != null) throw new IOException(incompatible);
        String identity = DriverRegistry.identity(candidate);
        File angle = owner.installAngle(identity, true);
        owner.ui.post(() -> {
          // If the app left the foreground, gameplay started or the feature was disabled while
          // preparing, the candidate goes back to the front and probing is cleared, so the next
          // resume() picks it up again.
          if (!foreground || owner.playing || !enabled() || owner.isDestroyed()) {
            probing = false;
            queue.addFirst(candidate);
            return;
          }
          try {
            // A failed "pending" result is written before launching, so a probe that never reports
            // back leaves a failed record rather than the old one.
            DriverRegistry.probeResult(candidate, new JSONObject()
                .put("passed", false)
                .put("stage", "pending")
                .put("reason", "Probe pending or interrupted")
                .toString());
            // This timestamp is what the scan passes to DriverAutoPolicy.retry for this identity.
            owner.prefs().edit().putLong("driver_auto_probe_" + identity,
                System.currentTimeMillis()).apply();
            owner.startActivityForResult(new Intent(owner, DriverProbeActivity.class)
                .putExtra("driver", candidate.getAbsolutePath())
                .putExtra("angle", angle.getAbsolutePath()),
                REQUEST);
          } catch (Exception error) {
            // A launch failure moves on to the next candidate after the 500 ms gap instead of
            // stopping the queue.
            probing = false;
            state("自动驱动：探测启动失败，使用系统驱动");
            nextProbeAt = SystemClock.uptimeMillis() + 500L;
            probeNext();
          }
        });
      } catch (Exception error) {
        owner.ui.post(() -> {
          probing = false;
          owner.driverDiagnostic("DRIVER_AUTO_PROBE_FAILED", error.toString());
          nextProbeAt = SystemClock.uptimeMillis() + 500L;
          probeNext();
        });
      }
    }, "COD4-auto-probe-prepare").start();
  }

  /**
   * Takes the probe activity's result code and data; probing is cleared first, so probeNext() can
   * run again.
   */
  void result(int resultCode, Intent data) {
    probing = false;
    nextProbeAt = SystemClock.uptimeMillis() + 500L;
    try {
      // A cancelled activity or missing data stops all remaining probes, not just this one.
      if (resultCode != Activity.RESULT_OK || data == null) {
        queue.clear();
        state("自动驱动：探测中断，继续使用系统驱动");
        return;
      }
      JSONObject result = new JSONObject(data.getStringExtra("result"));
      File tested = new File(data.getStringExtra("driver"));
      // The driver counts as passed only if the reported flag and DriverRegistry.passed for the
      // tested path both agree.
      if (result.optBoolean("passed") && DriverRegistry.passed(tested)) {
        queue.clear();
        state("自动驱动：探测通过，可在GPU驱动页启用");
      } else {
        // Case-insensitive, so a reason such as "Cancelled by user" counts as a cancel and clears
        // the queue.
        boolean cancelled = result.optString("reason")
            .toLowerCase(Locale.ROOT).contains("cancel");
        if (cancelled) {
          queue.clear();
          state("自动驱动：探测已取消，继续使用系统驱动");
        } else {
          state("自动驱动：探测失败 · " + result.optString("stage", "unknown") +
              " · " + result.optString("reason", "未知原因"));
          // A real failure goes on to the next queued driver, and nextProbeAt already holds the
          // 500 ms gap.
          probeNext();
        }
      }
    } catch (Exception invalid) {
      queue.clear();
      state("自动驱动：探测结果无效，继续使用系统驱动");
    }
  }

}
