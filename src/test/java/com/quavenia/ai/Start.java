package com.quavenia.ai;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app under Robolectric on a device with a camera, makes the page calls in the
 * file named by -Dcalls (one a line, e.g. share("hi")) and prints each script that reaches the page
 * and each Intent that the app starts. mvn -q test -Dtest=Start -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class, Host.Printer.class, Host.Chooser.class})
public class Start {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> c = Host.start(true);
        MainActivity a = c.get();
        int shown = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                Object result = Host.call(a, line);
                if (result != null) System.out.println("= " + result);
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                System.out.println("! skipped: " + e.getMessage());
                continue;
            }
            Host.settle(1500);
            for (; shown < Host.Page.scripts.size(); shown++) {
                String js = Host.Page.scripts.get(shown);
                System.out.println("page: " + (js.length() > 300 ? js.substring(0, 300) + "... (" + js.length() + " chars)" : js));
            }
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) System.out.println("intent: " + Host.describe(i));
        }
        c.pause().stop().destroy();
    }
}
