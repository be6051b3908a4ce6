/*
 * Keeps the app up to date from the update origin (the setting infinity.updates, by default
 * UpdatePolicy.ORIGIN). perform reads {origin}/downloads/{kind}/latest.json, accepts it only when
 * UpdatePolicy.release does, downloads the file into the cache (or reuses a verified copy), checks
 * its size, SHA-256 and signers, and stages it; with install it commits the file to a
 * PackageInstaller session. resume schedules UpdateJobService and installs a staged update when
 * the activity is idle. Its texts are plain English: it is shared between apps and cannot see
 * their strings.
 */
package com.zenmedor.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Every member is static. BUSY and foreground are shared between the main thread and the worker
 * threads this class starts; BUSY is public so that code outside this class can take the same
 * lock.
 */
public final class AppUpdater {
    /** Held by whoever is checking, downloading or installing, so only one runs at a time. */
    public static final AtomicBoolean BUSY = new AtomicBoolean();
    /**
     * A fixed job id lets resume ask getPendingJob whether the periodic check is already
     * scheduled, so it is scheduled once rather than on every resume.
     */
    private static final int JOB = 4101;
    /**
     * The same action serves as the receiver's filter and the PendingIntent's action. Because the
     * intent is limited to this package, only this app's install status reaches the receiver.
     */
    private static final String STATUS = "com.zenmedor.updates.INSTALL_STATUS";
    /**
     * Volatile because resume and pause write it on the main thread, while stop reads it on the
     * worker that runs perform.
     */
    private static volatile boolean foreground;

    private AppUpdater() {
    }

    /** True between an activity's resume and its pause. */
    static boolean foreground() {
        return foreground;
    }

    /**
     * Holds the keys "file", "versionCode" and "versionName". perform writes them, and staged and
     * label read them.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    /**
     * GET_SIGNING_CERTIFICATES fills signingInfo, which perform compares with the downloaded
     * archive's signers.
     */
    private static PackageInfo installed(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
    }

    /** The staged, verified update file, or null when none is newer than the installed app. */
    private static File staged(Context context) {
        try {
            SharedPreferences prefs = prefs(context);
            // When no file has been stored, the default "" gives a File that is not a file, so the
            // isFile test below fails.
            File file = new File(prefs.getString("file", ""));
            // Once the staged update is installed, the installed versionCode equals the stored one
            // and the file is ignored. For example, stored 16 and installed 15 gives the file;
            // stored 16 and installed 16 gives null.
            return prefs.getLong("versionCode", 0) > installed(context).getLongVersionCode() && file.isFile() ? file : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Marks the app as in front, so a background run stops at its next step. It makes sure the
     * periodic job exists and installs a staged file only when idle agrees and BUSY is free.
     */
    public static void resume(Activity activity, BooleanSupplier idle) {
        foreground = true;
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        if (scheduler != null && scheduler.getPendingJob(JOB) == null)
            scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(activity, UpdateJobService.class))
                    .setPeriodic(6 * 60 * 60 * 1000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        File file = staged(activity);
        // BUSY is tried last, so it is taken only when the install really starts; the finally
        // block below is the only place that frees it.
        if (file == null || !idle.getAsBoolean() || !BUSY.compareAndSet(false, true))
            return;
        // The application context keeps the worker thread from holding on to the activity.
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            try {
                // A failed install is ignored. The staged file and its prefs stay, so the next
                // idle resume tries again.
                install(context, file);
            } catch (Exception ignored) {
            } finally {
                BUSY.set(false);
            }
        }, "Ardent-update-install").start();
    }

    public static void pause(Activity activity) {
        foreground = false;
    }

    /** The installed version name, with "→ X.Y.Z" when a newer update is staged. */
    public static String label(Context context) {
        String name;
        try {
            name = installed(context).versionName;
        } catch (Exception e) {
            name = "?";
        }
        // Example: installed "1.2.0" with "1.3.0" staged gives "1.2.0 → 1.3.0".
        return staged(context) == null ? name : name + " → " + prefs(context).getString("versionName", "");
    }

    public static void menu(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(label(activity))
                .setNegativeButton("Close", null)
                .setPositiveButton("Check for updates", (dialog, which) -> {
                    // A tap while another check or install holds BUSY does nothing, and no toast
                    // is shown.
                    if (!BUSY.compareAndSet(false, true))
                        return;
                    new Thread(() -> {
                        try {
                            // Not background, so stop never ends this run. Interactive, so the
                            // user sees a toast either way. The result is installed straight away.
                            perform(activity, false, true, true);
                        } catch (Exception ignored) {
                        } finally {
                            BUSY.set(false);
                        }
                    }, "Ardent-update-check").start();
                })
                .show();
    }

    /**
     * background makes stop end the run between steps, interactive adds toasts, and install
     * commits the file at the end. Failures are rethrown to the caller.
     */
    static void perform(Context context, boolean background, boolean interactive, boolean install) throws Exception {
        try {
            String origin = System.getProperty("infinity.updates", UpdatePolicy.ORIGIN);
            String app = context.getPackageName();
            PackageInfo self = installed(context);
            // stop is called before each costly step (fetching, downloading, hashing, installing),
            // so a background run ends as soon as the app comes to the front.
            stop(background);
            JSONObject latest = new JSONObject(new String(fetch(origin + "/downloads/" + UpdatePolicy.kind(app) + "/latest.json", null), "UTF-8"));
            // Missing fields give "" or 0; UpdatePolicy.release decides whether these values are
            // acceptable.
            String path = latest.optString("path"), sha256 = latest.optString("sha256");
            long size = latest.optLong("size");
            if (!UpdatePolicy.release(app, latest.optString("app"), self.getLongVersionCode(), latest.optLong("versionCode"),
                    Build.VERSION.SDK_INT, latest.optInt("minSdk"), size, sha256, path)) {
                if (interactive)
                    toast(context, "Up to date: " + self.versionName);
                return;
            }
            File dir = new File(context.getCacheDir(), "updates");
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("update_storage");
            // Keeps only the last segment of the path; for example "/downloads/x/app_1.3.0.apk"
            // gives "app_1.3.0.apk".
            File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
            // A missing file has length 0, and its sha256 is "", so it is never reused.
            boolean reused = file.length() == size && sha256.equals(sha256(file));
            if (!reused) {
                stop(background);
                // The download goes to ".part" and is renamed only after fetch returns, so the
                // final name holds only a complete download.
                File partial = new File(dir, file.getName() + ".part");
                fetch(origin + path, partial);
                if (!partial.renameTo(file))
                    throw new IOException("update_storage");
            }
            stop(background);
            // A reused file was already matched, so only a fresh download has its size and hash
            // checked again. The signer sets are compared in every case, and a rejected file is
            // deleted.
            if (!reused && (file.length() != size || !sha256.equals(sha256(file)))
                    || !UpdatePolicy.signers(certificates(self.signingInfo == null ? null : self.signingInfo.getApkContentsSigners()), archiveSigners(context, file))) {
                file.delete();
                throw new SecurityException("update_rejected");
            }
            // versionName comes from the path: "app_1.3.0.apk" gives "1.3.0". A path that does not
            // match the pattern is stored whole.
            prefs(context).edit()
                    .putString("file", file.getPath())
                    .putLong("versionCode", latest.optLong("versionCode"))
                    .putString("versionName", path.replaceAll(".*_([0-9.]+)\\.apk$", "$1"))
                    .apply();
            stop(background);
            if (install)
                install(context, file);
        } catch (Exception e) {
            // The toast is shown before rethrowing, so callers still see the exception and their
            // finally blocks run.
            if (interactive)
                toast(context, "Update failed");
            throw e;
        }
    }

    /** Between steps of a background run: ends it once the app is in front or the job is stopped. */
    private static void stop(boolean background) throws InterruptedException {
        // Only background runs end here: either the app is in front or the thread was interrupted.
        if (background && (foreground || Thread.currentThread().isInterrupted()))
            throw new InterruptedException("update_stopped");
    }

    /** GETs the url: into the file when one is given, else into the returned bytes. */
    private static byte[] fetch(String url, File into) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // Any status other than 200 counts as unavailable.
            if (connection.getResponseCode() != 200)
                throw new IOException("update_unavailable");
            try (InputStream in = connection.getInputStream();
                 OutputStream out = into == null ? new ByteArrayOutputStream() : new FileOutputStream(into)) {
                copy(in, out);
                // Returns null when writing to a file; the caller then reads the file.
                return into == null ? ((ByteArrayOutputStream) out).toByteArray() : null;
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
    }

    private static String hex(byte[] digest) {
        StringBuilder text = new StringBuilder();
        for (byte value : digest)
            text.append(String.format("%02x", value));
        return text.toString();
    }

    private static String sha256(File file) throws Exception {
        // "" never equals a real 64-character digest, so a missing file fails every hash
        // comparison.
        if (!file.isFile())
            return "";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; )
                digest.update(buffer, 0, n);
        }
        return hex(digest.digest());
    }

    /**
     * Each signer certificate becomes the hex SHA-256 of its bytes. A null array gives an empty
     * set, which UpdatePolicy.signers judges.
     */
    private static Set<String> certificates(Signature[] signatures) throws Exception {
        Set<String> result = new HashSet<>();
        if (signatures != null)
            for (Signature signature : signatures)
                result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }

    private static Set<String> archiveSigners(Context context, File file) throws Exception {
        // Reads the signers from the downloaded file itself. An archive that cannot be parsed
        // gives null and so an empty set.
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        return certificates(archive == null || archive.signingInfo == null ? null : archive.signingInfo.getApkContentsSigners());
    }

    /** Commits the file to a PackageInstaller session; the system then asks the user to confirm. */
    private static void install(Context context, File file) throws Exception {
        Context app = context.getApplicationContext();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // A new session is created on each call; its id ties the receiver and the PendingIntent to
        // this install.
        int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                copy(in, out);
                // fsync makes sure the written bytes reach the session before commit.
                session.fsync(out);
            }
            // Registered before commit, so the status broadcast cannot arrive while nothing is
            // listening.
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context received, Intent intent) {
                    // Broadcasts for other sessions are ignored and leave this receiver
                    // registered.
                    if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != id)
                        return;
                    app.unregisterReceiver(this);
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    // Only a pending user action starts something: the system's confirmation
                    // screen. NEW_TASK is needed because it is started from the application
                    // context; any other status does nothing.
                    if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null)
                        app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }, new IntentFilter(STATUS), Context.RECEIVER_NOT_EXPORTED);
            // Using the session id as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add status extras to it.
            PendingIntent status = PendingIntent.getBroadcast(app, id, new Intent(STATUS).setPackage(app.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(status.getIntentSender());
        }
    }

    private static void toast(Context context, String text) {
        // Posted to the main looper because perform and install run on worker threads.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show());
    }
}
