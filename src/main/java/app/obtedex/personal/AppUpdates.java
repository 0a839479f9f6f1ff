/*
 * Runs in-app self-updates from a single button. It fetches a JSON offer, keeps it only when it is
 * newer than VERSION_CODE, downloads the APK, checks its size, SHA-256, package name, version
 * code and signers, and then hands it to the system installer. Network and file work run on one
 * background thread, and every state change is posted back to the main looper, so the checking,
 * downloading and waitingPermission flags change only on the main thread. The last fetched offer
 * and the check time persist in the "signal" preferences. resume() continues an install once
 * permission is granted, and close() stops the worker.
 */
package app.obtedex.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class AppUpdates {
   private final Activity activity;
   private final Button button;
   private final Handler main = new Handler(Looper.getMainLooper());
   private final ExecutorService worker = Executors.newSingleThreadExecutor();
   /**
    * Redirects are not followed, so a redirecting response counts as unsuccessful and fails the
    * check or the download.
    */
   private final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).followRedirects(false).build();
   private UpdateInfo available;
   private File pendingInstall;
   /**
    * These flags stop work from overlapping: a check or an offer is ignored while a check or
    * download is running.
    */
   private boolean checking = false, downloading = false, waitingPermission = false;

   AppUpdates(Activity activity, Button button) {
      this.activity = activity;
      this.button = button;
      try {
         // Restores the last offer from preferences. An empty or invalid stored offer throws into
         // the catch and leaves available null.
         UpdateInfo saved = UpdateInfo.parse(new JSONObject(activity.getSharedPreferences("signal", Activity.MODE_PRIVATE).getString("app-update-offer", "{}")), activity.getPackageName(), Build.VERSION.SDK_INT);
         // Only offers newer than the current VERSION_CODE are kept.
         if (saved.newerThan(BuildConfig.VERSION_CODE)) available = saved;
      } catch (Exception ignored) {}
      button.setOnClickListener(view -> menu());
      label();
   }

   private void menu() {
      new AlertDialog.Builder(activity).setTitle("NIKKE SIGNAL v" + BuildConfig.VERSION_NAME)
            .setItems(new String[]{available == null ? Words.checkUpdate(activity) : Words.update(activity, 1), Words.changes(activity)}, (d, which) -> {
               // Item 1 always shows the changelog. Item 0 opens the known offer, or runs a manual
               // check when there is none.
               if (which == 1) AppChangelog.show(activity);
               else if (available != null) offer();
               else check(true);
            }).setNegativeButton(Words.close(activity), null).show();
   }

   void label() { button.setText(Words.update(activity, available == null ? 0 : 1)); }

   /**
    * After the user returns from the settings screen, this installs at once if permission was
    * granted and an APK is waiting. Otherwise it falls through to the automatic check.
    */
   void resume() {
      if (waitingPermission) {
         waitingPermission = false;
         if (activity.getPackageManager().canRequestPackageInstalls() && pendingInstall != null) {
            install();
            return;
         }
      }
      check(false);
   }

   void check(boolean manual) {
      if (checking || downloading) return;
      SharedPreferences preferences = activity.getSharedPreferences("signal", Activity.MODE_PRIVATE);
      // Automatic checks are skipped within 24 hours (86,400,000 ms) of the last successful one,
      // so a check made 10 hours ago returns here. Manual checks ignore this limit.
      if (!manual && System.currentTimeMillis() - preferences.getLong("app-update-checked", 0) < 86400000L) return;
      checking = true;
      worker.execute(() -> {
         try (Response response = http.newCall(new Request.Builder().url("https://updates.example/downloads/android-update.json").header("Cache-Control", "no-cache").build()).execute()) {
            // Rejects a body whose declared length exceeds 100,000 bytes. An unknown length,
            // reported as -1, passes this test.
            if (!response.isSuccessful() || response.body() == null || response.body().contentLength() > 100000) throw new IOException("Update metadata unavailable");
            String source = response.body().string();
            UpdateInfo parsed = UpdateInfo.parse(new JSONObject(source), activity.getPackageName(), Build.VERSION.SDK_INT);
            main.post(() -> {
               checking = false;
               // The check time and the raw offer are saved only on success, so a failed check is
               // retried on the next resume.
               preferences.edit().putLong("app-update-checked", System.currentTimeMillis()).putString("app-update-offer", source).apply();
               available = parsed.newerThan(BuildConfig.VERSION_CODE) ? parsed : null;
               label();
               if (manual) {
                  if (available != null) offer();
                  else message(Words.update(activity, 2));
               }
            });
         } catch (Exception ignored) {
            main.post(() -> {
               checking = false;
               if (manual) message(Words.update(activity, 3));
            });
         }
      });
   }

   private void message(String text) {
      if (!activity.isFinishing() && !activity.isDestroyed()) new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(Words.close(activity), null).show();
   }

   private void offer() {
      if (available == null || downloading) return;
      // Picks the notes in the UI language, falls back to English, and then to an empty string.
      String notes = available.notes() == null ? "" : available.notes().optString(Words.lang(activity), available.notes().optString("en"));
      new AlertDialog.Builder(activity).setTitle("NIKKE SIGNAL " + available.version()).setMessage(notes + "\n\n" + Words.update(activity, 4))
            .setNeutralButton(Words.changes(activity), (dialog, which) -> AppChangelog.show(activity))
            .setNegativeButton(Words.cancel(activity), null)
            .setPositiveButton(Words.update(activity, 5), (dialog, which) -> download(available)).show();
   }

   /**
    * Disables the button and shows a non-cancellable progress dialog until the worker posts a
    * result.
    */
   private void download(UpdateInfo offer) {
      downloading = true;
      button.setEnabled(false);
      ProgressDialog progress = new ProgressDialog(activity);
      progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progress.setMax(100);
      progress.setCancelable(false);
      progress.setMessage(Words.update(activity, 6));
      progress.show();
      worker.execute(() -> {
         // Bytes stream into update.part, and only a fully verified file is moved to
         // nikke-signal.apk, so the install path never holds a partial or unchecked download.
         File directory = new File(activity.getCacheDir(), "updates"), partial = new File(directory, "update.part"), apk = new File(directory, "nikke-signal.apk");
         try {
            directory.mkdirs();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long count = 0;
            try (Response response = http.newCall(new Request.Builder().url("https://updates.example" + offer.path() + "?v=" + offer.code()).header("Cache-Control", "no-cache").build()).execute()) {
               if (!response.isSuccessful() || response.body() == null) throw new IOException("Download failed");
               try (InputStream input = response.body().byteStream(); FileOutputStream output = new FileOutputStream(partial)) {
                  byte[] buffer = new byte[65536];
                  int read;
                  int last = -1;
                  while ((read = input.read(buffer)) != -1) {
                     // close() calls shutdownNow, which interrupts this thread and ends the loop
                     // here.
                     if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
                     count += read;
                     // Stops as soon as the stream exceeds the advertised size. Because of this,
                     // an advertised size of 0 fails before the division below.
                     if (count > offer.bytes()) throw new IOException("Size mismatch");
                     output.write(buffer, 0, read);
                     digest.update(buffer, 0, read);
                     int percent = (int) (100 * count / offer.bytes());
                     // Progress is posted only when the whole percentage changes. With 2,000,000
                     // bytes expected, 1,000,000 bytes read posts 50.
                     if (percent != last) { last = percent; main.post(() -> progress.setProgress(percent)); }
                  }
                  // Forces the written data to disk before the file is verified and moved.
                  output.getFD().sync();
               }
            }
            StringBuilder fingerprint = new StringBuilder();
            // Renders the digest as 64 lowercase hex characters so it can be compared with
            // offer.sha256() as an exact string.
            for (byte value : digest.digest()) fingerprint.append(String.format(Locale.ROOT, "%02x", value & 255));
            // A stream that ends early gets through the loop but fails here, because count must
            // equal bytes exactly.
            if (count != offer.bytes() || !offer.sha256().equals(fingerprint.toString())) throw new IOException("Checksum mismatch");
            verify(partial, offer.code());
            Files.move(partial.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            main.post(() -> {
               downloading = false;
               button.setEnabled(true);
               if (!activity.isDestroyed()) progress.dismiss();
               pendingInstall = apk;
               install();
            });
         } catch (Exception error) {
            // Removes the partial file on any failure and leaves any previously moved APK in
            // place.
            partial.delete();
            main.post(() -> {
               downloading = false;
               button.setEnabled(true);
               if (!activity.isDestroyed()) progress.dismiss();
               message(Words.update(activity, 7));
            });
         }
      });
   }

   private void verify(File file, long expectedCode) throws Exception {
      PackageManager packages = activity.getPackageManager();
      // Reads the signers from signingInfo on API 28 and later, and from the signatures array on
      // older releases. The archive must carry this app's package name and exactly the advertised
      // version code, which must be above the current VERSION_CODE.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
      PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
      PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), flags);
      if (archive == null || !activity.getPackageName().equals(archive.packageName) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode) != expectedCode || expectedCode <= BuildConfig.VERSION_CODE) throw new IOException("Package mismatch");
      Signature[] archiveSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
      Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
      // The signers are compared as sets, so their order does not matter, but an extra or missing
      // signer fails.
      if (archiveSigners == null || installedSigners == null || archiveSigners.length == 0 || !new HashSet<>(Arrays.asList(archiveSigners)).equals(new HashSet<>(Arrays.asList(installedSigners)))) throw new IOException("Signer mismatch");
   }

   private void install() {
      // Needs both a pending file and a live offer. If install permission is missing, it sends the
      // user to the unknown-sources settings and relies on resume() to retry.
      if (pendingInstall == null || available == null || activity.isFinishing() || activity.isDestroyed()) return;
      try {
         if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setMessage(Words.update(activity, 8)).setNegativeButton(Words.cancel(activity), null)
                  .setPositiveButton(Words.update(activity, 9), (dialog, which) -> {
                     waitingPermission = true;
                     activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                  }).show();
            return;
         }
         // The authority is the package name plus ".updates", which has to match a FileProvider
         // declared for the app.
         Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", pendingInstall);
         activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
         // Cleared only after the installer starts, so a failure leaves the file ready for another
         // attempt.
         pendingInstall = null;
      } catch (Exception error) { message(Words.update(activity, 10)); }
   }

   /**
    * Interrupts any running download and discards posted UI callbacks, so none of them run against
    * a destroyed activity.
    */
   void close() { worker.shutdownNow(); main.removeCallbacksAndMessages(null); }
}
