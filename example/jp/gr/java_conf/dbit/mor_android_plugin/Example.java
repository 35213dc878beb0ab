/*
 * Walks the plug-in's four static Consent entry points in turn from a bare Robolectric activity,
 * printing what a player would see and what Unity would be sent. After each call that starts an
 * activity, launch builds that activity from the started intent. The code then acts once as the
 * user: it taps the form's positive button, grants the storage permission and answers the document
 * picker with one content Uri. Export writes its zip into an in-memory stream registered for that
 * Uri, and import reads the same bytes back, so export must run before import. printUnityMessages
 * tracks how much of the "Unity" log it has printed, so each section shows only new messages.
 */
package jp.gr.java_conf.dbit.mor_android_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The start: plays Unity's part under Robolectric and no more. A plain activity stands for Unity's
 * player; it calls the plug-in's four entry points as a game does, each activity that they start
 * is built as Android would build it, and where a person must act, this acts once as a user would.
 * It prints each toast and each message that Unity receives. Run: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE") // a player in Germany, inside the EEA, so the consent form shows
public class Example {
    /**
     * Every entry point gets this activity, and launch reads the intents it started.
     */
    private Activity player;
    /**
     * Number of "Unity" log items printUnityMessages has already passed over; it starts at 0 and
     * only grows.
     */
    private int unityLogShown;

    @Test
    public void run() throws Exception {
        player = Robolectric.buildActivity(Activity.class).setup().get();
        // The folder goes to the entry points as a string ending in a slash. With slot number 1
        // they work on slot1.xml and slot1.jpg in it, as StorageTest's slot 3 works on its slot3
        // files.
        String dir = Files.createTempDirectory("mor").toString() + "/";
        File course = new File(dir, "slot1.xml");
        Files.write(course.toPath(), "<course name=\"first\"/>".getBytes(StandardCharsets.UTF_8));
        // Export needs this picture file too: StorageTest's missing-file case fails without it.
        Files.write(new File(dir, "slot1.jpg").toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});

        System.out.println("== Consent.consent_exec(player, \"AdManager\", \"OnConsent\")");
        Consent.consent_exec(player, "AdManager", "OnConsent");
        launch();
        // The latest dialog is the consent form that launch's setup opened.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("consent form: " + shadowOf(form).getMessage());
        System.out.println("the user taps \"" + form.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "\"");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks the click posted to the main looper, so the answer is in the log before
        // it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        printUnityMessages();

        System.out.println("== Consent.consent_reset(player)");
        Consent.consent_reset(player);
        // No activity is started here, so no launch follows.
        System.out.println("the stored consent is cleared");

        System.out.println("== Consent.course_export(player, dir, 1)");
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/MoR_Course.zip");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Makes the content resolver hand out saved for this Uri, so the zip written on export
        // lands in memory.
        shadowOf(player.getContentResolver()).registerOutputStream(document, saved);
        Consent.course_export(player, dir, 1);
        Activity storage = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(storage).getLastRequestedPermission();
        System.out.println("the user allows " + request.requestedPermissions[0]);
        // Robolectric shows no permission prompt, so the grant is recorded and the result is
        // delivered by hand, as the system would after the user allows it.
        shadowOf(player.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        storage.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        pick(storage, document);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saved.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                System.out.println("exported zip holds " + entry.getName() + ", " + zip.readAllBytes().length + " bytes");
            }
        }

        System.out.println("== Consent.course_import(player, \"CourseMenu\", \"OnLoaded\", dir, 1)");
        // Changing slot1.xml first shows the import at work: if it restores the slot, the last
        // print reads the name first again.
        Files.write(course.toPath(), "<course name=\"changed\"/>".getBytes(StandardCharsets.UTF_8));
        shadowOf(player.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(saved.toByteArray()));
        Consent.course_import(player, "CourseMenu", "OnLoaded", dir, 1);
        // No permission step this time, since the grant above still holds.
        pick(launch(), document);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("slot1.xml now: " + new String(Files.readAllBytes(course.toPath()), StandardCharsets.UTF_8));
        printUnityMessages();
    }

    /** Builds the activity that the player's last call started, as Android would. */
    private Activity launch() throws ClassNotFoundException {
        Intent intent = shadowOf(player).getNextStartedActivity();
        // Resolving the class by name lets launch build whichever activity was started. With no
        // started intent, intent is null and this line throws.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create through resume, so whatever the activity opens in those steps, the
        // form or the picker, is open when launch returns.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The user picks the document in the system's document picker. */
    private static void pick(Activity activity, Uri document) {
        // receiveResult hands RESULT_OK and the Uri to the activity's onActivityResult under the
        // picker's own request code.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("document picker (" + picker.getAction() + "): the user picks " + document);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    }

    /**
     * Prints only the log items added since the last call, then moves the mark to the end of the
     * log.
     */
    private void printUnityMessages() {
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("Unity");
        for (ShadowLog.LogItem item : log.subList(unityLogShown, log.size())) {
            if (item.msg.startsWith("UnitySendMessage")) System.out.println("Unity receives: " + item.msg);
        }
        unityLogShown = log.size();
    }
}
