/*
 * Drives the bridge methods that show UI or use device services (toast, progress dialog, alerts,
 * text-to-speech, vibration, sharing and links) and checks the results through Robolectric
 * shadows. Results the bridge sends back to the page are read with pageCall, which first runs
 * whatever was posted to the main looper. Only the textToSpeech test installs the Engine shadow.
 * That shadow gives the engine two languages and a speaking state, and records every queue mode,
 * which lets the test check how long text is split and queued.
 */
package in.caltetor.gurukulam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BridgeJobsTest extends RunningApp {
    /** The text-to-speech engine as a device has it: its languages, whether it speaks, each queue mode. */
    @Implements(TextToSpeech.class)
    public static class Engine extends ShadowTextToSpeech {
        /**
         * One entry is added per speak call, in call order, whether it comes from a short text or
         * from one chunk of a split text.
         */
        final List<Integer> queueModes = new ArrayList<>();

        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            // A LinkedHashSet keeps hi-IN before en-US, so the JSON order asserted in the test is
            // fixed.
            return new LinkedHashSet<>(Arrays.asList(new Locale("hi", "IN"), new Locale("en", "US")));
        }

        @Implementation
        protected boolean isSpeaking() {
            // The engine counts as speaking only once something was spoken and it was not stopped
            // afterwards.
            return getLastSpokenText() != null && !isStopped();
        }

        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            queueModes.add(queueMode);
            // Delegating to the superclass keeps getSpokenTextList and getLastSpokenText recording
            // as usual.
            return super.speak(text, queueMode, params, utteranceId);
        }
    }

    @Test
    public void toast() {
        bridge.showToast("Welcome");
        assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressBar() {
        bridge.showProgressBar("Loading lesson");
        // The latest dialog has to be the ProgressDialog that showProgressBar opened; the later
        // calls change and hide that same instance.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Loading lesson", shadowOf(progress).getMessage().toString());
        bridge.changeProgressBar(40);
        assertEquals(40, progress.getProgress());
        bridge.hideProgressBar();
        assertFalse(progress.isShowing());
    }

    @Test
    public void alertButtonsCallThePage() {
        bridge.alertOK("Saved", "Your answer is saved");
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your answer is saved", shadowOf(ok).getMessage().toString());
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // pageCall idles the main looper, so the loadUrl posted by the button click has run before
        // the last URL is read.
        assertEquals("javascript:dev.control.callback._callbackAlertOK()", pageCall());

        bridge.alertYesNo("Quit", "Leave the test?");
        // Each alertYesNo opens a fresh dialog, and each of its two buttons produces its own
        // callback.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:dev.control.callback._callbackAlertYES()", pageCall());
        bridge.alertYesNo("Quit", "Leave the test?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:dev.control.callback._callbackAlertNO()", pageCall());
    }

    @Test
    @Config(shadows = Engine.class)
    public void textToSpeech() {
        // This is the engine the activity created in onCreate, with the Engine shadow attached.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Engine engine = Shadow.extract(tts);
        bridge.speechTextStart("Namaste");
        assertEquals(Arrays.asList("Namaste"), engine.getSpokenTextList());

        StringBuilder text = new StringBuilder();
        // Each word "shabdaNxy " is 10 characters, so 110 words make 1100 characters. The test
        // expects exactly three chunks that join back to the original text, so the split loses and
        // adds no characters.
        for (int i = 0; i < 110; i++) {
            text.append("shabda").append(i % 10).append("xy ");
        }
        bridge.speechTextStart(text.toString());
        List<String> chunks = engine.getSpokenTextList().subList(1, engine.getSpokenTextList().size());
        assertEquals(3, chunks.size());
        assertEquals(text.toString(), String.join("", chunks));
        // Four speak calls in all: "Namaste" flushes, the first chunk flushes that earlier speech,
        // and the two remaining chunks are appended behind it.
        assertEquals(Arrays.asList(TextToSpeech.QUEUE_FLUSH, TextToSpeech.QUEUE_FLUSH, TextToSpeech.QUEUE_ADD, TextToSpeech.QUEUE_ADD), engine.queueModes);
        String unbroken = "a".repeat(600);
        bridge.speechTextStart(unbroken);
        // Text with no spaces must still be spoken in full. Its chunks begin at index 4, after the
        // one short call and the three earlier chunks.
        assertEquals(unbroken, String.join("", engine.getSpokenTextList().subList(4, engine.getSpokenTextList().size())));
        bridge.speechTextStop();
        assertTrue(engine.isStopped());

        bridge.setTextSpeechRate(1.5f);
        bridge.setSpeechTextPitch(0.8f);
        // The engine keeps rate and pitch in this hidden Bundle as percentages, so 1.5 is read
        // back as 150 and 0.8 as 80.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(80, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals("[{\"lang\":\"hi\",\"country\":\"IN\"},{\"lang\":\"en\",\"country\":\"US\"}]", bridge.getSpeechTextLanguage());
        bridge.setTextSpeechLanguage("hi-IN");
        assertEquals(new Locale("hi", "IN"), engine.getCurrentLanguage());

        bridge.speechTextClose();
        assertTrue(engine.isShutdown());
        // Reopening after shutdown makes a new engine, and later speech has to go to that new
        // instance.
        bridge.speechTextOpen();
        TextToSpeech reopened = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(tts, reopened);
        bridge.speechTextStart("Punah");
        assertEquals("Punah", shadowOf(reopened).getLastSpokenText());
    }

    @Test
    public void speechBeforeTheEngineIsBound() {
        bridge.speechTextStart("Namaste");
        assertEquals("Namaste", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals("[]", bridge.getSpeechTextLanguage());
        bridge.setTextSpeechLanguage("hi-IN");
    }

    @Test
    public void vibration() {
        bridge.vibratePhone(300);
        // The Vibrator shadow records the duration requested, in milliseconds.
        assertEquals(300, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void sharingAndLinks() {
        // The first two arguments are concatenated into the shared text, and the first one is also
        // the subject.
        bridge.shareItem("Lesson 1", " is ready", "");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser intent as EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lesson 1", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Lesson 1 is ready", shared.getStringExtra(Intent.EXTRA_TEXT));

        bridge.openUrl("https://example.org/lesson");
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The link is opened with ACTION_VIEW and the URL as the intent's data.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/lesson", view.getDataString());
    }
}
