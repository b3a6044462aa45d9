package webservices;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Part of the web-services stand-in (WebServices): what a service answers. */
public final class Response {
    final int status;
    final byte[] body;
    final String type;
    long lastModified;

    private Response(int status, byte[] body, String type) {
        this.status = status;
        this.body = body;
        this.type = type;
    }

    /** 200 with a text (UTF-8). */
    public static Response text(String text) {
        return new Response(200, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
    }

    /** 200 with an XML document (UTF-8). */
    public static Response xml(String xml) {
        return new Response(200, xml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8");
    }

    /** 200 with bytes of the given type. */
    public static Response bytes(byte[] body, String type) {
        return new Response(200, body, type);
    }

    /** 200 with a file of the data, or 404 where it is not. */
    static Response file(File file, String type) throws IOException {
        return file.isFile() ? bytes(Files.readAllBytes(file.toPath()), type) : status(404);
    }

    /** A status without body. */
    public static Response status(int status) {
        return new Response(status, new byte[0], "text/plain");
    }

    /** A text of the data, trimmed, as the value of an XML attribute. */
    static String escape(String text) {
        return text.trim().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /** Sends a Last-Modified header (the app compares it with the date of what it holds). */
    public Response lastModified(long millis) {
        lastModified = millis;
        return this;
    }
}
