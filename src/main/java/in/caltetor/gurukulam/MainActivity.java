/*
 * Hosts the web app in a WebView and gives its JavaScript access to device services through the
 * object registered as "Android". onCreate runs in a fixed order: it publishes the activity in the
 * static field, reads the secret and the page URL from resources, builds and registers the
 * WebView, creates the speech and player helpers with a reference back to this activity, requests
 * permissions and only then loads the page. Picker results return to the page as "javascript:"
 * URLs that call dev.control.callback functions. The cookie methods work only on cookies for
 * webAppUrl.
 */
package in.caltetor.gurukulam;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.TimePicker;

import in.caltetor.shravan.AudioPlayer;
import in.caltetor.shravan.TextSpeech;
import in.caltetor.shravan.VIdeoPlayer;

import java.util.Calendar;

/**
 * The app's start: a WebView showing the web app, with WebAppInterface as its "Android" bridge.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The channel is created and notifications are posted under this same id; on API 26 and later
     * a notification posted to a channel that was never created is not shown.
     */
    static final String CHANNEL_ID = "gurukulam";
    /** The running MainActivity; the players take it when Android starts them. */
    public static MainActivity running;
    /**
     * The text to hash is suffixed with this value before hashing; MainActivityTest expects
     * getApiHash(text) to equal md5(text + api_secret).
     */
    public String secret;
    public TextSpeech ts;
    public VIdeoPlayer videoPlayer;
    public AudioPlayer audioPlayer;
    WebView webView;
    String webAppUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before anything else so that player activities started later can find this
        // instance.
        running = this;
        secret = getString(R.string.api_secret);
        webAppUrl = getString(R.string.web_app_url);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        // A JavaScript interface only becomes visible to pages loaded after it is added, so it
        // must be registered before the loadUrl at the end of onCreate.
        webView.addJavascriptInterface(new WebAppInterface(this, webView, this), "Android");
        setContentView(webView);
        ts = new TextSpeech(this);
        videoPlayer = new VIdeoPlayer();
        // Each player keeps a reference back to this activity so it can reach the bridge's owner.
        videoPlayer.ma = this;
        audioPlayer = new AudioPlayer();
        audioPlayer.ma = this;
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is
        // requested only there.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};
        // The request is asynchronous, so the page starts loading without waiting for the user's
        // answer.
        ActivityCompat.requestPermissions(this, permissions, 1);
        webView.loadUrl(webAppUrl);
    }

    /**
     * Posts a notification; the same id replaces the earlier one, another id adds one.
     */
    public void sendNotification(String id, String title, String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose id already exists does not add
        // a second one, so running this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        // The string id is the tag and 0 is the numeric id, so the pair (id, 0) picks the slot.
        // For example, "1", then "2", then "1" again leaves two notifications, and "1" shows the
        // latest text.
        manager.notify(id, 0, builder.build());
    }

    // The bridge calls these on its own thread; dialogs and the WebView belong to the UI thread.
    public void datePicker() {
        // The time is read on the calling thread, so the dialog opens at today's date.
        final Calendar now = Calendar.getInstance();
        runOnUiThread(new Runnable() {
            public void run() {
                new DatePickerDialog(MainActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker months are zero-based, hence month + 1. For example, (2024,
                        // 0, 5) becomes '2024-01-05'.
                        webView.loadUrl(String.format("javascript:dev.control.callback._callbackDatePicker('%04d-%02d-%02d')", year, month + 1, day));
                    }
                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
            }});
    }

    public void timePicker() {
        final Calendar now = Calendar.getInstance();
        runOnUiThread(new Runnable() {
            public void run() {
                new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // The true passed below selects 24-hour mode. %02d pads both fields, so
                        // (17, 7) becomes '17:07'.
                        webView.loadUrl(String.format("javascript:dev.control.callback._callbackTimePicker('%02d:%02d')", hour, minute));
                    }
                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
            }});
    }

    public void clearWebCache() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Passing true also deletes the cache files on disk, not only the in-memory cache.
                webView.clearCache(true);
            }});
    }

    public void setCookie(String name, String data) {
        // Adds one cookie, or replaces the one of that name, in "name=data" form, scoped to the
        // page URL.
        CookieManager.getInstance().setCookie(webAppUrl, name + "=" + data);
    }

    public String getCookie() {
        // Returns every cookie for the page URL as one "a=b; c=d" string; picking out a single
        // name is left to the caller.
        return CookieManager.getInstance().getCookie(webAppUrl);
    }

    public String getActivityExtraData(String id) {
        // Reads the intent that launched this activity; the result is null when the extra is
        // absent.
        return getIntent().getStringExtra(id);
    }

    public void sendSms(String no, String text) {
        // No sent or delivery PendingIntents are passed, so the outcome of the send is not
        // reported back.
        SmsManager.getDefault().sendTextMessage(no, null, text, null, null);
    }

    public boolean isInternetConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case counts
        // as disconnected.
        return info != null && info.isConnected();
    }
}
