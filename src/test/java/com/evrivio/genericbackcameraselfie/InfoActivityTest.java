/*
 * Checks the info screen's links. Each tap builds a new InfoActivity, clicks one view, and
 * compares the VIEW intent it started with the expected store, site or social page. After
 * Phone.onlyThisOpens, starts are checked and only one intent can be resolved. That makes the site
 * links fall back to a toast and the Facebook link fall back from its app form to its web page.
 */
package com.evrivio.genericbackcameraselfie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.evrivio.backcameraselfie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The info screen's links: job 17. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets up a new InfoActivity for every tap, so taps share no screen state.
     */
    private static void tapOnInfoScreen(int id) {
        Robolectric.buildActivity(InfoActivity.class).setup().get().findViewById(id).performClick();
    }

    /**
     * Takes the next started intent off the queue, requires it to be a VIEW, and returns its URI.
     */
    private Uri opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    /**
     * Turns a URL into the one VIEW intent that finds an app.
     */
    private static void onlyThisOpens(String url) {
        Phone.onlyThisOpens(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Test
    public void storeButtonsOpenTheirStorePages() {
        tapOnInfoScreen(R.id.btn_download_pro);
        assertEquals("market://details?id=com.evrivio.backcameraselfiepro", opened().toString());
        tapOnInfoScreen(R.id.btn_rateit);
        assertEquals("market://details?id=com.evrivio.backcameraselfiepro", opened().toString());
        tapOnInfoScreen(R.id.btn_goplay);
        assertEquals("market://search?q=pub:ExampleDev", opened().toString());
    }

    @Test
    public void webPageAndHomeLogoOpenTheSiteOrToast() {
        tapOnInfoScreen(R.id.btn_app_web_page);
        assertEquals(app.getString(R.string.url_home_page_contact), opened().toString());
        tapOnInfoScreen(R.id.ivh1_evrivio);
        assertEquals(app.getString(R.string.url_home_page), opened().toString());

        // Only an unrelated page resolves, so both site links fail to start and show the URL error
        // toast.
        onlyThisOpens("https://www.example.org/");
        tapOnInfoScreen(R.id.btn_app_web_page);
        assertEquals(app.getString(R.string.error_url), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts means the next check can only pass on the logo's own toast.
        ShadowToast.reset();
        tapOnInfoScreen(R.id.ivh1_evrivio);
        assertEquals(app.getString(R.string.error_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void socialLogosOpenTheirPages() {
        tapOnInfoScreen(R.id.ivh1_facebook);
        assertEquals("fb://profile/000000000000000", opened().toString());
        tapOnInfoScreen(R.id.ivh1_pinterest);
        assertEquals("http://www.pinterest.com/exampledev/", opened().toString());
        tapOnInfoScreen(R.id.ivh1_instagram);
        assertEquals("http://instagram.com/sampleaccount/", opened().toString());
        tapOnInfoScreen(R.id.ivh1_google_plus);
        assertEquals("https://plus.google.com/+SampleAccount", opened().toString());
    }

    @Test
    public void facebookWithoutItsAppOpensTheWebPage() {
        onlyThisOpens("https://www.facebook.com/ExampleDev");
        tapOnInfoScreen(R.id.ivh1_facebook);
        assertEquals("https://www.facebook.com/ExampleDev", opened().toString());
    }
}
