package com.zenmedor.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.zenmedor.updates.AppUpdater;
import com.zenmedor.updates.UpdateJobService;

import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The update button's menu, the background job, and the signer check before installing. */
public class UpdateTest extends Harness {
    /**
     * The installed package's signer is reset to c0ffee on each call, so any other signer argument
     * sets up a mismatch. The archive info is registered under cache/updates with the same file
     * name, and that file is returned as staged.
     */
    private File offer(String version, String signer) throws Exception {
        String name = "Ardent_Infinity_" + version + ".apk";
        Files.write(new File(Host.updateFolder, name).toPath(), ("apk " + version).getBytes("UTF-8"));
        PackageManager pm = packages();
        shadowOf(pm).getInternalMutablePackageInfo("com.zenmedor.infinity").signingInfo = signed("c0ffee");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.zenmedor.infinity";
        archive.signingInfo = signed(signer);
        File staged = new File(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "updates"), name);
        shadowOf(pm).setPackageArchiveInfo(staged.getPath(), archive);
        return staged;
    }

    private static PackageManager packages() { return org.robolectric.RuntimeEnvironment.getApplication().getPackageManager(); }

    /**
     * Builds a SigningInfo holding one signature made from the given hex text.
     */
    private static SigningInfo signed(String hex) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(hex)});
        return info;
    }

    /**
     * Both the button and the dialog title carry 0.1.15, so every test expects the app to start at
     * that version.
     */
    private void checkNow() {
        click("↻ 0.1.15");
        assertEquals("0.1.15", String.valueOf(shadowOf(dialog()).getTitle()));
        confirm(AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void menuChecksDownloadsVerifiesAndCommitsOrSaysUpToDate() throws Exception {
        offer("0.1.15", "c0ffee");
        launch();
        checkNow();
        waitFor(() -> "Up to date: 0.1.15".equals(ShadowToast.getTextOfLatestToast()));
        // The second offer adds 0.1.16 beside 0.1.15, so the same check that answered "Up to date"
        // must now find a newer release.
        File staged = offer("0.1.16", "c0ffee");
        checkNow();
        // Waiting for BUSY to clear as well as for a session means the label below is read only
        // after the update run has ended.
        waitFor(() -> !packages().getPackageInstaller().getAllSessions().isEmpty() && !AppUpdater.BUSY.get());
        assertTrue(staged.isFile());
        assertEquals("0.1.15 → 0.1.16", AppUpdater.label(activity));
    }

    @Test public void signerMismatchDeletesTheFileAndInstallsNothing() throws Exception {
        // bad51e differs from the installed c0ffee, so the check must fail, remove the staged file
        // and open no installer session.
        File staged = offer("0.1.16", "bad51e");
        launch();
        checkNow();
        waitFor(() -> "Update failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(staged.exists());
        assertTrue(packages().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test public void jobStagesInBackgroundButNotWhileTheAppIsInFront() throws Exception {
        File staged = offer("0.1.16", "c0ffee");
        launch();
        assertEquals(1, activity.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs().size());
        UpdateJobService job = Robolectric.buildService(UpdateJobService.class).create().get();
        // With the activity resumed the job declines to run; after the pause it returns true and
        // works in the background.
        assertFalse(job.onStartJob(null));
        controller.pause();
        assertTrue(job.onStartJob(null));
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(staged.isFile());
        // The background run leaves the verified file staged but opens no installer session; that
        // happens only after resume, which the last wait checks.
        assertTrue(packages().getPackageInstaller().getAllSessions().isEmpty());
        assertEquals("0.1.15 → 0.1.16", AppUpdater.label(activity));
        controller.resume();
        waitFor(() -> !packages().getPackageInstaller().getAllSessions().isEmpty() && !AppUpdater.BUSY.get());
    }
}
