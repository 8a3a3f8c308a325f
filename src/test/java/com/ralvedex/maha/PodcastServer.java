package com.ralvedex.maha;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts the stand-in podcast server (README) for tests that fetch from it, unless one already
 * listens on its port. It stops when the test JVM ends.
 */
final class PodcastServer {
	static final int PORT = 8642;
	private static Process process;

	private PodcastServer() {
	}

	static synchronized void start() throws IOException, InterruptedException {
		if (process != null || isListening()) {
			return;
		}
		process = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(PORT),
				"--bind", "127.0.0.1", "--directory", new File("stubs/podcasts").getAbsolutePath())
				.redirectErrorStream(true).redirectOutput(new File("target/podcast-server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 100 && !isListening(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean isListening() {
		try (Socket socket = new Socket("localhost", PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
