/*
 * Calls each bridge job that needs no camera the way the page would, through Host.call, then
 * checks the Intent it starts, the events the page gets back, or the window state it changes. Each
 * test gets a fresh activity from Host.start(false), with the camera feature off, and tears it
 * down in stop. started() idles the main looper before it reads the next started Intent, so work
 * the bridge posted there has run. Print jobs, page scripts and file-picker results are caught by
 * the Host shadows listed in Config.
 */
package com.quavenia.ai;

import static com.quavenia.ai.Host.await;
import static com.quavenia.ai.Host.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiNetworkSuggestion;
import android.print.PrintAttributes;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.random.ThreadLocalRandomProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The page's jobs that need no camera: one test a job, with the error paths it checks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class, Host.Printer.class, Host.Chooser.class})
public class BridgeTest {
    // Controller from Host.start; a test that recreates the activity must read the new activity
    // back from it.
    ActivityController<MainActivity> c;
    MainActivity a;

    @Before
    public void start() {
        // Host.start also clears the captured scripts and idles the looper once, so every test
        // begins with the page loaded and no events.
        c = Host.start(false);
        a = c.get();
    }

    @After
    public void stop() {
        // Pause, stop and destroy, in that order, so no activity from one test lives on into the
        // next.
        c.pause().stop().destroy();
    }

    private Intent started() {
        // Idles first so a job posted to the main looper has started its activity; the result is
        // null when nothing was started.
        Host.settle(0);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void startLoadsThePageAndRestoresItAfterRecreation() throws Exception {
        assertEquals("com.quavenia.ai", a.getPackageName());
        // On first creation the page is loaded from the app's assets.
        assertEquals("file:///android_asset/index.html", shadowOf(a.webView()).getLastLoadedUrl());
        try (InputStream page = a.getAssets().open("index.html")) {
            // The asset must call OVNative.scanRect, the name under which the bridge is
            // registered.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("OVNative.scanRect("));
        }
        assertTrue(Host.bridge(a) instanceof MainActivity.Bridge);
        // After recreate the test expects no URL to be loaded again and the bridge to be
        // registered again.
        c.recreate();
        a = c.get();
        assertNull(shadowOf(a.webView()).getLastLoadedUrl());
        assertTrue(Host.bridge(a) instanceof MainActivity.Bridge);
    }

    @Test
    public void shareOpensTheShareSheet() throws Exception {
        // The argument list is parsed as JSON, so the text is passed with its quotes removed.
        call(a, "share(\"hi there\")");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send Intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hi there", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void printPrintsThePageOnA4() throws Exception {
        call(a, "print()");
        // Printing is posted to the main looper, so it must be idled before the Printer shadow is
        // read.
        Host.settle(0);
        assertEquals("Lumenpage document", Host.Printer.job);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, Host.Printer.attributes.getMediaSize());
    }

    @Test
    public void saveFileWritesToDownloadsWithTextPlainForAnEmptyMimeType() throws Exception {
        // An empty MIME type must fall back to text/plain; the success message names the file.
        call(a, "saveFile(\"note.txt\", \"hello\", \"\")");
        assertEquals("Saved to Downloads/Scanbase: note.txt", await("saved").getString("message"));
        try (android.database.Cursor q = a.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // Reads the newest row in the Downloads table.
            assertTrue(q.moveToLast());
            assertEquals("text/plain", q.getString(q.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
        }
        // A null content string must fail; only the message prefix is checked.
        call(a, "saveFile(\"null.txt\", null, \"text/plain\")");
        assertTrue(await("saveFailed").getString("message").startsWith("Could not save file: "));
    }

    @Test
    public void addContactFillsTheNewContactScreenOrFails() throws Exception {
        // The JSON is wrapped in single quotes so its own double quotes reach the bridge
        // unchanged.
        call(a, "addContact('{\"name\":\"Ada\",\"phone\":\"+1 555\",\"org\":\"\",\"note\":\"n\",\"url\":\"https://a.b\"}')");
        Intent i = started();
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, i.getData());
        assertEquals("Ada", i.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+1 555", i.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // An empty org must leave COMPANY out instead of adding an empty extra.
        assertFalse(i.hasExtra(ContactsContract.Intents.Insert.COMPANY));
        // The note and the url are joined with a newline into NOTES.
        assertEquals("n\nhttps://a.b", i.getStringExtra(ContactsContract.Intents.Insert.NOTES));
        // Malformed JSON reports openFailed with uri contacts and starts nothing.
        call(a, "addContact(\"{bad\")");
        JSONObject e = await("openFailed");
        assertEquals("contacts", e.getString("uri"));
        assertNull(started());
    }

    @Test
    public void addEventFillsTheNewEventScreenOrFails() throws Exception {
        // An end of 0 counts as no end time, so that extra must be absent; begin 1000 passes
        // through as a long.
        call(a, "addEvent('{\"title\":\"Talk\",\"begin\":1000,\"end\":0,\"allDay\":true}')");
        Intent i = started();
        assertEquals(CalendarContract.Events.CONTENT_URI, i.getData());
        assertEquals("Talk", i.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1000, i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertFalse(i.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME));
        assertTrue(i.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        // A JSON array where an object is needed fails with uri calendar.
        call(a, "addEvent(\"[]\")");
        assertEquals("calendar", await("openFailed").getString("uri"));
    }

    @Test
    public void wifiConnectSuggestsTheNetworkOrOpensWifiSettings() throws Exception {
        // A WPA network goes to ACTION_WIFI_ADD_NETWORKS as one suggestion that carries the SSID
        // and passphrase.
        call(a, "wifiConnect('{\"ssid\":\"Home\",\"password\":\"secret12\",\"type\":\"wpa\"}')");
        Intent i = started();
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, i.getAction());
        ArrayList<WifiNetworkSuggestion> list = i.getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST);
        assertEquals("Home", list.get(0).getSsid());
        assertEquals("secret12", list.get(0).getPassphrase());
        // A WEP network is not suggested: the test expects Wi-Fi settings plus a wifiSettings
        // event that names the SSID.
        call(a, "wifiConnect('{\"ssid\":\"Old\",\"type\":\"WEP\"}')");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
        assertEquals("Old", await("wifiSettings").getString("ssid"));
        // Input that does not parse also falls back to Wi-Fi settings.
        call(a, "wifiConnect(\"not json\")");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
    }

    @Test
    public void openUriOpensAllowedSchemesOnly() throws Exception {
        // Scheme matching ignores case; the Intent and the opened event keep the string exactly as
        // given.
        call(a, "openUri(\"MAILTO:a@b.c\")");
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("MAILTO:a@b.c", i.getDataString());
        assertEquals("MAILTO:a@b.c", await("opened").getString("uri"));
        // This scheme is sent through a chooser instead of a direct view.
        call(a, "openUri(\"upi://pay?pa=x\")");
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
        // A file scheme is refused with Scheme not allowed, and nothing is started.
        call(a, "openUri(\"file:///etc/passwd\")");
        assertEquals("Scheme not allowed", await("openFailed").getString("message"));
        assertNull(started());
        // With checkActivities on, Robolectric fails startActivity for any Intent that no activity
        // resolves, which drives the no-app message.
        shadowOf(a.getApplication()).checkActivities(true);
        call(a, "openUri(\"geo:0,0\")");
        // Matched by uri because earlier openFailed events are still in the captured scripts.
        assertEquals("No app on this phone can open this link.",
                await(e -> e.optString("uri").equals("geo:0,0")).getString("message"));
    }

    @Test
    public void openAppSettingsOpensThisAppsPage() throws Exception {
        call(a, "openAppSettings()");
        Intent i = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        // The settings page is addressed by this app's package name.
        assertEquals(Uri.parse("package:com.quavenia.ai"), i.getData());
    }

    @Test
    public void httpGetFetchesAllowedHttpsHostsOnly() throws Exception {
        // Port 0 takes any free loopback port; the real port is read back for LocalHttps.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = ("got " + x.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            // Requests for /missing get 404 and all others 200, each body echoing the path so
            // every reply can be matched to its request.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // The allowed https host is served by the server on this machine.
        LocalHttps.port = server.getAddress().getPort();
        try {
            // Each request carries its own id, which comes back as the first argument of onHttp.
            call(a, "httpGet(\"https://world.openfoodfacts.org/api/1.json\", \"a\")");
            call(a, "httpGet(\"https://world.openfoodfacts.org/missing\", \"b\")");
            // A host off the allow list and plain http are both expected to fail with status 0, an
            // empty body and a SecurityException message.
            call(a, "httpGet(\"https://example.org/\", \"c\")");
            call(a, "httpGet(\"http://world.openfoodfacts.org/\", \"d\")");
            // The fetches run on worker threads, so 1.5 s of settling lets them post onHttp back
            // to the page.
            Host.settle(1500);
            String all = String.join("\n", Host.Page.scripts);
            // Slashes in the body show up escaped as \/ in the script the page receives.
            assertTrue(all, all.contains("onHttp(\"a\",200,\"got \\/api\\/1.json\",\"\")"));
            assertTrue(all, all.contains("onHttp(\"b\",404,\"got \\/missing\",\"\")"));
            assertTrue(all, all.contains("onHttp(\"c\",0,\"\",\"SecurityException: Host not allowed\")"));
            assertTrue(all, all.contains("onHttp(\"d\",0,\"\",\"SecurityException: Host not allowed\")"));
        } finally {
            // Runs even when an assertion fails, so the port is freed.
            server.stop(0);
        }
    }

    /** Sends https: to the local server's port over plain HTTP. */
    static final class LocalHttps extends URLStreamHandler {
        /**
         * Volatile because fetch threads read it while the test thread sets it.
         */
        static volatile int port;

        static {
            // The factory can be set only once per JVM, hence the static initialiser; assigning
            // port first loads the class, so it is installed before any httpGet. Returning null
            // leaves every other protocol on its default handler.
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new LocalHttps() : null);
        }

        @Override
        protected URLConnection openConnection(URL u) throws java.io.IOException {
            // getFile keeps the path and query while scheme, host and port change, so the allow
            // list still sees the original https host.
            return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
        }
    }

    @Test
    public void setBarsColoursTheBarsAndKeepsThemOnABadColour() throws Exception {
        // A colour with light set to true must colour both bars and set both light-bar flags.
        call(a, "setBars(\"#112233\", true)");
        Host.settle(0);
        assertEquals(0xFF112233, a.getWindow().getStatusBarColor());
        assertEquals(0xFF112233, a.getWindow().getNavigationBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR,
                a.getWindow().getDecorView().getSystemUiVisibility());
        // A colour that does not parse leaves the previous colour in place.
        call(a, "setBars(\"teal-ish\", false)");
        Host.settle(0);
        assertEquals(0xFF112233, a.getWindow().getStatusBarColor());
        // light false clears both flags back to 0.
        call(a, "setBars(\"#000000\", false)");
        Host.settle(0);
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void scannerVersionIs14() throws Exception {
        // The version is the call's return value, not an event.
        assertEquals("1.4", call(a, "scannerVersion()"));
    }

    @Test
    public void backClosesThePageOverlayElseLeaves() {
        // Back asks the page through evaluateJavascript; the JSON-quoted answer given to the
        // callback decides what happens.
        a.onBackPressed();
        ValueCallback<String> cb = shadowOf(a.webView()).getLastEvaluatedJavascriptCallback();
        // closed means the page dealt with back itself, so the activity stays.
        cb.onReceiveValue("\"closed\"");
        assertFalse(a.isFinishing());
        // none lets the activity finish.
        cb.onReceiveValue("\"none\"");
        assertTrue(a.isFinishing());
    }

    @Test
    public void filePickerHandsTheChosenFileToThePage() {
        // Holds what the client hands to the page's file callback.
        AtomicReference<Uri[]> got = new AtomicReference<>();
        WebChromeClient client = shadowOf(a.webView()).getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Returning true means the client keeps the callback and answers it later.
        assertTrue(client.onShowFileChooser(a.webView(), got::set, params));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result arrives under request code 41; the Chooser shadow turns it into the one
        // picked Uri.
        a.onActivityResult(41, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertArrayEquals(new Uri[] {Uri.parse("content://x/1")}, got.get());
        // The callback must be cleared once it has been answered.
        assertNull(a.fileCallback);
    }

    @Test
    public void outsideLinksOpenInAnotherApp() {
        WebView web = a.webView();
        // A link outside the assets is overridden and started as an Intent for another app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.org/x")));
        assertEquals(Uri.parse("https://example.org/x"), started().getData());
        // Asset pages load in the WebView itself: false, and nothing is started.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("file:///android_asset/a.html")));
        assertNull(started());
    }

    // A minimal main-frame GET with a user gesture for the given URL.
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void randomIsAKotlinRandomOverThreadLocalRandom() {
        // The provider must be a Kotlin Random backed by the current thread's ThreadLocalRandom.
        ThreadLocalRandomProvider random = new ThreadLocalRandomProvider();
        assertTrue(random instanceof kotlin.random.Random);
        assertSame(ThreadLocalRandom.current(), random.getImpl());
        // The range is half-open: 5 through 9.
        int n = random.nextInt(5, 10);
        assertTrue(n >= 5 && n < 10);
    }
}
