/*
 * Gives JavaScript in a WebView a set of device, storage and media functions that it calls through
 * @JavascriptInterface methods. Each method returns its result directly, or later posts a
 * javascript: URL to the WebView that calls a page function under dev.control.callback or
 * dev.io.callback; some do both. Calls that take a path resolve it through filesDirEntry, which
 * keeps them inside the app's files directory. Many methods hand the work to the MainActivity
 * given to the constructor, so that activity must stay alive as long as the page can call in. One
 * ProgressDialog is shared by the show, change and hide calls.
 */
package in.caltetor.gurukulam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import in.caltetor.shravan.Device;
import in.caltetor.shravan.Encription;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class WebAppInterface {
    /**
     * Request code passed to startActivityForResult in captureCamareImage, so the activity can
     * recognise the camera result.
     */
    int TAKE_PHOTO_CODE = 0;
    Context mContext;
    WebView myWebView;
    public MainActivity act;
    /**
     * Activity that handles notifications, pickers, cookies, SMS, speech and the media players for
     * this bridge.
     */
    MainActivity ma;
    /**
     * A single dialog is created once and reused, so show, change and hide all act on the same
     * window.
     */
    ProgressDialog progress;
    /**
     * Instantiate the interface and set the context
     */
    WebAppInterface(Context c, WebView wv, MainActivity ma) {
        mContext = c;
        this.ma = ma;
        myWebView = wv;
        // The bar starts out indeterminate; changeProgressBar switches it to determinate, and
        // showProgressBar never switches it back, so later shows keep a determinate bar that
        // starts at 0.
        progress = new ProgressDialog(mContext);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
    }

    /**
     * Escapes text so it can be placed inside a single-quoted JavaScript string literal.
     */
    private static String jsEscape(String s) {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; for example, it's becomes it\'s and a line break becomes \n inside
        // the quotes.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Resolves a name relative to the app's files directory, or returns null if it points outside it.
     */
    private File filesDirEntry(String filename) {
        try {
            File base = mContext.getFilesDir().getCanonicalFile();
            // Canonical form resolves ".." and symbolic links before the check, so
            // "../shared_prefs/x" resolves to a sibling of the files directory and is rejected.
            File file = new File(base, filename).getCanonicalFile();
            // The added separator rejects the base directory itself (for "" or ".") and siblings
            // whose names only start with the same text, such as a directory named files2.
            if (!file.getPath().startsWith(base.getPath() + File.separator)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            // Callers treat null like a missing file, so a failure to resolve makes them report
            // false or 0.
            return null;
        }
    }

    /**
     * Show a toast from the web page
     */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void showProgressBar(String message) {
        // Progress runs from 0 to the dialog's default maximum of 100, so changeProgressBar values
        // act as percentages.
        progress.setMessage(message);
        progress.setProgress(0);
        progress.show();
    }
    @JavascriptInterface
    public void changeProgressBar(int per) {
        // An indeterminate bar ignores progress values.
        progress.setIndeterminate(false);
        progress.setProgress(per);
    }
    @JavascriptInterface
    public void hideProgressBar() {
        // hide keeps the dialog object, so the next showProgressBar can show it again.
        progress.hide();
    }
    @JavascriptInterface
    public void alertOK (String title, String message) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
        dlgAlert.setMessage(message);
        dlgAlert.setTitle(title);
        dlgAlert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The page function is run through a javascript: URL posted to the
                        // WebView's own queue, so it runs after this click handler returns.
                        myWebView.post(new Runnable() {
                            public void run() {
                                myWebView.loadUrl("javascript:dev.control.callback._callbackAlertOK()");
                            }});
                    }});
        // Cancelling with back or a touch outside closes the dialog without any callback, so the
        // page can't rely on hearing back.
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
    }
    @JavascriptInterface
    public void alertYesNo (String title, String message) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
        dlgAlert.setMessage(message);
        dlgAlert.setTitle(title);
        // YES and NO each call their own page function; as in alertOK, cancelling calls neither.
        dlgAlert.setPositiveButton("YES",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   myWebView.post(new Runnable() {
                       public void run() {
                           System.out.println("try to run callback YES");
                           myWebView.loadUrl("javascript:dev.control.callback._callbackAlertYES()");
                   }});
                }});
        dlgAlert.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        myWebView.post(new Runnable() {
                            public void run() {
                                System.out.println("try to run callback NO");
                                myWebView.loadUrl("javascript:dev.control.callback._callbackAlertNO()");
                    }});
                }});
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
    }

    @JavascriptInterface
    public String fileRead(String fname) {
        // openFileInput opens a file in the app's private storage by bare name; filesDirEntry is
        // not used here.
        try (InputStream inputStream = mContext.openFileInput(fname)) {
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                int receiveChar;
                StringBuilder stringBuilder = new StringBuilder();
                // Characters are read one at a time with the platform's default charset and the
                // whole file is returned as one string.
                while ( (receiveChar = bufferedReader.read()) != -1 ) {
                    stringBuilder.append((char) receiveChar);
                }
                return stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            // Bridge methods are called off the UI thread, while WebView calls belong on it, so
            // the error report is posted to the WebView rather than loaded directly.
            myWebView.post(new Runnable() {
                public void run() {
                    myWebView.loadUrl("javascript:dev.io.callback._ioExceptionCallback('" + jsEscape(e.toString()) + "')");
                }});
        } catch (IOException e) {
            myWebView.post(new Runnable() {
                public void run() {
                    myWebView.loadUrl("javascript:dev.io.callback._ioExceptionCallback('" + jsEscape(e.toString()) + "')");
                }});
        }
        // null reaches the page both when the file is missing and on a read error; in both cases
        // the error callback has already been posted.
        return null;
    }

    @JavascriptInterface
    public boolean fileWrite(String fname, String data) {
        boolean success = false;
        // MODE_PRIVATE replaces any existing content of the file.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(fname, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(data);
            // Closing explicitly flushes the data before the done callback is posted; the second
            // close at the end of the try block has no further effect.
            outputStreamWriter.close();
            System.out.println("file "+fname+" write successfuly.");
            myWebView.post(new Runnable() {
                public void run() {
                    myWebView.loadUrl("javascript:dev.io.callback._fileWriteDoneCallback()");
                }});
            // The page gets the outcome twice, once from this return value and once from the
            // posted callback.
            success = true;
        }
        catch (IOException e) {
            myWebView.post(new Runnable() {
                public void run() {
                    myWebView.loadUrl("javascript:dev.io.callback._ioExceptionCallback('" + jsEscape(e.toString()) + "')");
                }});
        }
        return success;
    }
    @JavascriptInterface
    public void fileAppend(String fname, String data) {
        // MODE_APPEND adds to the end of the file and creates it if it is absent.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(fname, Context.MODE_PRIVATE|Context.MODE_APPEND))) {
            outputStreamWriter.write(data);
            outputStreamWriter.close();
            // With no return value, the page learns the result only from the done or error
            // callback.
            myWebView.post(new Runnable() {
                public void run() {
                    myWebView.loadUrl("javascript:dev.io.callback._fileWriteDoneCallback()");
                }});
        }
        catch (IOException e) {
            myWebView.post(new Runnable() {
                public void run() {
                    myWebView.loadUrl("javascript:dev.io.callback._ioExceptionCallback('" + jsEscape(e.toString()) + "')");
                }});
        }
    }

    @JavascriptInterface
    public void makeNotification(String id,String title,String text) {
        ma.sendNotification(id, title, text);
    }
    @JavascriptInterface
    public boolean fileDelete(String filename) {
        // A missing or rejected name gives false; a non-empty directory also gives false, because
        // File.delete removes only empty ones.
        File file = filesDirEntry(filename);
        if(file != null && file.exists()) {
            return file.delete();
        }else {
            return false;
        }
    }
    @JavascriptInterface
    public long getFileSize(String filename) {
        File file = filesDirEntry(filename);
        if(file != null && file.exists()) {
            return file.length();
        }else {
            // A missing file and an empty file both give 0.
            return 0;
        }
    }
    @JavascriptInterface
    public boolean  fileExist(String filename) {
        boolean b = false;
        File file = filesDirEntry(filename);
        // Also true for a directory, because only existence is checked.
        if(file != null && file.exists()) {
            System.out.println("File "+filename+" exist");
            b = true;
        }else {
            System.out.println("File "+filename+" not exist");
            b = false;
        }
        return b;
    }
    @JavascriptInterface
    public boolean createDirectory(String dirName) {
        File dir = filesDirEntry(dirName);
        // mkdirs returns false when the directory already exists, so false does not mean it is
        // absent.
        return dir != null && dir.mkdirs();
    }

    /**
     * Deletes a file or a directory with all it holds.
     */
    private static boolean deleteTree(File file) {
        // Depth-first: children are removed before their parent, and listFiles returns null for a
        // plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // A child that fails to delete leaves the parent non-empty, so this delete fails and false
        // reaches the caller.
        return file.delete();
    }

    @JavascriptInterface
    public boolean deleteDirectory(String dirName) {
        File dir = filesDirEntry(dirName);
        // The order of the checks keeps deleteTree from running on null, and the isDirectory check
        // means a plain file is never deleted here.
        return dir != null && dir.isDirectory() && deleteTree(dir);
    }

    @JavascriptInterface
    public boolean getFileList(String dirName) {
        File dir = filesDirEntry(dirName);
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        // Names are joined with commas, so a name that holds a comma cannot be told apart from two
        // names; an empty directory gives an empty string.
        final String list = jsEscape(String.join(",", dir.list()));
        myWebView.post(new Runnable() {
            public void run() {
                myWebView.loadUrl("javascript:dev.io.callback._fileListCallback('" + list + "')");
            }});
        // true only means the list was found and its callback was queued.
        return true;
    }
    @JavascriptInterface
    public String captureCamareImage() {
        try {
            // createTempFile adds a unique middle part between IMG_ and .jpg and creates the empty
            // file in the files directory.
            File photo = File.createTempFile("IMG_", ".jpg", mContext.getFilesDir());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority built from the package name must match a FileProvider declared for the
            // app; the write grant lets the camera app fill the file.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", photo));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            this.ma.startActivityForResult(intent, TAKE_PHOTO_CODE);
            // The bare name is returned at once, before any photo is taken, so the file stays
            // empty until the camera finishes; it can then be read with the other file methods.
            return photo.getName();
        } catch (IOException e) {
            return "";
        }
    }
    @JavascriptInterface
    public String md5(String text) {
        return new Encription().md5(text);
    }
    @JavascriptInterface
    public String getApiHash(String text) {
        // The activity's secret is appended before hashing, so the page gets a keyed hash without
        // ever seeing the secret itself.
        return md5(text+this.ma.secret);
    }
    @JavascriptInterface
    public String getIp() {
        return new Device().getIPAddress(true);
    }
    @JavascriptInterface
    public String getMACAddress(String interfaceName) {
        return new Device().getMACAddress(interfaceName);
    }
    @JavascriptInterface
    public String getVersionName() {
        String s = "";
        try {
            PackageInfo pInfo = this.ma.getPackageManager().getPackageInfo(this.ma.getPackageName(), 0);
            s = pInfo.versionName;
        }catch (Exception e) {

        }
        // Any failure leaves the empty string.
        return s;
    }
    @JavascriptInterface
    public int getBuildVersion() {
        int i = 0;
        try {
            PackageInfo pInfo = this.ma.getPackageManager().getPackageInfo(this.ma.getPackageName(), 0);
            i = pInfo.versionCode;
        }catch (Exception e) {

        }
        // Any failure leaves 0.
        return i;
    }
    @JavascriptInterface
    public void datePicker() {
        this.ma.datePicker();
    }
    @JavascriptInterface
    public void timePicker() {
        this.ma.timePicker();
    }
    @JavascriptInterface
    public void clearCache() {
        this.ma.clearWebCache();
    }
    @JavascriptInterface
    public boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }
    @JavascriptInterface
    public String getInterfaceList() {
        String output = "";
        try {
            // Every non-loopback address adds one "name=address," entry, so one interface can
            // appear more than once, for example once for IPv4 and once for IPv6, and the text
            // always ends with a comma.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        String interfacename = intf.getName();
                        output = output+interfacename+"="+ip+",";
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            // A socket error drops any entries already collected and returns an empty string.
            output = "";
        }
        return output;
    }
    @JavascriptInterface
    public void setCookie(String name, String data) {
        this.ma.setCookie(name, data);
    }
    @JavascriptInterface
    public String getCookie(String name) {
        String cookie = this.ma.getCookie();
        if (cookie != null) {
            String[] sp = cookie.split(";");
            for (int i = 0; i < sp.length; i++) {
                // Splitting on the first "=" only keeps values that contain "="; for the cookie
                // "a=1; b=x=y", asking for b returns x=y.
                String[] cks = sp[i].trim().split("=", 2);
                if (cks[0].trim().equals(name)) {
                    // A matching name without "=" gives an empty value, the same as a missing
                    // cookie.
                    return cks.length > 1 ? cks[1] : "";
                }
            }
        }
        return "";
    }
    @JavascriptInterface
    public String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    @JavascriptInterface
    public void vibratePhone(int time) {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // The value is taken as a duration in milliseconds.
        vibrator.vibrate(time);
    }
    @JavascriptInterface
    public String getActivityExtraData(String id) {
        return this.ma.getActivityExtraData(id);
    }
    @JavascriptInterface
    public void dialContactPhone(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call;
        // fromParts encodes characters such as # in the number.
        this.ma.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
    }
    @JavascriptInterface
    public void sendSms(String no, String text) {
        this.ma.sendSms(no, text);
    }
    @JavascriptInterface
    public void speechTextStart(String text) {
        this.ma.ts.speak(text);
    }
    @JavascriptInterface
    public void speechTextStop() {
        this.ma.ts.stop();
    }
    @JavascriptInterface
    public void speechTextOpen() {
        this.ma.ts.init();
    }
    @JavascriptInterface
    public void speechTextClose() {
        this.ma.ts.close();
    }
    @JavascriptInterface
    public void setTextSpeechRate(float rate) {
        this.ma.ts.setSpeechRate(rate);
    }
    @JavascriptInterface
    public void setSpeechTextPitch( float pitch) {
        this.ma.ts.setPitch(pitch);
    }
    @JavascriptInterface
    public boolean isInternetConnected() {
        return this.ma.isInternetConnected();
    }
    @JavascriptInterface
    public void showVideoPlayer(String path, String title) {
        this.ma.videoPlayer.show(path,title);
    }
    @JavascriptInterface
    public void closeVideoPlayer() {
        this.ma.videoPlayer.onBackPressed();
    }
    @JavascriptInterface
    public void videoStop() {
        this.ma.videoPlayer.stop();
    }
    @JavascriptInterface
    public void videoPause() {
        this.ma.videoPlayer.pause();
    }
    @JavascriptInterface
    public void videoResume() {
        this.ma.videoPlayer.resume();
    }
    @JavascriptInterface
    public String getSpeechTextLanguage() {
        return this.ma.ts.getAvailableLanguages();
    }
    @JavascriptInterface
    public int getApiVersion() {
        return Build.VERSION.SDK_INT;
    }
    @JavascriptInterface
    public void setTextSpeechLanguage(String loc) {
        this.ma.ts.setLanguage(loc);
    }
    @JavascriptInterface
    public  String getApplicationId() {
        return "in.caltetor.gurukulam";
    }
    @JavascriptInterface
    public void showAutioPlayer(String title, String url) {
        this.ma.audioPlayer.show(title,url);
    }
    @JavascriptInterface
    public void audioPlayerPlay() {
        this.ma.audioPlayer.play();
    }
    @JavascriptInterface
    public void audioPlayerStop() {
        this.ma.audioPlayer.stop();
    }
    @JavascriptInterface
    public void audioPlayerPause() {
        this.ma.audioPlayer.pause();
    }
    @JavascriptInterface
    public void audioPlayerResume() {
        this.ma.audioPlayer.resume();
    }
    @JavascriptInterface
    public void shareItem(String title, String text, String imagePath) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/*");
        // An empty title adds no subject.
        if(!title.equals("")) {
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        // Title, text and path are joined with no separator; for example "Hi", "read" and "/p.jpg"
        // become "Hiread/p.jpg", and the image is sent as text, not as an attachment.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, title+text+imagePath);
        // createChooser makes the system show the list of apps every time instead of using a
        // default app.
        this.ma.startActivity(Intent.createChooser(sharingIntent, "Share to"));
    }
    @JavascriptInterface
    public void openUrl(String url) {
        // Any URI that Uri.parse accepts is handed to whichever app handles ACTION_VIEW for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        this.ma.startActivity(browserIntent);
    }

}
