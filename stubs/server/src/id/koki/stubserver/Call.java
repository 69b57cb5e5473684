// Replacement for the app's backend (stand-in, not the real server): one HTTP request as the
// routes see it. Query string, form-urlencoded and multipart text fields are merged into one
// parameter map; multipart file parts are kept apart. Retrofit 1 sends multipart/form-data with
// a boundary, each part carrying Content-Disposition name (and filename for files).
package id.koki.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The constructor reads the whole request body at once and parses the query string before the
 * body, so a form or text field in the body replaces a query parameter of the same name. The
 * required helpers turn a missing, blank or non-numeric value into a 422 ApiError naming that
 * field. requiredInt parses through a double and truncates, so "2.9" gives 2. The indexed lookups
 * sort numbered keys by index and then append the unnumbered ones, so meal_diets[1], meal_diets[0]
 * and meal_diets[] come back as values 0, 1 and then the unnumbered one.
 */
public class Call {

    public static class FilePart {
        public final String name, filename, contentType;
        public final byte[] bytes;

        FilePart(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final String method;
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final List<FilePart> files = new ArrayList<>();
    public final Map<String, String> pathVars = new LinkedHashMap<>();
    private final HttpExchange exchange;
    /** The signed-in user, set by the router for authenticated routes. */
    public Store.User user;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = exchange.getRequestURI().getRawPath();
        parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && body.length > 0) {
            String lower = type.toLowerCase();
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            } else if (lower.startsWith("multipart/")) {
                parseMultipart(body, boundaryOf(type));
            }
        }
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A path variable or a parameter, in that order. */
    public String get(String name) {
        String v = pathVars.get(name);
        return v != null ? v : params.get(name);
    }

    /** Like get, but a missing or blank value is a validation error on that field. */
    public String required(String name) {
        String v = get(name);
        if (v == null || v.trim().isEmpty()) {
            throw ApiError.validation(name, "The " + name.replace('_', ' ') + " field is required.");
        }
        return v.trim();
    }

    public int requiredInt(String name) {
        String v = required(name);
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw ApiError.validation(name, "The " + name.replace('_', ' ') + " must be a number.");
        }
    }

    public double requiredDouble(String name) {
        String v = required(name);
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw ApiError.validation(name, "The " + name.replace('_', ' ') + " must be a number.");
        }
    }

    /** Indexed fields such as meal_diets[0], meal_diets[1] (or name[]), in index order. */
    public List<String> indexed(String name) {
        TreeMap<Integer, String> byIndex = new TreeMap<>();
        List<String> unindexed = new ArrayList<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            Integer i = indexOf(e.getKey(), name);
            if (i != null) {
                if (i < 0) unindexed.add(e.getValue()); else byIndex.put(i, e.getValue());
            }
        }
        List<String> list = new ArrayList<>(byIndex.values());
        list.addAll(unindexed);
        return list;
    }

    /** File parts named name[i] or name[] (or plain name), in index order. */
    public List<FilePart> indexedFiles(String name) {
        TreeMap<Integer, FilePart> byIndex = new TreeMap<>();
        List<FilePart> unindexed = new ArrayList<>();
        for (FilePart f : files) {
            Integer i = indexOf(f.name, name);
            if (i != null) {
                if (i < 0) unindexed.add(f); else byIndex.put(i, f);
            }
        }
        List<FilePart> list = new ArrayList<>(byIndex.values());
        list.addAll(unindexed);
        return list;
    }

    /** -1 for "name" or "name[]", the index for "name[i]", null when the key is another field. */
    private static Integer indexOf(String key, String name) {
        if (key.equals(name) || key.equals(name + "[]")) return -1;
        if (key.startsWith(name + "[") && key.endsWith("]")) {
            try {
                return Integer.parseInt(key.substring(name.length() + 1, key.length() - 1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private void parseUrlEncoded(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String boundaryOf(String contentType) {
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                String b = piece.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        throw ApiError.badRequest("multipart body without a boundary");
    }

    /** Parts are separated by CRLF "--boundary"; each part is headers, a blank line, then data. */
    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            // "--" right after the delimiter closes the body.
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            partStart = skipCrlf(body, partStart);
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int partEnd = next;
            // The CRLF before the next delimiter belongs to the delimiter.
            if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') partEnd -= 2;
            readPart(body, partStart, partEnd);
            pos = next;
        }
    }

    private void readPart(byte[] body, int start, int end) {
        int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (headersEnd < 0 || headersEnd > end) return;
        String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
        int dataStart = headersEnd + 4;
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        String name = null, filename = null, contentType = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String h = line.substring(0, colon).trim().toLowerCase();
            String v = line.substring(colon + 1).trim();
            if (h.equals("content-disposition")) {
                name = attribute(v, "name");
                filename = attribute(v, "filename");
            } else if (h.equals("content-type")) {
                contentType = v;
            }
        }
        if (name == null) return;
        if (filename != null) {
            files.add(new FilePart(name, filename, contentType, data));
        } else {
            String text = new String(data, StandardCharsets.UTF_8);
            // Retrofit's Gson converter writes non-String part values as JSON, e.g. 3 or "3".
            if (contentType != null && contentType.toLowerCase().startsWith("application/json")
                    && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
                text = text.substring(1, text.length() - 1);
            }
            params.put(name, text);
        }
    }

    private static String attribute(String disposition, String attr) {
        for (String piece : disposition.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith(attr + "=")) {
                String v = piece.substring(attr.length() + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int skipCrlf(byte[] b, int i) {
        if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') return i + 2;
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
