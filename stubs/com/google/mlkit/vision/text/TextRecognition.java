// Stand-in for ML Kit (com.google.mlkit), whose detectors cannot run under Robolectric: the members the app calls.
// Text is read by Debian's tesseract (package tesseract-ocr).
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Makes text recognizers. */
public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        return new TextRecognizer() {
            @Override
            public Task<Text> process(InputImage image) {
                return Tasks.call(worker, () -> read(image, options.language));
            }

            @Override
            public void close() {
                worker.shutdown();
            }
        };
    }

    /** Runs tesseract on the picture (as a PGM file) and groups the words of its TSV output into lines and blocks. */
    static Text read(InputImage image, String language) throws IOException, InterruptedException {
        File pgm = File.createTempFile("ocr", ".pgm");
        try {
            try (OutputStream out = Files.newOutputStream(pgm.toPath())) {
                out.write(("P5\n" + image.width + " " + image.height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                out.write(image.luma);
            }
            Process p = new ProcessBuilder("tesseract", pgm.getPath(), "stdout", "-l", language, "tsv").start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("tesseract failed: " + err.trim());
            // Columns: level page block par line word left top width height conf text; level 5 is a word.
            Map<String, Map<String, Text.Line>> blocks = new LinkedHashMap<>();
            for (String row : tsv.split("\n")) {
                String[] c = row.split("\t");
                if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) continue;
                int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
                Rect box = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
                Map<String, Text.Line> lines = blocks.computeIfAbsent(c[2], k -> new LinkedHashMap<>());
                Text.Line line = lines.get(c[3] + "." + c[4]);
                if (line != null) box.union(line.getBoundingBox());
                lines.put(c[3] + "." + c[4], new Text.Line(line == null ? c[11].trim() : line.getText() + " " + c[11].trim(), box));
            }
            List<Text.TextBlock> result = new ArrayList<>();
            for (Map<String, Text.Line> lines : blocks.values()) result.add(new Text.TextBlock(new ArrayList<>(lines.values())));
            return new Text(result);
        } finally {
            pgm.delete();
        }
    }
}
