/*
 * Opens a link from the page in another app, allowing only schemes listed in
 * ScannerController.OPEN_SCHEMES. The scheme is lowercased, and a URI without one is checked as
 * the empty string. A successful launch emits "opened". A missing handler app, a refused scheme or
 * any other failure emits "openFailed" with the URI and a message.
 */
package com.quavenia.ai;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public final class OpenUriTask implements Runnable {
    public final ScannerController scanner;
    public final String uri;

    public OpenUriTask(ScannerController scanner, String uri) {
        this.scanner = scanner;
        this.uri = uri;
    }

    @Override public void run() {
        try {
            Uri u = Uri.parse(uri); String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
            if (!ScannerController.OPEN_SCHEMES.contains(scheme)) throw new SecurityException("Scheme not allowed");
            Intent i = new Intent(Intent.ACTION_VIEW, u);
            // UPI links go through a chooser, so the user picks the payment app each time.
            if ("upi".equals(scheme)) i = Intent.createChooser(i, "Pay with UPI app");
            // "opened" is emitted only after startActivity returns without throwing.
            scanner.act.startActivity(i); scanner.emit(ScannerController.ev("opened").put2("uri", uri));
        } catch (ActivityNotFoundException e) { scanner.emit(ScannerController.ev("openFailed").put2("uri", uri).put2("message", "No app on this phone can open this link.")); }
        catch (Exception e) { scanner.emit(ScannerController.ev("openFailed").put2("uri", uri).put2("message", String.valueOf(e.getMessage()))); }
    }
}
