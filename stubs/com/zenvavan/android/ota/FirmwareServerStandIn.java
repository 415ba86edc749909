/*
 * Stand-in for the firmware server (a server: not here) that VersionChecker asks and FWDownloader
 * downloads from. A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) answering the
 * three calls the app makes, from the one firmware image it is given:
 *   GET /api/firmware/IsLatest?platform=P&firmwareVersion=vMAJ.MIN
 *       -> {"message":"true"} when the asked version is not older than the image's, else "false"
 *   GET /api/firmware?platform=P
 *       -> {"filename":..., "firmwareFileChecksum": the image's CRC-32 as 8 hex digits}
 *   GET /api/firmware/DownloadLatestFirmware?platform=P -> the image's bytes
 * With no image given, every version is the latest and the other two calls answer 404.
 *
 * The app takes the server's address from the system property PROPERTY (VersionChecker; default the
 * real server); start() points it here.
 */
package com.zenvavan.android.ota;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public final class FirmwareServerStandIn {

    /** The system property holding the firmware server's address. */
    public static final String PROPERTY = "santi.firmware.api";

    private static final Pattern VERSION = Pattern.compile("v(\\d+)\\.(\\d+)");

    private static HttpServer sServer;
    private static int sMajor, sMinor;
    private static byte[] sImage;

    private FirmwareServerStandIn() {
    }

    /** Starts the server once, forgets any image and points the app's setting at it. */
    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/api/firmware", FirmwareServerStandIn::handle);
            sServer.start();
        }
        sImage = null;
        System.setProperty(PROPERTY, "http://127.0.0.1:" + sServer.getAddress().getPort());
    }

    /** Publishes a firmware image as version major.minor (replacing the one before). */
    public static synchronized void setFirmware(int major, int minor, byte[] image) {
        sMajor = major;
        sMinor = minor;
        sImage = image.clone();
    }

    /** The image's CRC-32 as the server states it: 8 hex digits. */
    private static String checksum(byte[] image) {
        CRC32 crc = new CRC32();
        crc.update(image);
        return String.format(Locale.ROOT, "%08X", crc.getValue());
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        if (path.equals("/api/firmware/IsLatest")) {
            Matcher asked = VERSION.matcher(param(query, "firmwareVersion"));
            if (!asked.matches()) {
                reply(exchange, 400, "application/json", json("message", "bad firmwareVersion"));
                return;
            }
            int major = Integer.parseInt(asked.group(1));
            int minor = Integer.parseInt(asked.group(2));
            boolean latest = sImage == null || major > sMajor || (major == sMajor && minor >= sMinor);
            reply(exchange, 200, "application/json", json("message", String.valueOf(latest)));
        } else if (sImage == null) {
            reply(exchange, 404, "application/json", json("message", "no firmware"));
        } else if (path.equals("/api/firmware")) {
            reply(exchange, 200, "application/json", ("{\"filename\":\"santi_v" + sMajor + "." + sMinor
                    + ".bin\",\"firmwareFileChecksum\":\"" + checksum(sImage) + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/firmware/DownloadLatestFirmware")) {
            reply(exchange, 200, "application/octet-stream", sImage);
        } else {
            reply(exchange, 404, "application/json", json("message", "not found"));
        }
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static byte[] json(String key, String value) {
        return ("{\"" + key + "\":\"" + value + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
