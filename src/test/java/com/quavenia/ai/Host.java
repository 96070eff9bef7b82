package com.quavenia.ai;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity under Robolectric, the scripts that reach its page and the Intents it starts. */
public final class Host {
    /** Keeps every script the page receives (ShadowWebView keeps the last only). */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }
    }

    /** Keeps the last print job (Robolectric's PrintManager keeps none). */
    @Implements(PrintManager.class)
    public static class Printer {
        static String job;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            job = name;
            attributes = attrs;
            return null;
        }
    }

    /** WebView's parsing of a picker's result, which Robolectric's WebView lacks: the picked file, if any. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Chooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    /** Starts the app on a device with a camera (FEATURE_CAMERA_ANY) and the camera permission granted. */
    static ActivityController<MainActivity> start(boolean camera) {
        Page.scripts.clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera);
        if (camera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        settle(0);
        return c;
    }

    static ScannerController scanner(MainActivity a) throws ReflectiveOperationException {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("scanner");
        f.setAccessible(true);
        return (ScannerController) f.get(a);
    }

    /** A white picture with a code of the given format in its middle. */
    static BufferedImage code(String text, BarcodeFormat format, int w, int h) throws WriterException {
        BitMatrix m = new MultiFormatWriter().encode(text, format, w, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        return img;
    }

    /** A white picture with the words in large black letters in its middle. */
    static BufferedImage words(String text, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.setFont(new Font("DejaVu Sans", Font.BOLD, 56));
        g.drawString(text, (w - g.getFontMetrics().stringWidth(text)) / 2, h / 2 + 20);
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String dataUrl(BufferedImage img) throws IOException {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png(img));
    }

    /** Makes the picture what the stand-in camera sees. */
    static void seen(BufferedImage img) throws IOException {
        File f = File.createTempFile("picture", ".png");
        f.deleteOnExit();
        Files.write(f.toPath(), png(img));
        System.setProperty("camera.picture", f.getPath());
    }

    /** The bridge that the activity registered as window.OVNative. */
    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(a.webView()).getJavascriptInterface("OVNative");
    }

    /** Makes a page call such as share("hi") on the bridge; its result, or null. */
    static Object call(MainActivity a, String line) throws Exception {
        Matcher m = Pattern.compile("\\s*(\\w+)\\s*\\((.*)\\)\\s*;?\\s*").matcher(line);
        if (!m.matches()) throw new IllegalArgumentException("Not a page call: " + line);
        JSONArray args = new JSONArray("[" + m.group(2) + "]");
        for (Method method : MainActivity.Bridge.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(m.group(1)) || types.length != args.length()) continue;
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object v = args.get(i);
                values[i] = types[i] == float.class ? ((Number) v).floatValue()
                        : types[i] == boolean.class ? v : v == JSONObject.NULL ? null : String.valueOf(v);
            }
            return method.invoke(bridge(a), values);
        }
        throw new NoSuchMethodException("No bridge method " + m.group(1) + " with " + args.length() + " arguments");
    }

    /** Runs the main looper, letting worker threads post to it, for about ms milliseconds. */
    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            sleep();
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first page event that matches, waiting up to 20 s for it. */
    static JSONObject await(Predicate<JSONObject> match) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (JSONObject e : events()) if (match.test(e)) return e;
            sleep();
        }
        throw new AssertionError("No such event in " + events());
    }

    static JSONObject await(String type) {
        return await(e -> type.equals(e.optString("type")));
    }

    /** The onNative events that reached the page, in order. */
    static List<JSONObject> events() {
        List<JSONObject> out = new ArrayList<>();
        for (String s : Page.scripts) {
            int at = s.indexOf("onNative(");
            try {
                if (at >= 0) out.add(new JSONObject(s.substring(at + 9, s.length() - 1)));
            } catch (org.json.JSONException e) {
                throw new AssertionError(s, e);
            }
        }
        return out;
    }

    /** An Intent's action, data and extras, inner Intents too. */
    static String describe(Intent i) {
        StringBuilder sb = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) sb.append(' ').append(i.getData());
        if (i.getType() != null) sb.append(' ').append(i.getType());
        Bundle extras = i.getExtras();
        if (extras != null) for (String k : extras.keySet()) {
            Object v = extras.get(k);
            sb.append(' ').append(k).append('=').append(v instanceof Intent ? "[" + describe((Intent) v) + "]" : v);
        }
        return sb.toString();
    }

    /** Lets 20 ms pass, for the worker threads and on the main looper's clock. */
    private static void sleep() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
