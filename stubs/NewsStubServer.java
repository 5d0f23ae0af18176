// Stand-in for the outside news site, its domain-config API and its speech service.
// Every page is computed from the data file. Run: java stubs/NewsStubServer.java <port> <data-file>
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class NewsStubServer {
    record Article(int id, int tid, String title, String date, String image, List<String> paras) {}

    static final Charset UTF8 = StandardCharsets.UTF_8, GB = Charset.forName("GB2312");
    static final int PER_PAGE = 10;
    static final List<Article> articles = new ArrayList<>();
    static final Map<Integer, String> categories = new LinkedHashMap<>();
    static String[] version = {"version", "1", "1.0", ""};
    static String base;

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[1]), UTF8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            if (f[0].equals("version")) version = Arrays.copyOf(f, 4);
            else if (f[0].equals("category")) categories.put(Integer.parseInt(f[1]), f[2]);
            else articles.add(new Article(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2], f[3], f[4], List.of(f).subList(5, f.length)));
        }
        // Newest first, then highest id first.
        articles.sort(Comparator.comparing(Article::date).thenComparing(Article::id).reversed());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", NewsStubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            status = route(ex, ex.getRequestURI().getPath());
        } catch (Exception e) {
            e.printStackTrace();
            status = send(ex, 500, e.toString());
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
        ex.close();
    }

    static int route(HttpExchange ex, String path) throws Exception {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery(), path.equals("/plus/search.php") ? GB : UTF8);
        Matcher m;
        switch (path) {
            case "/api/cdnurl.php":
                return send(ex, 200, "application/json; charset=utf-8", ("{\"success\":true,\"data\":{\"urls\":[{\"url\":\"" + base + "/tts\"}],\"service_domains\":[{\"url\":\""
                        + base + "\"}],\"content_domains\":[{\"url\":\"" + base + "\"}]}}").getBytes(UTF8));
            case "/api/version.php":
                return send(ex, 200, "application/json; charset=utf-8", ("{\"versionCode\":" + version[1] + ",\"versionName\":\"" + jsonEsc(version[2]) + "\",\"message\":\""
                        + jsonEsc(version[3]) + "\",\"downloadUrl\":\"" + base + "/download\"}").getBytes(UTF8));
            case "/tts": return tts(ex, q.getOrDefault("text", ""));
            case "/": return html(ex, "首页", homePage());
            case "/plus/list.php": return listPage(ex, q);
            case "/paihang.html":
                return html(ex, "排行榜", block("id=\"rank-hot\"", articles)
                        + categories.keySet().stream().map(t -> block("id=\"rank-" + t + "\"", inCategory(t))).collect(Collectors.joining()));
            case "/h5_bak/node/node_moreh.htm":
                return html(ex, "更多新闻", each(articles, a -> "<div class=\"lay2 relative\"><a class=\"lay-title\" title=\"" + esc(a.title)
                        + "\" href=\"" + url(a) + "\">" + esc(a.title) + "</a><img class=\"lay-img\" src=\"" + img(a)
                        + "\"><div class=\"lay-summary\"><p>" + esc(a.paras.get(0)) + "</p></div></div>\n"));
            case "/h5_bak/node/query_node_moreh.htm":
                return html(ex, "搜索", each(matching(q.get("query")),
                        a -> link("lay2 relative", a, item(a) + "<div class=\"summary-pic\"><img src=\"" + img(a) + "\"></div>")));
            case "/plus/search.php":
                String body = "<div id=\"more-container\">\n" + each(matching(q.get("q")), a -> link("col-12 list-block flex", a, item(a))) + "</div>";
                return send(ex, 200, "text/html; charset=gb2312", page("gb2312", "搜索", body).getBytes(GB));
        }
        if ((m = Pattern.compile("/h5/(\\d{4})/(\\d{2})/(\\d{2})/node_html\\.htm").matcher(path)).matches())
            return html(ex, "电子版", dayPage(m.group(1) + "-" + m.group(2) + "-" + m.group(3)));
        if ((m = Pattern.compile("/a/(\\d{4})(\\d{2})/(\\d{2})(\\d+)\\.html").matcher(path)).matches())
            for (Article a : articles)
                if (a.id == Integer.parseInt(m.group(4)) && a.date.equals(m.group(1) + "-" + m.group(2) + "-" + m.group(3)))
                    return html(ex, a.title, articlePage(a));
        if (path.startsWith("/img/")) {
            // A 16x16 PNG of one colour taken from the image name.
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 256; i++) image.setRGB(i % 16, i / 16, 0x404040 | path.hashCode() & 0xbfbfbf);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return send(ex, 200, "image/png", out.toByteArray());
        }
        return send(ex, 404, "not found");
    }

    // Category list, PER_PAGE a page. A PageNo past the end has no items.
    static int listPage(HttpExchange ex, Map<String, String> q) throws IOException {
        int tid = Integer.parseInt(q.getOrDefault("tid", "0"));
        if (!categories.containsKey(tid)) return send(ex, 404, "no such category");
        List<Article> all = inCategory(tid);
        int pageNo = Math.max(1, Integer.parseInt(q.getOrDefault("PageNo", "1")));
        List<Article> shown = all.subList(Math.min(all.size(), (pageNo - 1) * PER_PAGE), Math.min(all.size(), pageNo * PER_PAGE));
        return html(ex, categories.get(tid) + " | 新闻", "<div class=\"row reset-row-margin\">\n"
                + each(shown, a -> link("col-lg-4 col-12 list-block no-gutters row", a, item(a))) + "</div>");
    }

    // Hot list (all), carousel (newest seven), breaking news (all).
    static String homePage() {
        return block("class=\"summary-list-wrapper line-lg after-line\"", articles)
                + "<div class=\"carousel-inner h100\">\n" + carousel(articles.subList(0, Math.min(7, articles.size()))) + "</div>\n"
                + each(articles, a -> "<div class=\"pdb10 real-article relative\"><a class=\"eps\" title=\"" + esc(a.title) + "\" href=\""
                + url(a) + "\">" + esc(a.title) + "</a><div class=\"f12 mgt5 text-track\">" + a.date + " " + esc(a.paras.get(0)) + "</div></div>\n");
    }

    // The articles of one date, in each block the day-page parsers read.
    static String dayPage(String date) {
        List<Article> day = articles.stream().filter(a -> a.date.equals(date)).collect(Collectors.toList());
        return "<div id=\"swiper-imgs-content0\">\n" + carousel(day) + "</div>\n" + block("id=\"main_pdfnav01_content\"", day)
                + each(day, a -> link("news", a, item(a))) + "<div class=\"jinb_img_box\">\n"
                + each(day, a -> "<img class=\"mag small-img\" src=\"" + img(a) + "\">" + link("", a, "<h6>" + esc(a.title) + "</h6>")) + "</div>";
    }

    // Both article formats at once: the #article-body div inside #ozoom, each <p> a .txt.
    static String articlePage(Article a) {
        return "<div id=\"ozoom\"><h1 class=\"article-title\">" + esc(a.title) + "</h1>\n<div id=\"article-body\">\n"
                + a.paras.stream().map(p -> "<p class=\"txt\">" + esc(p) + "</p>\n").collect(Collectors.joining())
                + "<img src=\"" + img(a) + "\">\n</div></div>";
    }

    static String carousel(List<Article> list) {
        return each(list, a -> "<div class=\"carousel-item\">" + link("", a, "<img class=\"carousel-img\" src=\"" + img(a)
                + "\"><div class=\"carousel-caption\"><p class=\"m-eps\">" + esc(a.title) + "</p></div>") + "</div>\n");
    }

    // A div (attrs give its id or class) of plain title links.
    static String block(String attrs, List<Article> list) {
        return "<div " + attrs + ">\n" + each(list, a -> link("", a, esc(a.title))) + "</div>\n";
    }

    static String link(String cls, Article a, String inner) {
        return "<a class=\"" + cls + "\" href=\"" + url(a) + "\">" + inner + "</a>\n";
    }

    static String item(Article a) {
        return "<div class=\"f18 m-eps\">" + esc(a.title) + "</div><div class=\"text-tip-color pdt10\">" + a.date + "</div>";
    }

    static String each(List<Article> list, Function<Article, String> f) {
        return list.stream().map(f).collect(Collectors.joining());
    }

    static List<Article> inCategory(int tid) {
        return articles.stream().filter(a -> a.tid == tid).collect(Collectors.toList());
    }

    static List<Article> matching(String word) {
        if (word == null || word.isBlank()) return List.of();
        return articles.stream().filter(a -> a.title.toLowerCase().contains(word.trim().toLowerCase())).collect(Collectors.toList());
    }

    // Article URL: /a/yyyyMM/dd<id, 3+ digits>.html, the shape the parsers take the date from.
    static String url(Article a) {
        return base + "/a/" + a.date.substring(0, 4) + a.date.substring(5, 7) + "/" + a.date.substring(8) + String.format("%03d", a.id) + ".html";
    }

    static String img(Article a) {
        return base + "/img/" + a.image;
    }

    // espeak-ng with the zh voice, then the default voice; the text goes in on stdin, never read as an option.
    static int tts(HttpExchange ex, String text) throws Exception {
        if (text.isBlank()) return send(ex, 400, "text is blank");
        Path wav = Files.createTempFile("tts", ".wav");
        try {
            for (List<String> voice : List.of(List.of("-v", "zh"), List.<String>of())) {
                List<String> cmd = new ArrayList<>(List.of("espeak-ng", "-w", wav.toString(), "--stdin"));
                cmd.addAll(voice);
                Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                try (OutputStream in = p.getOutputStream()) {
                    in.write(text.getBytes(UTF8));
                }
                if (p.waitFor() == 0) return send(ex, 200, "audio/wav", Files.readAllBytes(wav));
            }
            return send(ex, 500, "espeak-ng failed");
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    static Map<String, String> query(String raw, Charset cs) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], cs), p.length > 1 ? URLDecoder.decode(p[1], cs) : "");
        }
        return q;
    }

    static String page(String charset, String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"" + charset + "\"><title>" + esc(title) + "</title></head><body>\n" + body + "\n</body></html>";
    }

    static int html(HttpExchange ex, String title, String body) throws IOException {
        return send(ex, 200, "text/html; charset=utf-8", page("utf-8", title, body).getBytes(UTF8));
    }

    static int send(HttpExchange ex, int status, String message) throws IOException {
        return send(ex, status, "text/plain; charset=utf-8", message.getBytes(UTF8));
    }

    static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        return status;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String jsonEsc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
