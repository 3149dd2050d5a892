/*
 * Part of the replacement server standing in for the real dispatch platform.
 * Http: small helpers for com.sun.net.httpserver exchanges.
 */
package pttserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Http {
    private Http() { }

    static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        reply(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) { in.transferTo(b); }
        return b.toByteArray();
    }

    /**
     * Parses a query or form text. Values are taken as sent, except that %-escapes are decoded;
     * '+' is kept because the client's Base64 values are not URL-encoded.
     */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e <= 0) continue;
            String v = kv.substring(e + 1);
            if (v.indexOf('%') >= 0) v = URLDecoder.decode(v.replace("+", "%2B"), StandardCharsets.UTF_8);
            m.put(kv.substring(0, e).toLowerCase(), v);
        }
        return m;
    }
}
