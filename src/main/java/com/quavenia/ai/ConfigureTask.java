/*
 * Reads scanner settings from a JSON string into the shared ScannerController and then starts the
 * camera flow. On a device without a camera it emits a no_camera error and leaves the scanner
 * inactive. Otherwise the scanner is marked active. The camera opens at once if the permission is
 * already granted; if not, a requesting event with the rationale flag is emitted and the
 * permission is requested under MainActivity.CAM_REQ.
 */
package com.quavenia.ai;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;

import org.json.JSONObject;

/// Applies the scanner config JSON, then checks for a camera and the camera
/// permission before opening it.
public final class ConfigureTask implements Runnable {
    public final ScannerController scanner;
    public final String configJson;

    public ConfigureTask(ScannerController scanner, String configJson) {
        this.scanner = scanner;
        this.configJson = configJson;
    }

    @Override
    public void run() {
        try {
            // A null or empty string is parsed as an empty object, so every setting takes its
            // default. Invalid JSON skips all the settings, but the camera flow below still runs.
            JSONObject c =
                    new JSONObject(
                            (configJson == null || configJson.isEmpty()) ? "{}" : configJson);
            // Missing keys leave beep and vibrate on.
            scanner.beep = c.optBoolean("beep", true);
            scanner.vibrate = c.optBoolean("vibrate", true);
            // Lens facing: 0 = front, 1 = back.
            if (c.has("facing"))
                scanner.lensFacing =
                        "front".equals(c.optString("facing"))
                                ? 0
                                : 1; // anything but "front" means back
            // Page background; malformed values keep the current one instead of
            // throwing at parseColor.
            String bg = c.optString("bg", "");
            // Only the six-digit form passes. For example, #1A2B3C is applied, while #FFF or an
            // eight-digit value with alpha leaves pageBg unchanged.
            if (bg.matches("#[0-9a-fA-F]{6}"))
                scanner.pageBg = Color.parseColor(bg);
        } catch (Exception ignored) {
        }
        scanner.ocrOn = false; // live OCR starts off
        if (!scanner.act
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            scanner.emit(
                    ScannerController.ev("error")
                            .put2("code", "no_camera")
                            .put2("message", "This device has no camera."));
            return;
        }
        int perm = scanner.act.checkSelfPermission(Manifest.permission.CAMERA);
        // active is set before both branches, so it is already true while the permission request
        // is pending.
        scanner.active = true;
        if (perm == PackageManager.PERMISSION_GRANTED) scanner.openCamera();
        else {
            boolean rationale =
                    scanner.act.shouldShowRequestPermissionRationale(
                            Manifest.permission.CAMERA);
            scanner.emit(
                    ScannerController.ev("permission")
                            .put2("state", "requesting")
                            .put2("rationale", rationale));
            // The user's answer comes back through the activity's onRequestPermissionsResult, with
            // CAM_REQ as the request code.
            scanner.permissionAsked = true;
            scanner.act.requestPermissions(
                    new String[] {Manifest.permission.CAMERA},
                    MainActivity.CAM_REQ);
        }
    }
}
