package net.lorvevex.client;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;

/**
 * Reads the language choice (Language=1 selects the second text) from Data/lang.ini
 * and picks between the two texts of a pair.
 */
final class Lang {
    /**
     * volatile so a load on one thread is seen by tr on any other.
     */
    private static volatile boolean sEn = false;

    private Lang() {}

    public static void load(Context ctx) {
        File ext = ctx.getExternalFilesDir(null);
        // With no external dir the current choice stays as it is; a missing file resets it to the
        // first text.
        if (ext != null) load(ext);
    }

    public static void load(File ext) {
        boolean en = false;
        try {
            File f = new File(new File(ext, "Data"), "lang.ini");
            if (f.isFile()) {
                // One read of at most 256 bytes; anything after that is ignored.
                byte[] buf = new byte[256];
                FileInputStream fs = new FileInputStream(f);
                int n = fs.read(buf);
                fs.close();
                String text = n > 0 ? new String(buf, 0, n, "UTF-8") : "";
                for (String raw : text.split("\n")) {
                    String line = raw.trim();
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        String key = line.substring(0, eq).trim();
                        if (key.equalsIgnoreCase("Language")) {
                            String val = line.substring(eq + 1).trim();
                            // The last Language line wins. Only the exact value "1" selects the
                            // second text, and lines with no key before '=' are skipped.
                            en = val.equals("1");
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // keep the value read so far
        }
        sEn = en;
    }

    /** vi = Vietnamese text, en = English text; show the one matching the active language. */
    public static String tr(String vi, String en) { return sEn ? en : vi; }
}
