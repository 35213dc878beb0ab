/*
 * Calls consent_exec from a bare activity, builds the ConsentActivity it started, answers the
 * form, and checks the lines UnityPlayer wrote under the tag "Unity". The expected codes are 1 for
 * personalized ads, 2 for non-personalized, 0 for a cancelled form or a failed update, and 3
 * outside the EEA, where no form appears. The region follows the locale: "de-rDE" is inside the
 * EEA, while Robolectric's default locale is not. The stored answer is read back through
 * requestConsentInfoUpdate, whose listener here is called before the method returns.
 */
package jp.gr.java_conf.dbit.mor_android_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The consent jobs, called from an activity that stands for Unity's player, as a game calls them. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private Activity unity;

    @Before
    public void setUp() {
        // Robolectric clears its log and dialogs between tests, so each test sees only its own
        // Unity lines and form.
        unity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The object and method names passed here are why every expected line reads Consent.OnConsent.
     */
    private ConsentActivity consentExec() {
        Consent.consent_exec(unity, "Consent", "OnConsent");
        Intent started = shadowOf(unity).getNextStartedActivity();
        return Robolectric.buildActivity(ConsentActivity.class, started).setup().get();
    }

    /**
     * button is an AlertDialog button constant, and those are negative, so 0 is free to mean
     * cancelling the form without a choice.
     */
    private ConsentActivity answer(int button) {
        ConsentActivity activity = consentExec();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        if (button == 0) {
            form.cancel();
        } else {
            form.getButton(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inTheEeaTheFormShowsAndEachAnswerReachesUnity() {
        assertTrue(answer(AlertDialog.BUTTON_POSITIVE).isFinishing());
        // The form's message carries the privacy URL passed to its builder, so this checks the URL
        // that consent_exec supplies.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("https://www.google.com/"));
        assertTrue(answer(AlertDialog.BUTTON_NEGATIVE).isFinishing());
        assertTrue(answer(0).isFinishing());
        assertEquals(Arrays.asList("UnitySendMessage Consent.OnConsent: 1",
                "UnitySendMessage Consent.OnConsent: 2",
                "UnitySendMessage Consent.OnConsent: 0"), unityMessages());
    }

    @Test
    public void outsideTheEeaUnityGetsThreeWithoutAForm() {
        assertTrue(consentExec().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("UnitySendMessage Consent.OnConsent: 3"), unityMessages());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aFailedUpdateSendsZeroAndNoExtrasSendNothing() {
        // Built without the intent that consent_exec would send, the activity finishes and Unity
        // hears nothing.
        assertTrue(Robolectric.buildActivity(ConsentActivity.class).setup().get().isFinishing());
        assertEquals(new ArrayList<String>(), unityMessages());

        ConnectivityManager connectivity =
                (ConnectivityManager) unity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the update fails, so the answer is 0 and no form is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(consentExec().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("UnitySendMessage Consent.OnConsent: 0"), unityMessages());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void resetClearsTheStoredAnswer() {
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ConsentStatus.PERSONALIZED, nextUpdate());
        Consent.consent_reset(unity);
        // reset clears the stored status, so the update falls back to UNKNOWN.
        assertEquals(ConsentStatus.UNKNOWN, nextUpdate());
    }

    /**
     * Returns null if the update fails, because the failure callback leaves reported empty.
     */
    private ConsentStatus nextUpdate() {
        final ConsentStatus[] reported = new ConsentStatus[1];
        ConsentInformation.getInstance(unity).requestConsentInfoUpdate(new String[] {"pub-0000000000000000"},
                new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        reported[0] = consentStatus;
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String reason) {
                    }
                });
        return reported[0];
    }
}
