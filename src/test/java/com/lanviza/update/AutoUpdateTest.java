package com.lanviza.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanviza.ServiceTestCase;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.session.SessionManager;
import com.lanviza.session.UpdateChecker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Auto-update (issue 9): the 101 reply's dialog, the download and install by AutoUpdateActivity,
 * the results reported to UpdateChecker's listener, and the 122 redirect.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest extends ServiceTestCase {

    private final List<Integer> results = new ArrayList<>();
    /**
     * Collects every code UpdateChecker reports; the tests compare the whole list.
     */
    private final UpdateChecker checker = new UpdateChecker(results::add);
    private SessionManager manager;
    private Activity host;

    @Before
    public void setUp() {
        manager = new SessionManager();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void endSession() {
        // Ends the session after every test, including failed ones.
        manager.endSession();
    }

    @Test
    public void newVersionIsDownloadedInstalledAndSessionRestarted() throws Exception {
        byte[] apk = new byte[50000];
        // Seeded, so the bytes are fixed and can be compared exactly.
        new Random(9).nextBytes(apk);
        File apkFile = File.createTempFile("app-2.0", ".apk");
        apkFile.deleteOnExit();
        Files.write(apkFile.toPath(), apk);
        service.setNewVersion("2.0", apkFile);

        manager.begin(host, APP_TOKEN);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version is available", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AutoUpdateActivity update = openUpdateActivity();
        waitFor(update::isFinishing);
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer needs read access to the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The APK is delivered through a content URI and also kept as update.apk in the files
        // directory.
        assertArrayEquals(apk, update.getContentResolver().openInputStream(install.getData()).readAllBytes());
        assertArrayEquals(apk, Files.readAllBytes(new File(update.getFilesDir(), "update.apk").toPath()));

        assertRestartedWithoutUpdate();
    }

    @Test
    public void declinedUpdateRestartsTheSession() throws Exception {
        // An empty APK is enough: the offer is declined before any download.
        File apkFile = File.createTempFile("app-2.0", ".apk");
        apkFile.deleteOnExit();
        service.setNewVersion("2.0", apkFile);

        manager.begin(host, APP_TOKEN);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertRestartedWithoutUpdate();
        // Declining starts nothing from the host.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void failedOrBackedOutUpdateIsReportedAsDismissed() throws Exception {
        // Without newVersion, 1 is reported and no dialog is shown.
        checker.parseUpdate(new JSONObject("{'appName':'app'}"));
        checker.showUpdateDialog(host);
        assertEquals(List.of(1), results);
        assertNull(ShadowDialog.getLatestDialog());

        // A download that fails is a dismiss, and no installer is started.
        offer("http://127.0.0.1:1/app.apk").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AutoUpdateActivity failed = openUpdateActivity();
        waitFor(failed::isFinishing);
        assertEquals(List.of(1, 4), results);
        assertNull(shadowOf(failed).getNextStartedActivity());

        // Back on the progress dialog is a dismiss, reported once.
        offer("http://127.0.0.1:1/app.apk").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AutoUpdateActivity backed = openUpdateActivity();
        // Backing out of the progress dialog.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(backed.isFinishing());
        // Lets the download finish or fail, so a second report would show; only one 4 may be
        // added.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(1, 4, 4), results);
    }

    @Test
    public void missingPermissionOrActivityIsReportedWithoutDialog() throws Exception {
        // Without requested permissions, 6 is reported before any dialog.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).requestedPermissions = new String[0];
        checker.parseUpdate(new JSONObject("{'appName':'app','newVersion':'2.0','upgradeUrl':'http://127.0.0.1:1/a.apk'}"));
        checker.showUpdateDialog(host);
        assertEquals(List.of(6), results);

        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).requestedPermissions =
                new String[] {"android.permission.REQUEST_INSTALL_PACKAGES"};
        shadowOf(host.getPackageManager()).removeActivity(new ComponentName(host, AutoUpdateActivity.class));
        checker.showUpdateDialog(host);
        assertEquals(List.of(6, 5), results);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void redirectMovesTheSdkToTheNewEndpoint() throws Exception {
        try (ServerSocket redirected = new ServerSocket(0)) {
            String target = "http://127.0.0.1:" + redirected.getLocalPort() + "/services/";
            service.setRedirect(target, "2999-01-01");
            List<Socket> accepted = new ArrayList<>();
            // The thread ends after one connection, proving the SDK contacted the new endpoint.
            Thread acceptor = new Thread(() -> {
                try {
                    accepted.add(redirected.accept());
                } catch (Exception ignored) {
                }
            });
            acceptor.start();

            manager.begin(host, APP_TOKEN);
            waitFor(() -> !acceptor.isAlive());
            assertEquals(1, accepted.size());
            accepted.get(0).close();
            // The new endpoint is saved in the preferences the SDK reads at start.
            assertEquals(target, app.getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE).getString("endpoint", null));
        }
    }

    private void assertRestartedWithoutUpdate() throws InterruptedException {
        waitFor(() -> manager.getSessionUrl() != null);
        assertEquals(1, service.sessionTokens().size());
        List<Map<String, String>> starts = service.starts();
        // The last start carries ignore-auto-update.
        assertTrue(starts.get(starts.size() - 1).get("options").contains("ignore-auto-update"));
    }

    /**
     * Shows the update dialog for a fresh 101 reply pointing at the given URL.
     */
    private AlertDialog offer(String upgradeUrl) throws Exception {
        checker.parseUpdate(new JSONObject().put("appName", "app").put("newVersion", "2.0").put("upgradeUrl", upgradeUrl));
        checker.showUpdateDialog(host);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AutoUpdateActivity openUpdateActivity() {
        // The start of the activity is only recorded once the main looper has run.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(AutoUpdateActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so the test builds one from the intent.
        return Robolectric.buildActivity(AutoUpdateActivity.class, intent).setup().get();
    }
}
