package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the NOTAM backend: HTTPS on 127.0.0.1:443 with the build's key for backend.example.
 * GET /api/v1/notams?lat=&lon=&radius_km= gives the data file's NOTAMs (a line each: id,lat,lon,text)
 * within radius_km of lat/lon, given the Bearer token or session cookie that it was started with.
 */
public class NotamBackend {

    private final Path data;
    private final String token;
    private final String cookie;
    private HttpsServer server;

    public NotamBackend(Path data, String token, String cookie) {
        this.data = data;
        this.token = token;
        this.cookie = cookie;
    }

    public void start() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/backend.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v1/notams", this::notams);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void notams(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (!("Bearer " + token).equals(auth)
                && (cookies == null || !Arrays.asList(cookies.split("; *")).contains(cookie))) {
            fail(ex, 401);
            return;
        }
        Map<String, String> q = new HashMap<>();
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        double lat = Math.toRadians(Double.parseDouble(q.get("lat")));
        double lon = Math.toRadians(Double.parseDouble(q.get("lon")));
        double radiusKm = Double.parseDouble(q.get("radius_km"));
        List<String> lines;
        try {
            lines = Files.readAllLines(data);
        } catch (IOException e) {
            fail(ex, 503);
            return;
        }
        StringBuilder json = new StringBuilder();
        for (String line : lines) {
            String[] f = line.split(",", 4);
            double nLat = Math.toRadians(Double.parseDouble(f[1]));
            double nLon = Math.toRadians(Double.parseDouble(f[2]));
            // Great-circle (haversine) distance on a 6371 km sphere.
            double a = Math.pow(Math.sin((nLat - lat) / 2), 2)
                    + Math.cos(lat) * Math.cos(nLat) * Math.pow(Math.sin((nLon - lon) / 2), 2);
            if (2 * 6371 * Math.asin(Math.sqrt(a)) > radiusKm) continue;
            json.append(json.length() == 0 ? "" : ",").append("{\"id\":\"").append(f[0])
                .append("\",\"lat\":").append(f[1]).append(",\"lon\":").append(f[2])
                .append(",\"text\":\"").append(f[3].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
        }
        byte[] body = ("{\"notams\":[" + json + "]}").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static void fail(HttpExchange ex, int code) throws IOException {
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }
}
