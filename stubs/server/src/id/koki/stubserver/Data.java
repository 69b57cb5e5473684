// Replacement for the app's backend (stand-in, not the real server): reads the plain data files
// (settings, texts, diets, promo codes, places) from stubs/server/data, which Maven copies to the
// test class path under server-data/. Run from the work tree, the folder itself is read.
package id.koki.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Data {

    /** A text file without its leading "#" lines (the note on what the file is). */
    public static String text(String name) {
        StringBuilder served = new StringBuilder();
        boolean header = true;
        for (String line : raw(name).split("\n", -1)) {
            if (header && line.startsWith("#")) continue;
            header = false;
            served.append(line).append('\n');
        }
        return served.toString().trim();
    }

    /** A JSON file; Gson's parser is lenient, so the leading "//" note is skipped. */
    public static JsonElement json(String name) {
        return new JsonParser().parse(raw(name));
    }

    private static String raw(String name) {
        try (InputStream in = open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new IllegalStateException("server data file missing: " + name, e);
        }
    }

    private static InputStream open(String name) throws IOException {
        InputStream in = Data.class.getClassLoader().getResourceAsStream("server-data/" + name);
        if (in != null) return in;
        File file = new File("stubs/server/data", name);
        if (file.exists()) return new FileInputStream(file);
        throw new IOException("not found: " + name);
    }
}
