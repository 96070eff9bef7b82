/*
 * Turns a JSON contact record from the page into a prefilled Android insert-contact screen. Each
 * key is read with optString, which yields an empty string for a missing key. The value is passed
 * to ScannerController.putIf under the matching ContactsContract insert extra. The note and url
 * keys are merged into one notes value. Malformed JSON or a failed launch is reported back as an
 * openFailed event with uri "contacts".
 */
package com.quavenia.ai;

import android.content.Intent;
import android.provider.ContactsContract;

import org.json.JSONObject;

public final class AddContactTask implements Runnable {
    public final ScannerController scanner;
    public final String json;

    public AddContactTask(ScannerController scanner, String json) {
        this.scanner = scanner;
        this.json = json;
    }

    @Override public void run() {
        try {
            JSONObject j = new JSONObject(json);
            Intent i = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            ScannerController.putIf(i, ContactsContract.Intents.Insert.NAME, j.optString("name"));
            ScannerController.putIf(i, ContactsContract.Intents.Insert.PHONE, j.optString("phone"));
            ScannerController.putIf(i, ContactsContract.Intents.Insert.SECONDARY_PHONE, j.optString("phone2"));
            ScannerController.putIf(i, ContactsContract.Intents.Insert.EMAIL, j.optString("email"));
            ScannerController.putIf(i, ContactsContract.Intents.Insert.COMPANY, j.optString("org"));
            ScannerController.putIf(i, ContactsContract.Intents.Insert.JOB_TITLE, j.optString("title"));
            ScannerController.putIf(i, ContactsContract.Intents.Insert.POSTAL, j.optString("address"));
            String notes = j.optString("note"); String url = j.optString("url");
            // The URL goes on its own line after any note. Note "N" plus url "U" gives "N\nU".
            // With no note, notes is just "U". With no URL, the note is unchanged.
            if (!url.isEmpty()) notes = notes.isEmpty() ? url : notes + "\n" + url;
            ScannerController.putIf(i, ContactsContract.Intents.Insert.NOTES, notes);
            // ACTION_INSERT opens the contacts editor already filled in. Nothing is stored until
            // the user confirms there.
            scanner.act.startActivity(i);
        } catch (Exception e) { scanner.emit(ScannerController.ev("openFailed").put2("uri", "contacts").put2("message", "Could not open Contacts: " + e.getMessage())); }
    }
}
