package de.pelrivo.webapp.library.datasources;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: starts the sync server stand-in (stubs/sync-server.js, seeded pouchdb-server in
 * memory) on a free localhost port and points the app's sync URLs at it (the JVM property
 * sync_server_url, which overrides the setting of res/values/sync.xml). Needs `npm install` in
 * stubs/ (.ci/run does it).
 */
public class SyncServer implements AutoCloseable {
    public static final String PROPERTY = "sync_server_url";

    public final String url;
    private final Process process;

    public SyncServer() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://localhost:" + port + "/";
        process = new ProcessBuilder("node", new File("stubs/sync-server.js").getAbsolutePath(), String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        StringBuilder log = new StringBuilder();
        while ((line = out.readLine()) != null && !line.startsWith("sync server ready")) {
            log.append(line).append('\n');
        }
        if (line == null) {
            throw new IOException("sync server did not start:\n" + log);
        }
        System.setProperty(PROPERTY, url);
    }

    /** PUTs a document (JSON) to a database of the server and returns its new revision. */
    public String put(String db, String docId, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url + db + "/" + docId.replace("|", "%7C")).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() / 100 != 2) {
            throw new IOException("PUT " + docId + ": " + c.getResponseCode());
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            Matcher rev = Pattern.compile("\"rev\":\"([^\"]+)\"").matcher(s.useDelimiter("\\A").next());
            return rev.find() ? rev.group(1) : null;
        }
    }

    @Override
    public void close() throws InterruptedException {
        System.clearProperty(PROPERTY);
        process.destroy();
        process.waitFor();
    }
}
