/*
 * Stand-in for the marking server the app's marking screens talk to (contract: the client's interface
 * com.mirovio.check.net.RequestService). JDK only. It serves a small exam data set of its own (data.json
 * beside this file) and keeps what is posted: a submitted paper becomes marked with its scores, tags, marks
 * and picture and comes back in review pages (latest first); a paper reported abnormal leaves the pool. A
 * wrong `Token` header gets {"status":401}. Images are plain PNGs drawn here, one solid shape each, told apart
 * by colour.
 *
 * By hand (from the repository root): java stubs/markserver/MarkServer.java [port]   (default 8080)
 * In-process: MarkServer s = MarkServer.start(0); s.port(); s.submissions(); s.exceptions(); s.stop();
 */
package markserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MarkServer {
    private static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
    // "成功", "登录已过期，请重新登录", "缺少参数 ", "试卷不存在", "没有此接口" (escaped: the source may be read as ASCII)
    private static final String OK = "\u6210\u529f", EXPIRED = "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
            MISSING = "\u7f3a\u5c11\u53c2\u6570 ", NO_PAPER = "\u8bd5\u5377\u4e0d\u5b58\u5728", NO_PATH = "\u6ca1\u6709\u6b64\u63a5\u53e3";
    // errType codes 0-4 (RqYichangBean): 无法识别, 答非所问, 未找到题, 未找到答案, 其他
    private static final String[] ERR_TYPES = {"\u65e0\u6cd5\u8bc6\u522b", "\u7b54\u975e\u6240\u95ee",
            "\u672a\u627e\u5230\u9898", "\u672a\u627e\u5230\u7b54\u6848", "\u5176\u4ed6"};

    private final HttpServer http;
    private final ExecutorService pool;
    private final String token;
    private final Map<String, Object> preference;
    private final List<Map<String, Object>> papers;
    private final Map<String, Object> answers;
    private final Map<String, Object> questions;
    private final List<Map<String, Object>> markedOrder = new ArrayList<>();
    private final List<Map<String, Object>> submissions = new ArrayList<>();
    private final List<Map<String, String>> exceptions = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();

    public static void main(String[] args) throws IOException {
        MarkServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Marking server stand-in at http://127.0.0.1:" + server.port() + "/ (Token: " + server.token + ")");
    }

    /** Starts the server on the port (0 = a free one) on all interfaces. */
    @SuppressWarnings("unchecked")
    public static MarkServer start(int port) throws IOException {
        return new MarkServer(port, (Map<String, Object>) Json.parse(loadData()));
    }

    @SuppressWarnings("unchecked")
    private MarkServer(int port, Map<String, Object> data) throws IOException {
        token = (String) data.get("token");
        preference = (Map<String, Object>) data.get("preference");
        papers = (List<Map<String, Object>>) data.get("papers");
        answers = (Map<String, Object>) data.get("answers");
        questions = data.containsKey("questions") ? (Map<String, Object>) data.get("questions") : Map.of();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "markserver");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Each POST /mark as posted: text parts as String, the `file` part as byte[]. */
    public synchronized List<Map<String, Object>> submissions() {
        return new ArrayList<>(submissions);
    }

    /** Each POST /mark/exception as posted (its fields). */
    public synchronized List<Map<String, String>> exceptions() {
        return new ArrayList<>(exceptions);
    }

    private static String loadData() throws IOException {
        try (InputStream in = MarkServer.class.getResourceAsStream("data.json")) {
            if (in != null) return new String(in.readAllBytes(), UTF8);
        }
        for (String f : new String[]{"stubs/markserver/data.json", "data.json"}) {
            if (Files.exists(Path.of(f))) return Files.readString(Path.of(f), UTF8);
        }
        throw new FileNotFoundException("stubs/markserver/data.json (run from the repository root)");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            if (path.startsWith("/img/")) {
                byte[] png = image(path.substring(5));
                if (png == null) send(ex, 404, "text/plain", NO_PATH.getBytes(UTF8));
                else send(ex, 200, "image/png", png);
                return;
            }
            if (!token.equals(ex.getRequestHeaders().getFirst("Token"))) {
                json(ex, path.equals("/mark/entirePaper") ? 401 : 200, wrap(401, EXPIRED, null));
                return;
            }
            Map<String, Object> p = params(ex);
            synchronized (this) {
                switch (ex.getRequestMethod() + " " + path) {
                    case "GET /mark/preference": json(ex, 200, preference(p)); break;
                    case "GET /mark": json(ex, 200, page(p, base)); break;
                    case "POST /mark": json(ex, 200, submit(p)); break;
                    case "GET /mark/regionImgUrl": json(ex, 200, regionImgUrl(p, base)); break;
                    case "POST /mark/exception": json(ex, 200, exception(p)); break;
                    case "GET /mark/answerurl": json(ex, 200, answerUrls(p, base)); break;
                    case "GET /mark/entirePaper": entirePaper(ex, p); break;
                    default: json(ex, 404, wrap(404, NO_PATH, null));
                }
            }
        } catch (Exception e) {
            json(ex, 200, wrap(500, e.toString(), null));
        } finally {
            ex.close();
        }
    }

    // ---- endpoints

    /** The preference; a question listed under "questions" in data.json replaces the keys it gives (e.g. its scopes). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> preference(Map<String, Object> p) {
        Map<String, Object> pref = new LinkedHashMap<>(preference);
        if (questions.get(str(p, "th", "")) != null) pref.putAll((Map<String, Object>) questions.get(str(p, "th", "")));
        pref.put("count", markedOrder.size());
        pref.put("total", papers.stream().filter(paper -> paper.get("errType") == null).count());
        return wrap(200, OK, pref);
    }

    private Map<String, Object> page(Map<String, Object> p, String base) {
        int index = Integer.parseInt(str(p, "index", "0")), length = Integer.parseInt(str(p, "length", "5"));
        List<Map<String, Object>> from = new ArrayList<>();
        if ("1".equals(p.get("review"))) {
            from.addAll(markedOrder);
            Collections.reverse(from);
        } else {
            for (Map<String, Object> paper : papers)
                if (!Boolean.TRUE.equals(paper.get("marked")) && paper.get("errType") == null) from.add(paper);
        }
        List<Object> list = new ArrayList<>();
        for (int i = Math.max(index, 0); i < Math.min(index + length, from.size()); i++) list.add(view(from.get(i), base));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("index", index);
        data.put("total", from.size());
        data.put("malloc", false);
        data.put("list", list);
        return wrap(200, OK, data);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> submit(Map<String, Object> p) {
        Map<String, Object> paper = paper(p);
        if (paper == null) return wrap(404, NO_PAPER, null);
        if (p.get("scores") == null) return wrap(400, MISSING + "scores", null);
        List<Object> scores = (List<Object>) Json.parse(str(p, "scores", ""));
        List<Object> tags = p.get("tags") == null ? List.of() : (List<Object>) Json.parse(str(p, "tags", ""));
        List<Map<String, Object>> scopes = (List<Map<String, Object>>) preference.get("scopes");
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < scores.size(); i++) {
            Map<String, Object> tag = i < tags.size() ? (Map<String, Object>) tags.get(i) : Map.of();
            Map<String, Object> score = new LinkedHashMap<>();
            score.put("th", tag.containsKey("th") ? tag.get("th") : i < scopes.size() ? scopes.get(i).get("th") : "");
            score.put("self", String.valueOf(scores.get(i)));
            score.put("tags", tag.containsKey("tag") ? tag.get("tag") : List.of());
            out.add(score);
        }
        paper.put("marked", true);
        paper.put("scores", out);
        paper.put("marks", p.get("marks"));
        if (p.get("file") instanceof byte[]) images.put("marked-" + num(paper.get("id")) + ".png", (byte[]) p.get("file"));
        if (!markedOrder.contains(paper)) markedOrder.add(paper);
        submissions.add(p);
        return wrap(200, OK, null);
    }

    private Map<String, Object> regionImgUrl(Map<String, Object> p, String base) {
        Map<String, Object> paper = paper(p);
        if (paper == null) return wrap(404, NO_PAPER, null);
        return wrap(200, OK, Map.of("image", base + "/img/paper-" + num(paper.get("id")) + ".png"));
    }

    private Map<String, Object> exception(Map<String, Object> p) {
        Map<String, Object> paper = paper(p);
        if (paper == null) return wrap(404, NO_PAPER, null);
        String err = str(p, "errType", "");
        if (err.isEmpty()) return wrap(400, MISSING + "errType", null);
        paper.put("errType", err.matches("[0-4]") ? ERR_TYPES[Integer.parseInt(err)] : err);
        markedOrder.remove(paper);
        Map<String, String> fields = new LinkedHashMap<>();
        p.forEach((k, v) -> fields.put(k, String.valueOf(v)));
        exceptions.add(fields);
        return wrap(200, OK, null);
    }

    private Map<String, Object> answerUrls(Map<String, Object> p, String base) {
        List<String> urls = new ArrayList<>();
        String th = str(p, "th", "");
        Object colours = answers.get(th);
        int n = colours instanceof List ? ((List<?>) colours).size() : 0;
        for (int i = 1; i <= n; i++) urls.add(base + "/img/answer-" + th + "-" + i + ".png");
        return wrap(200, OK, urls);
    }

    private void entirePaper(HttpExchange ex, Map<String, Object> p) throws IOException {
        Map<String, Object> paper = paper(p);
        if (paper == null) json(ex, 404, wrap(404, NO_PAPER, null));
        else send(ex, 200, "image/png", image("whole-" + num(paper.get("id")) + ".png"));
    }

    // ---- data

    /** The paper named by regionGuid (or by code), still in the pool. */
    private Map<String, Object> paper(Map<String, Object> p) {
        for (Map<String, Object> paper : papers) {
            if (paper.get("errType") != null) continue;
            if (paper.get("guid").equals(p.get("regionGuid")) || (p.get("regionGuid") == null && paper.get("code").equals(p.get("code"))))
                return paper;
        }
        return null;
    }

    /** The CheckingBean the client reads. */
    private static Map<String, Object> view(Map<String, Object> paper, String base) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String k : new String[]{"id", "guid", "code", "className", "studentName"}) v.put(k, paper.get(k));
        v.put("image", base + "/img/paper-" + num(paper.get("id")) + ".png");
        v.put("marked", Boolean.TRUE.equals(paper.get("marked")));
        v.put("marks", paper.get("marks"));
        v.put("mess", paper.containsKey("mess") ? paper.get("mess") : "");
        v.put("scores", paper.containsKey("scores") ? paper.get("scores") : List.of());
        return v;
    }

    /** paper-ID.png (a circle), whole-ID.png (a tall page with a block), answer-TH-N.png (a triangle), marked-ID.png (as posted). */
    private synchronized byte[] image(String name) throws IOException {
        if (images.containsKey(name)) return images.get(name);
        Matcher m = Pattern.compile("(paper|whole|answer)-(\\d+(?:\\.\\d+)?)(?:-(\\d+))?\\.png").matcher(name);
        if (!m.matches()) return null;
        String colour = null;
        if (m.group(1).equals("answer")) {
            Object list = answers.get(m.group(2));
            int i = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            if (list instanceof List && i >= 1 && i <= ((List<?>) list).size()) colour = (String) ((List<?>) list).get(i - 1);
        } else if (m.group(3) == null) {
            for (Map<String, Object> paper : papers) if (num(paper.get("id")).equals(m.group(2))) colour = (String) paper.get("color");
        }
        if (colour == null) return null;
        int c = Integer.parseInt(colour.substring(1), 16);
        String kind = m.group(1);
        int w = kind.equals("whole") ? 600 : 800, h = kind.equals("whole") ? 850 : 480;
        byte[] png = png(w, h, (x, y) -> {
            boolean in;
            if (kind.equals("paper")) in = (x - w / 2) * (x - w / 2) + (y - h / 2) * (y - h / 2) < (h / 3) * (h / 3);
            else if (kind.equals("whole")) in = x > w / 6 && x < w * 5 / 6 && y > h / 8 && y < h * 7 / 8;
            else in = y > h / 6 && y < h * 5 / 6 && Math.abs(x - w / 2) < (y - h / 6) * (w / 3) / (h * 2 / 3);
            return in ? c : 0xFFFFFF;
        });
        images.put(name, png);
        return png;
    }

    /** A plain RGB PNG: 8-bit colour, no filter. */
    static byte[] png(int w, int h, java.util.function.IntBinaryOperator rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + w * 3];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = rgb.applyAsInt(x, y);
                    row[1 + x * 3] = (byte) (c >> 16);
                    row[2 + x * 3] = (byte) (c >> 8);
                    row[3 + x * 3] = (byte) c;
                }
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- HTTP helpers

    private static Map<String, Object> wrap(int status, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("message", message);
        m.put("data", data);
        return m;
    }

    private static void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(body).getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query, form-urlencoded and multipart/form-data fields together (a file part as byte[]). */
    private static Map<String, Object> params(HttpExchange ex) throws IOException {
        Map<String, Object> p = new LinkedHashMap<>(form(ex.getRequestURI().getRawQuery()));
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.startsWith("multipart/") && b.find()) p.putAll(multipart(body, b.group(1)));
        else if (type.startsWith("application/x-www-form-urlencoded")) p.putAll(form(new String(body, UTF8)));
        return p;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, UTF8), URLDecoder.decode(v, UTF8));
        }
        return m;
    }

    static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> parts = new LinkedHashMap<>();
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
        int pos = indexOf(b, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= b.length && b[pos + delim.length] != '-') {
            int head = pos + delim.length + 2, start = indexOf(b, blank, head);
            if (start < 0) break;
            int end = indexOf(b, delim, start + 4);
            if (end < 0) break;
            String headers = new String(b, head, start - head, UTF8);
            Matcher n = name.matcher(headers);
            byte[] content = Arrays.copyOfRange(b, start + 4, end);
            if (n.find()) parts.put(n.group(1), headers.contains("filename=") ? content : new String(content, UTF8));
            pos = end;
        }
        return parts;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = from; i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String str(Map<String, Object> p, String key, String dflt) {
        Object v = p.get(key);
        return v == null ? dflt : v.toString();
    }

    private static String num(Object n) {
        return n instanceof Double && (Double) n == Math.rint((Double) n) ? String.valueOf(((Double) n).longValue()) : String.valueOf(n);
    }

    /** A tiny JSON reader (objects → LinkedHashMap, arrays → ArrayList, numbers → Long/Double) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v;
            try {
                v = j.value();
            } catch (IndexOutOfBoundsException e) {
                throw new IllegalArgumentException("JSON: unexpected end");
            }
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("JSON: extra text at " + j.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("JSON: '}' expected at " + (i - 1));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("JSON: ']' expected at " + (i - 1));
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
            return sb.toString();
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v == null || v instanceof Boolean || v instanceof Long || v instanceof Integer) sb.append(v);
            else if (v instanceof Number) sb.append(num(v));
            else if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep);
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    sep = ",";
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    sb.append(sep);
                    write(o, sb);
                    sep = ",";
                }
                sb.append(']');
            } else if (v instanceof byte[]) sb.append("null");
            else {
                sb.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }
    }
}
