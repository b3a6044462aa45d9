package webservices;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the web-services stand-in (WebServices): one request of the app, as the stand-in read it. The host is
 * the app's host (the first part of the path the host setting made), the path the app's path; form fields come
 * from the query, an url-encoded body or the app's multipart body (GestionWS.MultipartUtility), files from the
 * multipart body.
 */
public final class Request {
    public final String method, host, path;
    public final Map<String, String> query = new LinkedHashMap<>(), fields = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final Map<String, String> fileNames = new LinkedHashMap<>();
    public final byte[] body;

    private Request(String method, String host, String path, byte[] body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.body = body;
    }

    static Request read(HttpExchange exchange) throws IOException {
        String full = exchange.getRequestURI().getRawPath();
        int slash = full.indexOf('/', 1);
        String host = slash < 0 ? full.substring(1) : full.substring(1, slash);
        String path = slash < 0 ? "/" : URLDecoder.decode(full.substring(slash), StandardCharsets.UTF_8);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Request request = new Request(exchange.getRequestMethod(), host, path, body);
        decode(exchange.getRequestURI().getRawQuery(), request.query);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data"))
            request.readMultipart(type.substring(type.indexOf("boundary=") + "boundary=".length()).trim());
        else if (type.startsWith("application/x-www-form-urlencoded"))
            decode(new String(body, StandardCharsets.UTF_8), request.fields);
        return request;
    }

    /** A field of the body, else of the query, else null. */
    public String param(String name) {
        return fields.containsKey(name) ? fields.get(name) : query.get(name);
    }

    /** The tablet's serial, which the app sends with its requests. */
    public String serial() {
        return param("serie");
    }

    /** A file of the body as text (UTF-8), or null. */
    public String fileText(String name) {
        return files.containsKey(name) ? new String(files.get(name), StandardCharsets.UTF_8) : null;
    }

    private static void decode(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty())
            return;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals), value = equals < 0 ? "" : pair.substring(equals + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Parts separated by --boundary; each has its headers, an empty line, then its bytes. */
    private void readMultipart(String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-')
                break;
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0)
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0 || headersEnd > next)
                break;
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
            int contentEnd = Math.max(headersEnd + 4, next - 2); // the CRLF before the next delimiter
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headersEnd + 4, contentEnd - headersEnd - 4);
            String name = attribute(headers, "name"), fileName = attribute(headers, "filename");
            if (fileName != null) {
                files.put(name, content.toByteArray());
                fileNames.put(name, fileName);
            } else if (name != null) {
                // the app writes form fields as UTF-8, as their header says
                fields.put(name, new String(content.toByteArray(), StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0)
            at = headers.indexOf(";" + name + "=\"");
        if (at < 0)
            return null;
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (data[i + j] != what[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
