/*
 * Lets download tests serve bytes over HTTP and finish DownloadManager requests by hand. A test
 * builds it with a map from path to bytes and hands url(path) to the code under test. It finds the
 * enqueued request with request(context, id), then calls complete(context, id) to fetch the URL,
 * write the destination and broadcast the result. stop() frees the port afterwards.
 */
package de.pelrivo.webapp.library.podcasts;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.robolectric.shadows.ShadowDownloadManager;

/**
 * For tests: files served on localhost (a free port; unknown paths answer 404), and the part of
 * the system's DownloadManager that Robolectric's shadow leaves out: fetching a request's URL into
 * its destination, setting its status and sending ACTION_DOWNLOAD_COMPLETE.
 */
public class SystemDownloads {

    public final HttpServer server;

    public SystemDownloads(Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; binding to the loopback
        // address keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the headers with no body, which is what the 404 case needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Returns null when the shadow holds no request under id, as after a download was removed.
     */
    public static ShadowDownloadManager.ShadowRequest request(Context context, long id) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        return request == null ? null : shadowOf(request);
    }

    /** Runs the download of request id as the system would, and returns its final status. */
    public static int complete(Context context, long id) throws IOException {
        ShadowDownloadManager.ShadowRequest request = request(context, id);
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        // Any answer other than 200, such as the server's 404, leaves the status FAILED and writes
        // no file.
        int status = DownloadManager.STATUS_FAILED;
        if (connection.getResponseCode() == 200) {
            byte[] data;
            try (InputStream in = connection.getInputStream()) {
                data = in.readAllBytes();
            }
            File file = new File(request.getDestination().getPath());
            // Creates the destination's directories first, so the write below has a parent folder.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            // Total and done bytes are equal, so code that reads progress sees the download as
            // full.
            request.setTotalSize(data.length);
            request.setBytesSoFar(data.length);
            status = DownloadManager.STATUS_SUCCESSFUL;
        }
        connection.disconnect();
        request.setStatus(status);
        // The broadcast goes out for failures too, so receivers learn of both outcomes.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return status;
    }
}
