/*
 * Stand-in for the log-upload server (a server: not here) that LogcatActivity posts its log dump
 * to. A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) answering the one call the
 * app makes:
 *   POST /api/childprofile/UploadTempFile, multipart/form-data with a file part named "TempFile"
 *       -> stores the file as <dir>/TempFile/<its file name> and answers 200;
 *          a body without that part answers 400.
 *
 * The app takes the server's address from the system property PROPERTY (LogcatActivity; default
 * the real server); start() points it here. After stop() the setting still names the closed port,
 * so an upload fails as with the server down.
 */
package com.zenvavan.android.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UploadServerStandIn {

    /** The system property holding the upload server's address. */
    public static final String PROPERTY = "santi.upload.api";
    /** The part the upload call carries its file in. */
    public static final String PART = "TempFile";

    private static final Pattern DISPOSITION =
            Pattern.compile("name=\"([^\"]*)\"; filename=\"([^\"]*)\"");

    private static HttpServer sServer;
    private static File sDir;

    private UploadServerStandIn() {
    }

    /** Starts the server (once) storing into [dir] and points the app's setting at it. */
    public static synchronized void start(File dir) throws IOException {
        sDir = dir;
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/api/childprofile/UploadTempFile", UploadServerStandIn::handle);
            sServer.start();
        }
        System.setProperty(PROPERTY, "http://127.0.0.1:" + sServer.getAddress().getPort());
    }

    /** Stops the server; the setting keeps its address. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || b < 0) {
            reply(exchange, 400, "expected a multipart POST");
            return;
        }
        // bytes kept one to one in the string, so file contents come back unchanged
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(b + "boundary=".length());
        for (String part : text.split(Pattern.quote(delimiter))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher m = DISPOSITION.matcher(end < 0 ? "" : part.substring(0, end));
            if (m.find() && m.group(1).equals(PART) && part.endsWith("\r\n")) {
                File file = new File(new File(sDir, PART), new File(m.group(2)).getName());
                file.getParentFile().mkdirs();
                Files.write(file.toPath(),
                        part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                reply(exchange, 200, "stored " + file.getName());
                return;
            }
        }
        reply(exchange, 400, "no " + PART + " part");
    }

    private static void reply(HttpExchange exchange, int code, String message) throws IOException {
        byte[] out = ("{\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
