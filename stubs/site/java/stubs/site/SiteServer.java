/*
 * Stand-in for the bar's web site, which cannot be had here. One small HTTP server (JDK only) on
 * 127.0.0.1 (port: system property site.port, default 18080) that serves the files it holds under
 * the data folder (system property site.data, default stubs/site/data) and computes each answer
 * from the request and that data:
 *   GET  /menu.json[?cat_name=S[&sub_name=T]]  menu document ("menu" array layout) built from data/menu/<section>_<tab>/items.json
 *   GET  /images/<folder>/<file>               the PNGs in data/menu/<folder>/
 *   GET  /reservation[?name=..&tel=..]         reservation form (windows-1251), pre-filled from the query
 *   POST /reservation                          multipart or url-encoded form -> confirmation page
 *   GET  /db.json                              description of data/karaoke_new.sqlite
 *   GET  /files/<name>                         a file of the data folder
 *   GET  /requests.php?mode=getSongs&tablenum=N  song requests held in data/requests.json
 * Data generators: stubs/site/make_catalogue.py, stubs/site/make_menu.py.
 */
package stubs.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class SiteServer {

    static final Charset CP1251 = Charset.forName("windows-1251");
    static final String[][] RESERVATION_FIELDS = { { "name", "Имя" }, { "data", "Дата" }, { "time", "Время" },
            { "kolvo", "Гостей" }, { "tel", "Телефон" }, { "mess", "Комментарий" } };

    private static boolean started;

    public static int port() {
        return Integer.getInteger("site.port", 18080);
    }

    static File dataDir() {
        return new File(System.getProperty("site.data", "stubs/site/data"));
    }

    static String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Starts the server once per JVM; a port already bound means another instance serves it for now. */
    public static synchronized void ensureStarted() {
        if (started)
            return;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
            server.createContext("/", SiteServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "site-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (BindException e) {
            // already running (another test JVM or a standalone run); the next call binds it once that one is gone
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = true;
    }

    public static void main(String[] args) {
        ensureStarted();
        System.out.println("site stand-in on " + baseUrl() + "/ serving " + dataDir().getAbsolutePath());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/menu.json"))
                menu(ex, parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            else if (path.startsWith("/images/"))
                file(ex, new File(dataDir(), "menu"), path.substring("/images/".length()), "image/png");
            else if (path.equals("/reservation"))
                reservation(ex);
            else if (path.equals("/db.json"))
                db(ex);
            else if (path.startsWith("/files/"))
                file(ex, dataDir(), path.substring("/files/".length()), "application/octet-stream");
            else if (path.equals("/requests.php"))
                requests(ex, parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            else
                sendText(ex, 404, "not found: " + path);
        } catch (IllegalArgumentException e) {
            sendText(ex, 400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            sendText(ex, 500, "error: " + e);
        } finally {
            ex.close();
        }
    }

    // ---- /menu.json

    @SuppressWarnings("unchecked")
    private static void menu(HttpExchange ex, Map<String, String> q) throws IOException {
        String cat = q.get("cat_name");
        String sub = q.get("sub_name");
        File menuDir = new File(dataDir(), "menu");
        String[] folders = menuDir.list();
        if (folders == null)
            folders = new String[0];
        Arrays.sort(folders);
        StringBuilder sb = new StringBuilder("{\"menu\":[");
        boolean firstFolder = true;
        for (String folder : folders) {
            File items = new File(new File(menuDir, folder), "items.json");
            if (!items.isFile() || (cat != null && !folder.startsWith(cat + "_")))
                continue;
            if (sub != null && !sub.isEmpty() && !folder.equals(sub) && !folder.equals(cat + "_" + sub))
                continue;
            sb.append(firstFolder ? "" : ",").append('{').append(quote(folder)).append(":[");
            firstFolder = false;
            boolean firstItem = true;
            for (Object o : (List<Object>) parseJson(new String(Files.readAllBytes(items.toPath()), StandardCharsets.UTF_8))) {
                Map<String, Object> item = (Map<String, Object>) o;
                sb.append(firstItem ? "" : ",").append('{');
                firstItem = false;
                for (String key : new String[] { "name", "title", "description", "cost", "weight" })
                    sb.append(quote(key)).append(':').append(quote(item.getOrDefault(key, ""))).append(',');
                sb.append("\"img_preview\":").append(image(folder, (String) item.get("preview"))).append(',');
                sb.append("\"img_big\":").append(image(folder, (String) item.get("big"))).append('}');
            }
            sb.append("]}");
        }
        sb.append("]}");
        send(ex, 200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String image(String folder, String file) {
        File f = new File(new File(new File(dataDir(), "menu"), folder), file);
        return "{\"path\":" + quote(baseUrl() + "/images/" + folder + "/" + file) + ",\"file_time\":" + (f.lastModified() / 1000) + "}";
    }

    // ---- /images/..., /files/...

    private static void file(HttpExchange ex, File base, String name, String type) throws IOException {
        File f = new File(base, name);
        if (name.contains("..") || !f.isFile()) {
            sendText(ex, 404, "not found: " + name);
            return;
        }
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    // ---- /reservation

    private static void reservation(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery(), CP1251);
            StringBuilder form = new StringBuilder("<h3>Бронирование столика</h3>\n<form method=\"post\">\n");
            for (String[] field : RESERVATION_FIELDS)
                form.append(field[1]).append(": <input type=\"text\" name=\"").append(field[0]).append("\" value=\"")
                        .append(esc(q.getOrDefault(field[0], ""))).append("\"><br>\n");
            form.append("<input type=\"submit\" name=\"bron\" value=\"Забронировать\">\n</form>");
            sendHtml(ex, 200, form.toString());
            return;
        }
        Map<String, String> f = readForm(ex);
        String name = f.getOrDefault("name", "").trim();
        String tel = f.getOrDefault("tel", "").trim();
        if (name.isEmpty() || tel.isEmpty()) {
            sendHtml(ex, 400, "<b>Не указаны имя или телефон.</b>");
            return;
        }
        StringBuilder text = new StringBuilder("<b>Спасибо, ").append(esc(name)).append("!</b> Столик");
        if (!f.getOrDefault("kolvo", "").isEmpty())
            text.append(" на ").append(esc(f.get("kolvo"))).append(" чел.");
        if (!f.getOrDefault("data", "").isEmpty())
            text.append(' ').append(esc(f.get("data")));
        if (!f.getOrDefault("time", "").isEmpty())
            text.append(" в ").append(esc(f.get("time")));
        text.append(", телефон ").append(esc(tel)).append('.');
        if (!f.getOrDefault("mess", "").isEmpty())
            text.append(" Комментарий: ").append(esc(f.get("mess")));
        sendHtml(ex, 200, text.toString());
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            String boundary = param(type, "boundary");
            if (boundary == null)
                throw new IllegalArgumentException("multipart without boundary");
            return multipart(body, boundary);
        }
        String charset = type == null ? null : param(type, "charset");
        return parseForm(new String(body, StandardCharsets.ISO_8859_1), charset == null ? CP1251 : Charset.forName(charset));
    }

    /** Parts are "--boundary" delimited; a part's text is Windows-1251 unless its own Content-Type names a charset. */
    private static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> res = new LinkedHashMap<>();
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String[] parts = text.split(Pattern.quote("\r\n--" + boundary), -1);
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("--"))
                break; // closing delimiter
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0)
                continue;
            String name = null;
            Charset cs = CP1251;
            for (String line : part.substring(0, headEnd).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:"))
                    name = param(line, "name");
                else if (lower.startsWith("content-type:") && param(line, "charset") != null)
                    cs = Charset.forName(param(line, "charset"));
            }
            if (name != null)
                res.put(name, new String(part.substring(headEnd + 4).getBytes(StandardCharsets.ISO_8859_1), cs));
        }
        return res;
    }

    // ---- /db.json

    private static void db(HttpExchange ex) throws IOException {
        File f = new File(dataDir(), "karaoke_new.sqlite");
        String json = !f.isFile() ? "{\"error\":\"file not found\"}"
                : "{\"filetime\":" + (f.lastModified() / 1000) + ",\"filesize\":" + f.length() + ",\"filepath\":"
                        + quote(baseUrl() + "/files/" + f.getName()) + "}";
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    // ---- /requests.php

    @SuppressWarnings("unchecked")
    private static void requests(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!"getSongs".equals(q.get("mode")))
            throw new IllegalArgumentException("unknown mode " + q.get("mode"));
        int table = Integer.parseInt(q.get("tablenum"));
        File f = new File(dataDir(), "requests.json");
        List<Map<String, Object>> chosen = new ArrayList<>();
        for (Object o : (List<Object>) parseJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))) {
            Map<String, Object> r = (Map<String, Object>) o;
            if (table == 0 || num(r, "table_num") == table)
                chosen.add(r);
        }
        chosen.sort(Comparator.<Map<String, Object>> comparingInt(r -> num(r, "table_num")).thenComparingInt(r -> num(r, "sort_order")));
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, Object> r : chosen)
            sb.append(sb.length() > 1 ? "," : "").append("{\"karaoke_id\":").append(num(r, "karaoke_id"))
                    .append(",\"executed\":").append(quote(Boolean.TRUE.equals(r.get("executed"))))
                    .append(",\"table_num\":").append(num(r, "table_num"))
                    .append(",\"sort_order\":").append(num(r, "sort_order")).append('}');
        sb.append(']');
        send(ex, 200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).intValue();
    }

    // ---- helpers

    /** "a=1&b=%D0" (empty pieces skipped, as in "?&name=..") with values decoded in the given charset. */
    static Map<String, String> parseForm(String raw, Charset cs) {
        Map<String, String> res = new LinkedHashMap<>();
        if (raw == null)
            return res;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
            res.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
        }
        return res;
    }

    /** Value of key=value (quotes dropped) among the ';'-separated pieces of a header. */
    static String param(String header, String key) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith(key + "="))
                return piece.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static void sendHtml(HttpExchange ex, int code, String body) throws IOException {
        String page = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\">"
                + "<title>Бронирование</title></head><body>\n" + body + "\n</body></html>\n";
        send(ex, code, "text/html; charset=windows-1251", page.getBytes(CP1251));
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String quote(Object value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** Minimal JSON reader for the data files: objects (LinkedHashMap), arrays (List), strings, numbers, true/false/null. */
    static Object parseJson(String text) {
        int[] pos = { 0 };
        return readValue(text, pos);
    }

    private static Object readValue(String s, int[] p) {
        skipSpace(s, p);
        char c = s.charAt(p[0]);
        if (c == '{' || c == '[') {
            boolean object = c == '{';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            p[0]++;
            skipSpace(s, p);
            if (s.charAt(p[0]) == (object ? '}' : ']')) {
                p[0]++;
            } else {
                while (true) {
                    if (object) {
                        String key = (String) readValue(s, p);
                        skipSpace(s, p);
                        if (s.charAt(p[0]++) != ':')
                            throw new IllegalArgumentException("':' expected at " + p[0]);
                        map.put(key, readValue(s, p));
                    } else {
                        list.add(readValue(s, p));
                    }
                    skipSpace(s, p);
                    char d = s.charAt(p[0]++);
                    if (d == (object ? '}' : ']'))
                        break;
                    if (d != ',')
                        throw new IllegalArgumentException("',' expected at " + p[0]);
                }
            }
            return object ? map : list;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            p[0]++;
            while ((c = s.charAt(p[0]++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(p[0]++);
                    if (c == 'u') {
                        sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16));
                        p[0] += 4;
                    } else
                        sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                } else
                    sb.append(c);
            }
            return sb.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(p[0])) < 0)
            p[0]++;
        String literal = s.substring(start, p[0]);
        switch (literal) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default:
                return literal.matches("-?\\d+") ? (Object) Long.valueOf(literal) : (Object) Double.valueOf(literal);
        }
    }

    private static void skipSpace(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0])))
            p[0]++;
    }
}
