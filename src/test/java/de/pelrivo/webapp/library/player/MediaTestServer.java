/*
 * Serves test media over HTTP on a free loopback port, building every body in memory: silent WAV
 * episodes sized by their path, a chunked Matroska stream of one-second clusters after a
 * hand-built EBML header, a JSON body the test can replace at any time, and a tiny PNG. The
 * constructor registers the handlers and starts the server, url builds full addresses on the bound
 * port, and stop ends the server and its threads. The public volatile fields are written and read
 * by both the test thread and the handler threads.
 */
package de.pelrivo.webapp.library.player;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A media server on localhost for the player tests: episodes as WAV files (PCM, 8 kHz mono) made
 * here, an endless live stream (Matroska with PCM, no length, no cues: live and not seekable for
 * ExoPlayer), a now-playing JSON whose body the test sets and a cover image (PNG) under /cover.
 */
public class MediaTestServer {
	private final HttpServer server;
	/**
	 * Owned by this server; stop shuts it down, which interrupts a thread still writing /live.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Read once per /nowplaying.json request, so a new value from the test takes effect at the
	 * next poll.
	 */
	public volatile String nowPlaying = "{}";
	/**
	 * Counts polls so tests can report them in failure messages.
	 */
	public volatile int nowPlayingRequests;
	/**
	 * Incremented only after a cover body has been fully written.
	 */
	public volatile int coversServed;

	public MediaTestServer() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/episode", ex -> {
			// /episode/<seconds>/<name>.wav
			int seconds = Integer.parseInt(ex.getRequestURI().getPath().split("/")[2]);
			// Example: /episode/30/a.wav splits into "", "episode", "30", "a.wav", so seconds is
			// 30 and the body is 480044 bytes.
			byte[] body = wav(seconds);
			ex.getResponseHeaders().add("Content-Type", "audio/wav");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			} catch (IOException ignored) {
				// the player closed the connection
			}
		});
		server.createContext("/live", ex -> {
			ex.getResponseHeaders().add("Content-Type", "audio/x-matroska");
			// A length of 0 makes HttpServer send the body chunked, so the stream announces no
			// size or end.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(liveHeader());
				// 3600 one-second clusters give an hour of audio; a closed connection ends the
				// loop through the IOException.
				for (int second = 0; second < 3600; second++) {
					out.write(liveCluster(second));
				}
			} catch (IOException ignored) {
				// the player closed the connection
			}
		});
		server.createContext("/nowplaying.json", ex -> {
			nowPlayingRequests++;
			byte[] body = nowPlaying.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/cover", ex -> {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// A new 2x2 black image is encoded for each request.
			ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
			ex.getResponseHeaders().add("Content-Type", "image/png");
			ex.sendResponseHeaders(200, png.size());
			try (OutputStream out = ex.getResponseBody()) {
				png.writeTo(out);
			}
			coversServed++;
		});
		// the live stream holds its connection open, so each exchange gets its own thread
		server.setExecutor(executor);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		// Delay 0 closes the listener at once; shutdownNow then interrupts handler threads still
		// writing.
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Only the 44-byte header is filled in; the zero-filled buffer leaves every sample silent. For
	 * 30 seconds: 240000 samples, 480000 data bytes, a RIFF size of 480036.
	 */
	static byte[] wav(int seconds) {
		int rate = 8000;
		int samples = rate * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
		// Format chunk: 16-byte body, format 1 (PCM), 1 channel, 8000 Hz, 16000 bytes per second,
		// 2-byte frames, 16 bits.
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
				.putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes()).putInt(samples * 2);
		return b.array();
	}

	// Matroska (EBML) elements: id bytes, 8-byte size (or unknown size), body
	private static void element(ByteArrayOutputStream out, int id, byte[] body) {
		// Writes the id from its highest non-zero byte down, so 0xE1 gives one byte and 0x4282
		// gives 0x42 then 0x82.
		for (int shift = 24; shift >= 0; shift -= 8) {
			if ((id >>> shift) != 0) {
				out.write(id >>> shift);
			}
		}
		// A null body gives seven 0xFF size bytes, which EBML reads as an unknown size.
		long size = body == null ? 0x00FFFFFFFFFFFFFFL : body.length;
		// 0x01 marks an 8-byte size field; a 5-byte body gets 01 00 00 00 00 00 00 05.
		out.write(0x01);
		for (int i = 6; i >= 0; i--) {
			out.write((int) (size >> (8 * i)));
		}
		if (body != null) {
			out.write(body, 0, body.length);
		}
	}

	/**
	 * Concatenates the parts into one body and wraps it, so nested elements read as nested calls.
	 */
	private static byte[] el(int id, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			body.write(p, 0, p.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		element(out, id, body.toByteArray());
		return out.toByteArray();
	}

	private static byte[] uint(long v) {
		// Four bytes, big-endian, of the low 32 bits; second * 1000 stays far below that limit for
		// 3600 clusters.
		return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	static byte[] liveHeader() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] ebml = el(0x1A45DFA3, el(0x4282, "matroska".getBytes()), el(0x4287, uint(4)), el(0x4285, uint(2)));
		out.write(ebml, 0, ebml.length);
		element(out, 0x18538067, null); // segment of unknown size
		byte[] info = el(0x1549A966, el(0x2AD7B1, uint(1000000)));
		// 8000 is written as an 8-byte big-endian double, ByteBuffer's default order, matching the
		// rate of the cluster data.
		byte[] audio = el(0xE1, el(0xB5, ByteBuffer.allocate(8).putDouble(8000).array()), el(0x9F, uint(1)), el(0x6264, uint(16)));
		byte[] tracks = el(0x1654AE6B, el(0xAE, el(0xD7, uint(1)), el(0x73C5, uint(1)), el(0x83, uint(2)),
				el(0x86, "A_PCM/INT/LIT".getBytes()), audio));
		out.write(info, 0, info.length);
		out.write(tracks, 0, tracks.length);
		// The segment stays open, so each cluster /live writes afterwards belongs to it.
		return out.toByteArray();
	}

	static byte[] liveCluster(int second) {
		// 16000 bytes are 8000 frames of 2 bytes, one second of silence, after a 4-byte block
		// header.
		byte[] block = new byte[4 + 16000];
		block[0] = (byte) 0x81; // track 1, relative timecode 0, keyframe
		block[3] = (byte) 0x80;
		// The cluster time grows by 1000 per second, e.g. 5000 for the sixth cluster.
		return el(0x1F43B675, el(0xE7, uint(second * 1000L)), el(0xA3, block));
	}
}
