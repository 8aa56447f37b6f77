package com.draredor.serivce;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The tests' own web server on 127.0.0.1:80 (www.apk-server.example through stubs/hosts):
 * it serves the sample files in stubs/www, answers 404 for others, and sends the held path
 * as 300 KB of which it holds back the second half until release().
 */
public class FileServer implements AutoCloseable {
	private final HttpServer server;
	/**
	 * Has a single count, so calling release again, or close after release, changes nothing.
	 */
	private final CountDownLatch released = new CountDownLatch(1);
	private final String heldPath;

	public FileServer(String heldPath) throws IOException {
		this.heldPath = heldPath;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File("stubs/www", path);
		try (OutputStream out = exchange.getResponseBody()) {
			// With a null heldPath this test is always false.
			if (path.equals(heldPath)) {
				// All zero bytes; the full length goes out in the headers, so the client sees
				// 307200 bytes coming but gets only half until the latch opens.
				byte[] body = new byte[300 * 1024];
				exchange.sendResponseHeaders(200, body.length);
				out.write(body, 0, body.length / 2);
				out.flush();
				// Goes on after 20 seconds even without release, so a held request never blocks
				// forever.
				released.await(20, TimeUnit.SECONDS);
				out.write(body, body.length / 2, body.length - body.length / 2);
			} else if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				out.write(body);
			} else {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (IOException | InterruptedException e) {
			// the app closed the connection of a cancelled download
		}
	}

	public void release() {
		released.countDown();
	}

	@Override
	public void close() {
		// Opens the latch first, so a held response stops waiting when the server is stopped.
		release();
		server.stop(0);
	}
}
