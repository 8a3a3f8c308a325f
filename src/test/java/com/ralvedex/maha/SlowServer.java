package com.ralvedex.maha;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A web host that sends a 1 MB audio file slowly, so that a test can act while a download runs.
 */
final class SlowServer implements AutoCloseable {
	private final HttpServer server;

	SlowServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 1 << 20);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 1024; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// The client went away.
			}
		});
		server.start();
	}

	String url(String name) {
		return "http://localhost:" + server.getAddress().getPort() + "/" + name;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
