/*
 * Runs course_export and course_import from a bare activity, builds the StorageActivity each one
 * starts, and answers its document picker with a content Uri. It then checks the picker intent,
 * the written zip or slot file, the toast, the Unity log, and that the activity finishes. setUp
 * gives every test slot 3, with slot3.xml and slot3.jpg in a temporary folder, and grants
 * READ_EXTERNAL_STORAGE, so only the permission test meets the prompt. Documents are in-memory
 * streams registered on the content resolver for DOCUMENT, while GONE points at GoneProvider,
 * which opens nothing. The failure tests check that slot3.xml still holds COURSE and that Unity
 * receives no message.
 */
package jp.gr.java_conf.dbit.mor_android_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The storage jobs, called from an activity that stands for Unity's player, as a game calls them. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Content of slot3.xml at the start of each test; every failing import must leave it there.
     */
    private static final byte[] COURSE = "<course>saved</course>".getBytes(StandardCharsets.UTF_8);
    /**
     * Content of slot3.jpg, which export must copy byte for byte into the snapshot.jpg entry.
     */
    private static final byte[] SNAPSHOT = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    private static final Uri DOCUMENT = Uri.parse("content://documents/document/course.zip");
    /**
     * Its authority, gone, is the one aDocumentThatCannotBeOpenedFails registers GoneProvider
     * under.
     */
    private static final Uri GONE = Uri.parse("content://gone/document/course.zip");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity unity;
    private String dir;

    @Before
    public void setUp() throws IOException {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        // The entry points take the folder as a string with a trailing slash.
        dir = folder.getRoot() + "/";
        Files.write(new File(dir, "slot3.xml").toPath(), COURSE);
        Files.write(new File(dir, "slot3.jpg").toPath(), SNAPSHOT);
        // Granted up front so the picker opens straight from setup;
        // thePickerOpensOnceThePermissionIsGranted denies it again.
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Builds the StorageActivity from the intent the last entry-point call started, running create
     * through resume.
     */
    private StorageActivity started() {
        Intent intent = shadowOf(unity).getNextStartedActivity();
        return Robolectric.buildActivity(StorageActivity.class, intent).setup().get();
    }

    /** Answers the document picker that the activity opened with the given document. */
    private static Intent pick(StorageActivity activity, Uri document) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // The picker intent is returned so tests can check its action, type and title.
        return picker;
    }

    /** A document provider whose documents are gone: it opens none. */
    public static class GoneProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Maps each entry name to its bytes. readAllBytes stops at the end of the current entry, and a
     * repeated name keeps its last bytes.
     */
    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /**
     * Counts only UnitySendMessage lines, so other log lines under the Unity tag do not disturb
     * the zero checks.
     */
    private static int unityMessageCount() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("UnitySendMessage")) count++;
        }
        return count;
    }

    @Test
    public void exportWritesTheSlotToThePickedDocument() throws IOException {
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        shadowOf(unity.getContentResolver()).registerOutputStream(DOCUMENT, document);
        Consent.course_export(unity, dir, 3);
        StorageActivity activity = started();
        Intent picker = pick(activity, DOCUMENT);

        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/zip", picker.getType());
        // The suggested title carries today's date as eight digits, year then month then day, in
        // the default time zone as the test runs.
        assertEquals("MoR_Course_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".zip",
                picker.getStringExtra(Intent.EXTRA_TITLE));
        Map<String, byte[]> entries = unzip(document.toByteArray());
        // Entries are named course.xml and snapshot.jpg whatever the slot number.
        assertArrayEquals(COURSE, entries.get("course.xml"));
        assertArrayEquals(SNAPSHOT, entries.get("snapshot.jpg"));
        assertEquals("Export Success", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importRestoresTheCourseAndTellsUnity() throws IOException {
        byte[] restored = "<course>restored</course>".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Builds an archive in the layout export writes, holding a different course so that a
        // restore shows.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("course.xml"));
            out.write(restored);
            out.putNextEntry(new ZipEntry("snapshot.jpg"));
            out.write(SNAPSHOT);
        }
        shadowOf(unity.getContentResolver()).registerInputStream(DOCUMENT, new ByteArrayInputStream(zip.toByteArray()));
        Consent.course_import(unity, "Course", "OnLoad", dir, 3);
        StorageActivity activity = started();
        Intent picker = pick(activity, DOCUMENT);

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(restored, Files.readAllBytes(new File(dir, "slot3.xml").toPath()));
        assertEquals("Load success", ShadowToast.getTextOfLatestToast());
        // The import answers Unity on the object and method given to course_import, with the word
        // success.
        assertEquals("UnitySendMessage Course.OnLoad: success", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDocumentThatCannotBeOpenedFails() throws IOException {
        // Registers GoneProvider for the authority gone, so GONE resolves to a provider that
        // cannot open it.
        Robolectric.setupContentProvider(GoneProvider.class, "gone");
        Consent.course_export(unity, dir, 3);
        StorageActivity export = started();
        pick(export, GONE);
        assertEquals("Export Failed", ShadowToast.getTextOfLatestToast());
        assertTrue(export.isFinishing());

        Consent.course_import(unity, "Course", "OnLoad", dir, 3);
        StorageActivity restore = started();
        pick(restore, GONE);
        assertEquals("Load failed", ShadowToast.getTextOfLatestToast());
        // The failed import must leave the slot untouched.
        assertArrayEquals(COURSE, Files.readAllBytes(new File(dir, "slot3.xml").toPath()));
        assertEquals(0, unityMessageCount());
        assertTrue(restore.isFinishing());
    }

    @Test
    public void anExportWithAMissingSlotFileFails() throws IOException {
        // With slot3.jpg gone, export fails even though slot3.xml is there.
        Files.delete(new File(dir, "slot3.jpg").toPath());
        shadowOf(unity.getContentResolver()).registerOutputStream(DOCUMENT, new ByteArrayOutputStream());
        Consent.course_export(unity, dir, 3);
        StorageActivity activity = started();
        pick(activity, DOCUMENT);
        assertEquals("Export Failed", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTruncatedArchiveLeavesTheSlotAsItWas() throws IOException {
        byte[] course = new byte[8192];
        // Seed 1 makes the bytes the same on each run. Random bytes barely shrink under the
        // default deflate method, so the entry stays near 8192 bytes.
        new Random(1).nextBytes(course);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("course.xml"));
            out.write(course);
        }
        // Cutting at 6000 bytes ends the archive inside the entry data, so reading it hits the end
        // of input before the entry is complete.
        byte[] truncated = Arrays.copyOf(zip.toByteArray(), 6000);
        shadowOf(unity.getContentResolver()).registerInputStream(DOCUMENT, new ByteArrayInputStream(truncated));
        Consent.course_import(unity, "Course", "OnLoad", dir, 3);
        pick(started(), DOCUMENT);
        assertEquals("Load failed", ShadowToast.getTextOfLatestToast());
        // slot3.xml still holding COURSE means the import writes nothing from a partly read entry.
        assertArrayEquals(COURSE, Files.readAllBytes(new File(dir, "slot3.xml").toPath()));
        assertEquals(0, unityMessageCount());
    }

    @Test
    public void thePickerOpensOnceThePermissionIsGranted() {
        // Takes back the grant from setUp, so the activity must ask first.
        shadowOf(unity.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Consent.course_import(unity, "Course", "OnLoad", dir, 3);
        StorageActivity activity = started();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The permission prompt is the latest activity started, so no picker has opened yet.
        assertEquals(request.requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric shows no prompt, so the grant is recorded and the result is delivered by
        // hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aCancelledPickerOrNoExtrasFinishWithoutWriting() throws IOException {
        Consent.course_import(unity, "Course", "OnLoad", dir, 3);
        StorageActivity activity = started();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker returns no data Intent.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        // Cancelling shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertArrayEquals(COURSE, Files.readAllBytes(new File(dir, "slot3.xml").toPath()));

        // Built with no intent from an entry point, the activity is expected to finish at once.
        assertTrue(Robolectric.buildActivity(StorageActivity.class).setup().get().isFinishing());
    }
}
