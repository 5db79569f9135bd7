package in.caltetor.gurukulam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android would and takes the bridge it registered, as the page sees it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    MainActivity activity;
    ShadowWebView web;
    WebAppInterface bridge;

    @Before
    public void startApp() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = shadowOf(activity.webView);
        bridge = (WebAppInterface) web.getJavascriptInterface("Android");
    }

    /** Runs what the bridge posted to the WebView and returns the last URL it loaded. */
    String pageCall() {
        shadowOf(Looper.getMainLooper()).idle();
        return web.getLastLoadedUrl();
    }
}
