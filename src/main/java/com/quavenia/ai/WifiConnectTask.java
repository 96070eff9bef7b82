/*
 * Connects to a Wi-Fi network described by JSON from the page. On API 30 and later it builds one
 * WifiNetworkSuggestion and opens the system add-network screen for the user to approve. Otherwise
 * it opens Wi-Fi settings and emits "wifiSettings" with the SSID. Any exception also falls back to
 * Wi-Fi settings, without an event.
 */
package com.quavenia.ai;

import android.content.Intent;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;

import org.json.JSONObject;

public final class WifiConnectTask implements Runnable {
    public final ScannerController scanner;
    public final String json;

    public WifiConnectTask(ScannerController scanner, String json) {
        this.scanner = scanner;
        this.json = json;
    }

    @Override public void run() {
        try {
            JSONObject j = new JSONObject(json);
            String ssid = j.optString("ssid"), pass = j.optString("password");
            // The type defaults to WPA and is uppercased, so "sae" or "nopass" still match the
            // checks below.
            String type = j.optString("type", "WPA").toUpperCase();
            // Settings is used instead of a suggestion in three cases. Below API 30,
            // ACTION_WIFI_ADD_NETWORKS does not exist. A suggestion needs an SSID. WEP is not
            // offered through suggestions here.
            if (Build.VERSION.SDK_INT < 30 || ssid.isEmpty() || "WEP".equals(type)) {
                scanner.act.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); scanner.emit(ScannerController.ev("wifiSettings").put2("ssid", ssid));
                return;
            }
            WifiNetworkSuggestion.Builder b = new WifiNetworkSuggestion.Builder().setSsid(ssid);
            if (j.optBoolean("hidden", false)) b.setIsHiddenSsid(true);
            // A type containing WPA3 or SAE gets a WPA3 passphrase. Otherwise a non-empty password
            // sets WPA2 unless the type is NOPASS, and a network with neither is added as open.
            // For example, "WPA2" with password "p" gives WPA2, while "nopass" gives an open
            // network.
            if (type.contains("WPA3") || type.contains("SAE")) b.setWpa3Passphrase(pass);
            else if (!pass.isEmpty() && !"NOPASS".equals(type)) b.setWpa2Passphrase(pass);
            ArrayList<WifiNetworkSuggestion> list = new ArrayList<>(); list.add(b.build());
            Intent i = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS);
            i.putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, list);
            scanner.act.startActivity(i);
        } catch (Exception e) { try { scanner.act.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); } catch (Exception ignored) {} }
    }
}
