/*
 * Checks what the activity sets up and the bridge methods backed by it: the hosted page,
 * notifications, MD5 hashing, network and device facts, date and time pickers, cache and cookies,
 * launch extras, dialling and SMS. The expected fixed values (the page URL, version name and code,
 * API level) come from the test build and its Robolectric configuration. Values returned to the
 * page through callbacks are read with pageCall.
 */
package in.caltetor.gurukulam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;

public class MainActivityTest extends RunningApp {
    @Test
    public void startShowsTheWebAppWithItsBridge() {
        // The WebView has to be the only content child, with JavaScript enabled, for the page and
        // its bridge to work.
        assertSame(activity.webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals("http://localhost:8080/", web.getLastLoadedUrl());
        assertNotNull(bridge);
    }

    @Test
    public void notificationWithTheSameIdReplacesTheEarlierOne() {
        bridge.makeNotification("1", "Lesson", "starts");
        bridge.makeNotification("2", "Quiz", "ready");
        bridge.makeNotification("1", "Lesson", "ended");
        ShadowNotificationManager manager = shadowOf(activity.getSystemService(NotificationManager.class));
        // Tags "1" and "2" each use numeric id 0, so the third call replaces the first and two
        // notifications remain, the first one showing the newest text.
        assertEquals(2, manager.size());
        assertEquals("ended", manager.getNotification("1", 0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Quiz", manager.getNotification("2", 0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void hashes() {
        assertEquals("5d41402abc4b2a76b9719d911017c592", bridge.md5("hello"));
        // "5d41…" is the well-known MD5 of "hello". The digest for "363" begins with zero bytes,
        // which checks that %032x keeps the leading zeros.
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", bridge.md5("363"));
        assertEquals(bridge.md5("text" + activity.getString(R.string.api_secret)), bridge.getApiHash("text"));
    }

    @Test
    public void networkFacts() {
        String ip = bridge.getIp();
        // The test host may have no non-loopback IPv4 address, so an empty result is allowed; any
        // other result must be a dotted IPv4 address outside 127.
        assertTrue(ip, ip.isEmpty() || ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
        assertEquals("", bridge.getMACAddress("no-such-interface"));
        String list = bridge.getInterfaceList();
        // The list is "name=address," entries, each followed by a comma (the empty string also
        // matches), and no entry may be the loopback address.
        assertTrue(list, list.matches("([^=,]+=[^,]+,)*") && !list.contains("=127.0.0.1,"));

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(bridge.isWifiConnected());
        assertTrue(bridge.isInternetConnected());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the bridge must report that it is disconnected instead of failing
        // on a null value.
        assertFalse(bridge.isInternetConnected());
    }

    @Test
    public void appAndDeviceFacts() {
        // The id written to secure settings here is what getDeviceId must read back.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("1.0", bridge.getVersionName());
        assertEquals(1, bridge.getBuildVersion());
        assertEquals(35, bridge.getApiVersion());
        assertEquals(activity.getPackageName(), bridge.getApplicationId());
        assertEquals("a1b2c3", bridge.getDeviceId());
    }

    @Test
    public void pickedDateAndTimeReachThePage() {
        bridge.datePicker();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so the page receives '2024-01-05'.
        date.updateDate(2024, 0, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:dev.control.callback._callbackDatePicker('2024-01-05')", pageCall());

        bridge.timePicker();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // A single-digit minute is zero-padded, giving '17:07'.
        time.updateTime(17, 7);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:dev.control.callback._callbackTimePicker('17:07')", pageCall());
    }

    @Test
    public void cacheAndCookies() {
        bridge.clearCache();
        assertTrue(web.wasClearCacheCalled());
        bridge.setCookie("user", "ravi");
        bridge.setCookie("lang", "hi");
        assertEquals("ravi", bridge.getCookie("user"));
        assertEquals("hi", bridge.getCookie("lang"));
        // A cookie that was never set reads as "". A value that contains '=' must come back whole.
        assertEquals("", bridge.getCookie("token"));
        bridge.setCookie("token", "b2s=");
        assertEquals("b2s=", bridge.getCookie("token"));
    }

    @Test
    public void launchExtras() {
        // start replaces the activity, the WebView shadow and the bridge, so the extra is read
        // from the new launch intent.
        start(new Intent(Intent.ACTION_MAIN).putExtra("lesson", "7"));
        assertEquals("7", bridge.getActivityExtraData("lesson"));
    }

    @Test
    public void phone() {
        bridge.dialContactPhone("12345");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL with a "tel:" URI opens the dialler with the number filled in; no call is
        // placed.
        assertEquals("tel:12345", dial.getDataString());

        bridge.sendSms("5550100", "See you in class");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550100", sms.getDestinationAddress());
        assertEquals("See you in class", sms.getText());
    }
}
