/*
 * Exercises the Google Drive browser against a local DriveServer that is rebuilt for each test.
 * Every server holds a "plans" folder with plan.dwg (the sample drawing's bytes) and a one-byte
 * site.dxf at the root, and the app's gdrive_root_url preference points at it. The UI tests sign
 * in through the shadow AccountManager, open MainActivity on the sample drawing and its drive
 * palette, and then use menu items and list clicks. settle lets the browser's worker and the main
 * looper finish between those steps. Other tests call DriveRoot and DriveFile directly, and the
 * server's onChunk hook lets a test count uploads or act in the middle of one.
 */
package com.syretix.cad.gdrive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.sheng.gna.cad.R;
import com.syretix.cad.GnaCADApplication;
import com.syretix.cad.MainActivity;
import com.syretix.cad.gx.jdroid;
import com.syretix.cad.stubs.DriveServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private static final String USER = "user@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private DriveServer server;
    /**
     * The raw bytes of the sample drawing, compared against downloaded files and against what the
     * server holds after an update.
     */
    private byte[] plan;
    /**
     * The server id of plan.dwg, used to check that saves update this file in place.
     */
    private String planId;
    private String plansId;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, which tearDown stops.
        server = new DriveServer();
        plansId = server.addFolder("root", "plans");
        plan = Files.readAllBytes(Paths.get("stubs/drawings/sample.gcd"));
        planId = server.addFile(plansId, "plan.dwg", "image/vnd.dwg", plan);
        server.addFile("root", "site.dxf", "image/vnd.dxf", new byte[] {1});
        // commit() writes synchronously, so the server URL is stored before any activity or
        // DriveRoot is created in the test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gdrive_root_url", server.url()).commit();
        // No hourly full reload in the background: tests wait for the browser's worker only
        DriveCache store = new DriveCache(app);
        // The value is the current time in whole seconds, written as a string.
        store.putSetting("fullUpdate", Long.toString(System.currentTimeMillis() / 1000L));
        // The cache is opened here only to write this setting and is closed again straight away.
        store.close();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Adds a "com.google" account to the shadow AccountManager. Consent is granted only when asked
     * for, so a test can start without it, as asksForConsentOnceInTenSeconds does.
     */
    private void signIn(String account, boolean consent) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        if (consent)
            GoogleAuthUtil.grantConsent(account);
    }

    /**
     * Signs in USER with consent and returns the drive root, for tests that skip the UI.
     */
    private DriveRoot root() {
        signIn(USER, true);
        return DriveRoot.get(app);
    }

    /**
     * Opens the sample drawing, switches to the drive palette and settles, so the root folder's
     * listing is on screen when this returns.
     */
    private MainActivity start(String account, boolean consent) throws Exception {
        signIn(account, consent);
        Intent intent = new Intent(app, MainActivity.class).setData(Uri.fromFile(new File("stubs/drawings/sample.gcd")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(activity).clickMenuItem(R.id.palette_drive);
        settle();
        return activity;
    }

    // Lets the browser's worker and the UI thread take turns until both are done
    private static void settle() throws Exception {
        // Repeating lets work that passes back and forth between the two threads finish, up to six
        // hand-offs: a worker result posts UI work, which submits again. get throws a
        // TimeoutException if a round's empty task has not run within 20 seconds.
        for (int i = 0; i < 6; i++) {
            DriveBrowserFragment.worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The content fragment's root view. The helpers below expect child 0 to be the title TextView
     * and child 1 the ListView.
     */
    private static ViewGroup view(MainActivity activity) {
        return (ViewGroup) activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    private static String title(MainActivity activity) {
        return ((TextView) view(activity).getChildAt(0)).getText().toString();
    }

    /**
     * Labels come from the adapter rather than from child views, so no layout pass is needed and
     * rows off screen are included.
     */
    private static List<String> labels(MainActivity activity) {
        ListView list = (ListView) view(activity).getChildAt(1);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            labels.add((String) list.getAdapter().getItem(i));
        return labels;
    }

    /**
     * The clicked row view is passed as null; only the position and id are given. A label that is
     * not shown yields position -1.
     */
    private static void click(MainActivity activity, String label) throws Exception {
        int position = labels(activity).indexOf(label);
        ((ListView) view(activity).getChildAt(1)).performItemClick(null, position, position);
        settle();
    }

    /**
     * Clicks a menu item. When text is given, it is typed into the latest dialog's EditText and
     * the positive button is pressed before settling; a null text means the item opens no dialog
     * to answer.
     */
    private static void menu(MainActivity activity, int id, String text) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
        if (text != null) {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle();
    }

    /**
     * CDOC is the engine variable that holds the path of the open drawing.
     */
    private static String document() {
        return (String) jdroid.call("getvar", new Object[] {"CDOC"})[0];
    }

    @Test
    public void browsesFolders() throws Exception {
        MainActivity activity = start(USER, true);
        assertEquals("gdrive://", title(activity));
        assertEquals(asList("plans/", "site.dxf"), labels(activity));
        click(activity, "plans/");
        assertEquals("gdrive://plans", title(activity));
        assertEquals(asList("..", "plan.dwg"), labels(activity));
        click(activity, "..");
        assertEquals("gdrive://", title(activity));
    }

    @Test
    public void opensDrawingAndSavesItBack() throws Exception {
        MainActivity activity = start(USER, true);
        click(activity, "plans/");
        click(activity, "plan.dwg");
        // Opening a remote file downloads it under the app cache's "files" directory and makes
        // that copy the current document, byte for byte.
        assertTrue(document().startsWith(new File(app.getCacheDir(), "files").getPath()));
        assertArrayEquals(plan, Files.readAllBytes(Paths.get(document())));
        // Adding a layer changes the drawing, so the save has new content to send.
        jdroid.call("gdo_add_layer", new Object[] {"Saved"});
        menu(activity, R.id.drive_save, null);
        assertEquals("Saved plan.dwg", ShadowToast.getTextOfLatestToast());
        // The id is unchanged, so the save updated plan.dwg in place rather than adding a second
        // file.
        assertEquals(planId, server.find("plan.dwg"));
        // Saved drawings are text with one "layer\t<name>" line per layer.
        assertTrue(new String(server.content(planId), UTF_8).contains("layer\tSaved"));
    }

    @Test
    public void savesDrawingIntoFolderOnlyWhenChanged() throws Exception {
        MainActivity activity = start(USER, true);
        click(activity, "plans/");
        // With the plans folder open, saving the local sample drawing uploads it there under its
        // own name.
        menu(activity, R.id.drive_save, null);
        String id = server.find("sample.gcd");
        assertTrue(new String(server.content(id), UTF_8).contains("layer\tWalls"));
        AtomicInteger chunks = new AtomicInteger();
        // From here on, each upload chunk the server receives increments the counter.
        server.onChunk = chunks::incrementAndGet;
        menu(activity, R.id.drive_save, null);
        // Saving again without any edit sends nothing.
        assertEquals(0, chunks.get());
        jdroid.call("gdo_add_layer", new Object[] {"More"});
        menu(activity, R.id.drive_save, null);
        assertEquals(1, chunks.get());
        assertEquals(id, server.find("sample.gcd"));
        assertTrue(new String(server.content(id), UTF_8).contains("layer\tMore"));
        // The folder listing is refreshed after the save, so the new file appears in name order.
        assertEquals(asList("..", "plan.dwg", "sample.gcd"), labels(activity));
    }

    @Test
    public void searchesDrawingsByName() throws Exception {
        MainActivity activity = start(USER, true);
        menu(activity, R.id.drive_search, "PLAN");
        assertEquals("Found for \"PLAN\"", title(activity));
        assertEquals(asList("..", "gdrive://plans/plan.dwg"), labels(activity));
    }

    @Test
    public void searchReportsEachIdOnceAndEscapesQuotes() throws Exception {
        DriveRoot root = root();
        // it's.dwg is added before the store loads, so it is in the local cache. it's.dxf is added
        // after the load, so only the server knows it.
        String stored = server.addFile(plansId, "it's.dwg", "image/vnd.dwg", new byte[] {2});
        root.getStore().load(root.getService());
        String remote = server.addFile("root", "it's.dxf", "image/vnd.dxf", new byte[] {3});
        List<String> ids = new ArrayList<String>();
        // The expected list has each id exactly once, the cached file first. So an entry found
        // both in the cache and on the server is reported once, and the apostrophe in the query
        // still matches both names.
        root.search("it's", false, entry -> ids.add(((DriveFile) entry).getId()));
        assertEquals(asList(stored, remote), ids);
    }

    @Test
    public void createsFoldersOnDemand() throws Exception {
        MainActivity activity = start(USER, true);
        // One request creates both "a" and "b" inside it. The root listing shows only "a/", sorted
        // before "plans/".
        menu(activity, R.id.drive_new_folder, "a/b");
        assertEquals(asList("a/", "plans/", "site.dxf"), labels(activity));
        assertNotNull(server.find("b"));
        assertTrue(DriveRoot.get(app).resolvePath("a/b", false).isFolder());
    }

    @Test
    public void resolvesDotsAndDoubledSlashes() {
        // "..", "." and the doubled slash collapse, so this resolves to plan.dwg and reports the
        // normalised path.
        CloudEntry entry = root().resolvePath("plans/../plans//./plan.dwg", false);
        assertEquals(planId, ((DriveFile) entry).getId());
        assertEquals("gdrive://plans/plan.dwg", entry.getPath());
    }

    @Test
    public void asksForConsentOnceInTenSeconds() throws Exception {
        // This account has no consent, so opening the browser starts the consent activity for a
        // result.
        MainActivity activity = start("new@example.com", false);
        assertEquals(GoogleAuthUtil.CONSENT_ACTION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A refresh right afterwards starts no second consent request, and the listing stays
        // empty.
        menu(activity, R.id.drive_refresh, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(asList(), labels(activity));
    }

    @Test
    public void updateNeedingConsentIsNotSaved() throws Exception {
        DriveFile plans = (DriveFile) root().resolvePath("plans", false);
        plans.refresh();
        // getLocalPath with argument 0 gives a path for the temporary copy, which the test then
        // fills with one byte.
        File temp = new File(plans.getLocalPath("plan.dwg", 0));
        Files.write(temp.toPath(), new byte[] {4});
        GoogleAuthUtil.revokeConsent(USER);
        // With consent revoked, the upload fails: the server keeps the original bytes and nothing
        // is left in the cache's "files" directory.
        assertFalse(plans.removeTemp(temp.getPath(), "plan.dwg", 2));
        assertArrayEquals(plan, server.content(planId));
        String[] kept = new File(app.getCacheDir(), "files").list();
        assertTrue(kept == null || kept.length == 0);
    }

    @Test
    public void updateSurvivesHourlyReload() throws Exception {
        DriveRoot root = root();
        File temp = new File(root.getLocalPath("site.dxf", 0));
        Files.write(temp.toPath(), new byte[] {4});
        server.onChunk = () -> {
            // The background reload starts and ends while the upload is under way
            Set<Thread> running = Thread.getAllStackTraces().keySet();
            root.getStore().putSetting("fullUpdate", null);
            root.refreshAsync();
            // Only threads that are new since the snapshot and at minimum priority are joined.
            // joinUninterruptibly keeps waiting even if this thread is interrupted.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (!running.contains(thread) && thread.getPriority() == Thread.MIN_PRIORITY)
                    Uninterruptibles.joinUninterruptibly(thread);
        };
        // The upload still succeeds, and the server ends up holding the single byte 4.
        assertTrue(root.removeTemp(temp.getPath(), "site.dxf", 2));
        assertArrayEquals(new byte[] {4}, server.content(server.find("site.dxf")));
    }

    @Test
    public void privateCopyOfShortName() throws Exception {
        // "ab.dwg" is added with the same bytes as plan.dwg, so the copy returned by getLocalPath
        // with argument 3 can be compared against plan.
        server.addFile(plansId, "ab.dwg", "image/vnd.dwg", plan);
        String copy = ((DriveFile) root().resolvePath("plans", false)).getLocalPath("ab.dwg", 3);
        assertArrayEquals(plan, Files.readAllBytes(Paths.get(copy)));
    }

    @Test
    public void cancelAbortsUpload() throws Exception {
        DriveFile plans = (DriveFile) root().resolvePath("plans", false);
        File temp = new File(plans.getLocalPath("big.dwg", 0));
        // 600000 zero bytes, with the first chunk's callback used to cancel the upload part-way.
        Files.write(temp.toPath(), new byte[600000]);
        server.onChunk = () -> {
            // The first chunk cancels the app's progress notifier and then parks for 300000000 ns,
            // that is 0.3 seconds.
            GnaCADApplication.getInstance().getProgressNotifier().cancel();
            LockSupport.parkNanos(300000000L);
        };
        // The cancelled upload reports failure, creates no file on the server and deletes the
        // temporary file.
        assertFalse(plans.removeTemp(temp.getPath(), "big.dwg", 2));
        assertNull(server.find("big.dwg"));
        assertFalse(temp.exists());
    }

    @Test
    public void failedDownloadKeepsNoFile() {
        // An entry without content (a Google Sheets file) has no checksum to cache it under
        server.addFile(plansId, "sheet", "application/vnd.google-apps.spreadsheet", null);
        DriveFile plans = (DriveFile) root().resolvePath("plans", false);
        // From here the server cuts downloads short. Both lookups then return null, and no partial
        // file stays in the cache's "files" directory.
        server.truncateDownloads = true;
        assertNull(plans.getLocalPath("plan.dwg", 1));
        assertNull(plans.getLocalPath("sheet", 1));
        String[] kept = new File(app.getCacheDir(), "files").list();
        assertTrue(kept == null || kept.length == 0);
    }
}
