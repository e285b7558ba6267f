/*
 * Checks the main screen's dialogs and its exit path under Robolectric: get-pro behind two
 * buttons, back closing a menu before leaving, the rate prompt on exit, and the help screen.
 * Dialogs are reached through ShadowDialog's latest dialog, and started activities through the
 * shadow application's queue. Each test starts from Phone.setUp's reset state.
 */
package com.evrivio.genericbackcameraselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivio.backcameraselfie.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Get pro, back and the rate prompt, help: jobs 13, 14 and 18. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * The store page that both get-pro and rate-yes are expected to open.
     */
    private static final Uri PRO_PAGE = Uri.parse("market://details?id=com.evrivio.backcameraselfiepro");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Phone.setUp();
    }

    /**
     * Clicks a view inside the most recent dialog and returns that dialog, so the caller can check
     * that it closed.
     */
    private static Dialog tapInLatestDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        return dialog;
    }

    @Test
    public void bothGetProButtonsOfferTheProPage() {
        MainActivity activity = Phone.start();

        activity.findViewById(R.id.btl1_download_pro).performClick();
        Dialog dialog = tapInLatestDialog(R.id.proButtonYes);
        assertFalse(dialog.isShowing());
        // getNextStartedActivity removes the intent from the queue, so the later null check only
        // sees starts made after this point.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(PRO_PAGE, store.getData());

        activity.findViewById(R.id.btl1_download_pro2).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        dialog = tapInLatestDialog(R.id.proButtonNo);
        assertFalse(dialog.isShowing());
        // No closes the dialog and starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backClosesAnOpenMenuBeforeLeaving() {
        MainActivity activity = Phone.start();
        activity.flashButton.performClick();

        activity.onBackPressed();
        assertEquals(View.GONE, activity.flashLayout.getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // setUp leaves the count at 1, so one run through the screen ending in back leaves it at
        // 2.
        assertEquals(2, MainActivity.appStartCount);
    }

    /**
     * With appStartCount preset to 4, back shows the rate prompt instead of finishing. Yes then
     * finishes, opens the store page and turns the prompt off.
     */
    @Test
    public void everyFourthExitOffersTheRatePrompt() {
        MainActivity.appStartCount = 4;
        MainActivity activity = Phone.start();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        tapInLatestDialog(R.id.raButtonYesRate);

        assertTrue(activity.isFinishing());
        assertEquals(PRO_PAGE, shadowOf(app).getNextStartedActivity().getData());
        assertFalse(MainActivity.showEvalPrompt);
    }

    /**
     * Later finishes, keeps the prompt on and opens nothing. Never finishes, turns the prompt off
     * and puts appStartCount back to 1.
     */
    @Test
    public void neverStopsThePromptAndLaterKeepsIt() {
        MainActivity.appStartCount = 4;
        MainActivity activity = Phone.start();
        activity.onBackPressed();
        tapInLatestDialog(R.id.raButtonNoRate);
        assertTrue(activity.isFinishing());
        assertTrue(MainActivity.showEvalPrompt);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The count is preset again so the second run reaches the prompt the same way the first
        // did.
        MainActivity.appStartCount = 4;
        activity = Phone.start();
        activity.onBackPressed();
        tapInLatestDialog(R.id.raButtonNeverRate);
        assertTrue(activity.isFinishing());
        assertFalse(MainActivity.showEvalPrompt);
        assertEquals(1, MainActivity.appStartCount);
    }

    /**
     * The help button starts HelpActivity. Building that activity from the started intent shows
     * the help text as the first child of the view group under content.
     */
    @Test
    public void helpButtonOpensTheHelpScreen() {
        MainActivity activity = Phone.start();
        activity.findViewById(R.id.btl1_help).performClick();

        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }
}
