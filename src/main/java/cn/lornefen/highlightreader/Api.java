/*
 * Keeps a server root URL and bearer token in shared static fields and uses them to reach
 * endpoints under base + "/api": JSON requests, job image downloads and JPEG photo uploads.
 * configure has to succeed before any other call, because connection builds every request from
 * base and token. Every response goes through read, which returns the body bytes of a 2xx response
 * and throws an IOException carrying a user-facing message otherwise. Bodies are buffered in
 * memory with a 30 MiB cap. explain turns the resulting exceptions into text for the user.
 */
package cn.lornefen.highlightreader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

final class Api {
    interface Progress { void update(int percent); }
    static volatile String base = "";
    static volatile String token = "";

    /**
     * Accepts only an https URL that has a host and no user info, query or fragment, whose path is
     * empty or "/", plus a token of at least 24 characters. Both fields are written only after
     * every check passes, so a rejected call keeps the previous settings.
     */
    static void configure(String url, String accessToken) throws Exception {
        URI uri = new URI(url.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null ||
                uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getFragment() != null ||
                (!uri.getPath().isEmpty() && !uri.getPath().equals("/")))
            throw new Exception("请填写 HTTPS 服务根地址，例如 https://reading.example.com");
        if (accessToken.length() < 24) throw new Exception("访问口令至少需要 24 个字符");
        base = url.trim().replaceAll("/+$", "");
        token = accessToken;
    }

    private static HttpsURLConnection connection(String path, String method) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(base + "/api" + path).openConnection();
        c.setRequestMethod(method); c.setConnectTimeout(15000); c.setReadTimeout(30000);
        // With redirects off, a 3xx status reaches read as a non-2xx code and is reported as an
        // error rather than followed.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "HighlightReader/" + BuildConfig.VERSION_NAME + " (Android)");
        return c;
    }

    static byte[] read(HttpsURLConnection c) throws Exception {
        int status = c.getResponseCode();
        if (status >= 200 && status < 300) try (InputStream in = c.getInputStream()) { return bytes(in); }
        String msg = "服务请求失败（" + status + "）";
        // Prefer the server's "detail" message when the error body is readable JSON
        try (InputStream in = c.getErrorStream()) { if (in != null) msg = new JSONObject(new String(bytes(in), StandardCharsets.UTF_8)).optString("detail", msg); }
        catch (Exception ignored) { }
        // If there is no error stream, or its body is not JSON with "detail", the message still
        // holds the status-code text.
        throw new IOException(msg);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[16384]; int n;
        // The limit is checked before each write, so the read fails as soon as the total would
        // pass 31,457,280 bytes.
        while ((n = in.read(b)) != -1) { if (out.size() + n > 30 * 1024 * 1024) throw new IOException("服务响应过大，请缩小照片后重试"); out.write(b, 0, n); }
        return out.toByteArray();
    }

    static String request(String path, String method, JSONObject body) throws Exception {
        HttpsURLConnection c = connection(path, method); try {
            // The fixed length is the UTF-8 byte count, not the character count, so non-ASCII text
            // is declared correctly.
            if (body != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); byte[] b = body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(b.length); try (OutputStream out = c.getOutputStream()) { out.write(b); } }
            return new String(read(c), StandardCharsets.UTF_8); } finally { c.disconnect(); }
    }

    static byte[] image(String jobId) throws Exception { HttpsURLConnection c = connection("/jobs/" + jobId + "/image", "GET"); try { return read(c); } finally { c.disconnect(); } }

    /**
     * Both size checks run before any connection opens; the 20 MiB limit is 20,971,520 bytes.
     */
    static JSONObject upload(File source, String batchId, Progress progress) throws Exception {
        if (!source.isFile() || source.length() == 0) throw new IOException("照片为空，请重新拍摄");
        if (source.length() > 20L * 1024 * 1024) throw new IOException("照片超过 20 MB，请降低相机分辨率后重拍");
        HttpsURLConnection c = connection("/jobs", "POST"); try {
            // The batchId travels as the Idempotency-Key header, so resending the same batch
            // repeats the same key.
            c.setDoOutput(true); c.setRequestProperty("Content-Type", "image/jpeg"); c.setRequestProperty("Idempotency-Key", batchId); c.setFixedLengthStreamingMode(source.length());
            // Percent is recomputed after every 64 KiB chunk on the calling thread; for example,
            // 65,536 of 131,072 bytes sent gives 50.
            try (InputStream in = new FileInputStream(source); OutputStream out = c.getOutputStream()) { byte[] b = new byte[65536]; int n; long sent = 0; while ((n = in.read(b)) != -1) { out.write(b, 0, n); sent += n; progress.update((int) (sent * 100 / source.length())); } }
            return new JSONObject(new String(read(c), StandardCharsets.UTF_8)); } finally { c.disconnect(); }
    }

    /**
     * The checks run in order, and the last resort is the exception's own message, or generic text
     * when that is null.
     */
    static String explain(Exception e) {
        if (e instanceof SSLException) return "HTTPS 连接未能建立，请检查网络或服务证书后重试。";
        if (e instanceof SocketTimeoutException) return "连接超时，请检查网络后重试。任务不会重复入库。";
        if (e instanceof UnknownHostException || e instanceof ConnectException) return "网络断开或服务不可达，请检查服务地址和网络。";
        return e.getMessage() == null ? "处理失败，请重试" : e.getMessage();
    }
}
