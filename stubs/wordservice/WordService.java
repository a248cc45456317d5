/*
 * Stand-in for the user's own HTTPS word service, which can't be had here: what the app's Api and MainActivity call
 * (<base>/api/..., "Authorization: Bearer <token>", JSON, errors as {"detail": message}), kept in memory.
 * Two plain stand-ins inside it, for what no served package does here:
 * - recognition of highlighted words: the photo's JPEG comment segment holds a JSON array of {word, sentence, polygon};
 *   width and height come from the image, a body that does not decode as an image fails its job;
 * - dictionary and translation: the glossary file, lines word<TAB>part of speech<TAB>meaning, read again at each use;
 *   a sentence is "translated" by replacing each glossary word with its meaning.
 * Start: java wordservice.WordService PORT TOKEN KEYSTORE STOREPASS [GLOSSARY] (README: "Stand-ins").
 */
package wordservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WordService {
    private static final class Fail extends Exception {
        final int status;
        Fail(int status, String detail) { super(detail); this.status = status; }
    }

    private final HttpsServer server;
    private final String token;
    private final Path glossary;
    private final ScheduledExecutorService steps = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, JSONObject> jobs = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();
    private final Map<Integer, JSONObject> occurrences = new LinkedHashMap<>();
    private final Map<Integer, String> words = new HashMap<>();
    private int lastId = 0;

    public WordService(int port, String token, Path keystore, char[] storepass, Path glossary) throws Exception {
        this.token = token; this.glossary = glossary;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { store.load(in, storepass); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, storepass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); steps.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        WordService service = new WordService(Integer.parseInt(args[0]), args[1], Path.of(args[2]), args[3].toCharArray(),
                args.length > 4 ? Path.of(args[4]) : null);
        System.out.println("word service on https://localhost:" + service.port());
    }

    private void handle(HttpExchange exchange) {
        int status = 200; Object body;
        try {
            byte[] in = exchange.getRequestBody().readAllBytes();
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization")))
                throw new Fail(401, "访问口令无效");
            synchronized (this) { body = route(exchange, in); }
        } catch (Fail e) {
            status = e.status; body = "{\"detail\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            status = 500; body = "{\"detail\":" + JSONObject.quote("服务内部错误：" + e) + "}";
        }
        try {
            byte[] out = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "image/jpeg" : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        } catch (Exception ignored) {
        } finally { exchange.close(); }
    }

    private Object route(HttpExchange exchange, byte[] in) throws Exception {
        String[] p = exchange.getRequestURI().getPath().split("/");
        if (p.length < 3) throw new Fail(404, "没有这个接口");
        String id = p.length > 3 ? p[3] : null;
        String call = exchange.getRequestMethod() + " " + p[2] + (id == null ? "" : "/{id}")
                + (p.length > 4 ? "/" + String.join("/", Arrays.copyOfRange(p, 4, p.length)) : "");
        switch (call) {
            case "GET words": return words(query(exchange));
            case "GET words/{id}": return word(number(id, words.keySet()), glossary(), true);
            case "POST jobs": return upload(exchange.getRequestHeaders().getFirst("Idempotency-Key"), in);
            case "GET jobs": {
                List<JSONObject> rows = new ArrayList<>(jobs.values());
                Collections.reverse(rows);
                return new JSONArray(rows);
            }
            case "GET jobs/{id}": return job(id, true);
            case "GET jobs/{id}/image": job(id, false); return images.get(id);
            case "POST jobs/{id}/retry": {
                JSONObject job = job(id, false);
                if (!job.getString("status").equals("failed")) throw new Fail(409, "只有失败的任务可以重试");
                return recognise(job);
            }
            case "POST jobs/{id}/meanings/retry": {
                JSONObject job = job(id, false);
                for (JSONObject o : occurrences.values()) if (o.getString("job_id").equals(id)) meanings(o);
                return job;
            }
            case "POST occurrences/{id}/correct": return correct(occurrences.get(number(id, occurrences.keySet())), new JSONObject(new String(in, StandardCharsets.UTF_8)));
            default: throw new Fail(404, "没有这个接口");
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static int number(String id, Set<Integer> known) throws Fail {
        try { int n = Integer.parseInt(id); if (known.contains(n)) return n; } catch (NumberFormatException ignored) { }
        throw new Fail(404, "记录不存在");
    }

    private Map<String, String[]> glossary() throws Exception {
        if (glossary == null || !Files.isRegularFile(glossary)) return null;
        Map<String, String[]> entries = new HashMap<>();
        for (String line : Files.readAllLines(glossary, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length >= 3) entries.put(f[0].trim().toLowerCase(), new String[] {f[1].trim(), f[2].trim()});
        }
        return entries;
    }

    /** Occurrences of a word entry, newest first. */
    private List<JSONObject> occurrencesOf(int wordId) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject o : occurrences.values()) if (o.getInt("word_id") == wordId) rows.add(0, o);
        return rows;
    }

    private JSONObject word(int id, Map<String, String[]> glossary, boolean full) throws Exception {
        String[] entry = glossary == null ? null : glossary.get(words.get(id));
        List<JSONObject> rows = occurrencesOf(id);
        int pending = 0;
        for (JSONObject o : rows) if (o.getString("status").equals("pending")) pending++;
        JSONObject word = new JSONObject().put("id", id).put("normalized", words.get(id))
                .put("common_meaning", entry == null ? JSONObject.NULL : entry[1]).put("part_of_speech", entry == null ? JSONObject.NULL : entry[0])
                .put("occurrence_count", rows.size()).put("pending_count", pending);
        if (full) word.put("translation_enabled", glossary != null).put("occurrences", new JSONArray(rows));
        return word;
    }

    /** Most recently recorded first: by the newest occurrence of each entry. */
    private JSONArray words(Map<String, String> query) throws Exception {
        String q = query.getOrDefault("q", "").toLowerCase();
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        List<Integer> order = new ArrayList<>();
        for (JSONObject o : occurrences.values()) { order.remove((Integer) o.getInt("word_id")); order.add(0, o.getInt("word_id")); }
        Map<String, String[]> glossary = glossary();
        JSONArray rows = new JSONArray();
        for (int id : order) if (rows.length() < limit && words.get(id).contains(q)) rows.put(word(id, glossary, false));
        return rows;
    }

    private JSONObject job(String id, boolean withOccurrences) throws Exception {
        JSONObject job = jobs.get(id);
        if (job == null) throw new Fail(404, "任务不存在");
        if (!withOccurrences || !job.getString("status").equals("completed")) return job;
        JSONArray rows = new JSONArray();
        for (JSONObject o : occurrences.values()) if (o.getString("job_id").equals(id)) rows.put(o);
        return new JSONObject(job.toString()).put("occurrences", rows);
    }

    private JSONObject upload(String key, byte[] photo) throws Exception {
        if (key != null && keys.containsKey(key)) return jobs.get(keys.get(key));
        if (photo.length == 0) throw new Fail(400, "照片为空");
        String id = UUID.randomUUID().toString();
        JSONObject job = new JSONObject().put("id", id).put("word_count", 0).put("created_at", Instant.now().toString());
        jobs.put(id, job); images.put(id, photo);
        if (key != null) keys.put(key, id);
        return recognise(job);
    }

    /** queued, then processing, then completed or failed, about a second apart. */
    private JSONObject recognise(JSONObject job) throws Exception {
        job.put("status", "queued").put("error", JSONObject.NULL);
        steps.schedule(() -> { synchronized (this) { return job.put("status", "processing"); } }, 1, TimeUnit.SECONDS);
        steps.schedule(() -> { synchronized (this) { return finish(job); } }, 2, TimeUnit.SECONDS);
        return job;
    }

    private JSONObject finish(JSONObject job) throws Exception {
        byte[] photo = images.get(job.getString("id"));
        JSONArray found;
        int width, height;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
            if (image == null) throw new Exception("not an image");
            width = image.getWidth(); height = image.getHeight();
            found = new JSONArray(comment(photo));
        } catch (Exception e) {
            return job.put("status", "failed").put("error", "照片无法解码，请重拍");
        }
        for (int i = 0; i < found.length(); i++) {
            JSONObject item = found.getJSONObject(i);
            String word = item.getString("word");
            JSONObject o = new JSONObject().put("id", ++lastId).put("job_id", job.getString("id")).put("word_id", entry(word))
                    .put("word", word).put("original_word", word).put("lemma", JSONObject.NULL).put("sentence", item.getString("sentence"))
                    .put("context_meaning", JSONObject.NULL).put("status", "pending").put("revision", 0)
                    .put("polygon", item.getJSONArray("polygon")).put("width", width).put("height", height).put("created_at", Instant.now().toString());
            occurrences.put(o.getInt("id"), o);
            meanings(o);
        }
        return job.put("word_count", found.length()).put("status", "completed");
    }

    /** The text of the JPEG's comment segment (0xFFFE), or an empty list when it has none. */
    private static String comment(byte[] jpeg) {
        for (int i = 2; i + 4 <= jpeg.length && (jpeg[i] & 0xff) == 0xff && (jpeg[i + 1] & 0xff) != 0xda; ) {
            int length = (jpeg[i + 2] & 0xff) << 8 | (jpeg[i + 3] & 0xff);
            if ((jpeg[i + 1] & 0xff) == 0xfe) return new String(jpeg, i + 4, length - 2, StandardCharsets.UTF_8);
            i += 2 + length;
        }
        return "[]";
    }

    /** The id of the entry for a word's normalized form, made if new. */
    private int entry(String word) {
        String normalized = word.trim().toLowerCase();
        for (Map.Entry<Integer, String> e : words.entrySet()) if (e.getValue().equals(normalized)) return e.getKey();
        words.put(++lastId, normalized);
        return lastId;
    }

    /** The meaning step: with a glossary, pending for about two seconds, then done or failed. */
    private void meanings(JSONObject o) throws Exception {
        o.put("translation_status", "pending").put("sentence_translation", JSONObject.NULL).put("translation_error", JSONObject.NULL);
        if (glossary() == null) return;
        int revision = o.getInt("revision");
        steps.schedule(() -> {
            synchronized (this) {
                Map<String, String[]> glossary = glossary();
                if (glossary == null || o.getInt("revision") != revision) return null;
                boolean[] known = {false};
                String translation = Pattern.compile("[A-Za-z]+").matcher(o.getString("sentence")).replaceAll(m -> {
                    String[] entry = glossary.get(m.group().toLowerCase());
                    known[0] |= entry != null;
                    return Matcher.quoteReplacement(entry == null ? m.group() : entry[1]);
                });
                return known[0] ? o.put("translation_status", "done").put("sentence_translation", translation)
                        : o.put("translation_status", "failed").put("translation_error", "译文失败：原句中没有词典里的词");
            }
        }, 2, TimeUnit.SECONDS);
    }

    private JSONObject correct(JSONObject o, JSONObject change) throws Exception {
        if (change.optInt("revision", -1) != o.getInt("revision")) throw new Fail(409, "记录已被修改，请刷新后再修正");
        String word = change.optString("word").trim(), sentence = change.optString("sentence").trim();
        if (word.isEmpty() || sentence.isEmpty()) throw new Fail(400, "英文词和原句都不能为空");
        int previous = o.getInt("word_id");
        o.put("word", word).put("sentence", sentence).put("status", change.optString("status", "confirmed"))
                .put("revision", o.getInt("revision") + 1).put("word_id", entry(word));
        if (occurrencesOf(previous).isEmpty()) words.remove(previous);
        meanings(o);
        return o;
    }
}
