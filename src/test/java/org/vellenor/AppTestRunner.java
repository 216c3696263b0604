/*
 * Each runner's constructor blocks until the local server answers, so every test class starts with
 * it reachable. The static process handle is the state that startServer and stopServer share.
 */
package org.vellenor;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app in Robolectric with httpclient 4.5's org.apache.http classes taken from the Maven
 * jars (android-all's remnants break HTTPS through DefaultHttpClient), and starts the replacement
 * server in stubs/server once per JVM, ended with it.
 */
public class AppTestRunner extends RobolectricTestRunner {
	private static Process server;

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		startServer();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Loading this runner outside the sandbox keeps a single copy of the static server field,
		// so tests that call stopServer or startServer reach the same process the runner started.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.doNotAcquireClass(AppTestRunner.class.getName())
				.build();
	}

	/** Ends the server this JVM started: the app then meets a connection failure, until startServer. */
	public static synchronized void stopServer() throws InterruptedException {
		// waitFor returns only once the process has exited, and clearing the field lets a later
		// startServer launch a new one.
		server.destroy();
		server.waitFor();
		server = null;
	}

	public static synchronized void startServer() {
		// If both ports already answer, the server counts as started and no process is launched.
		if (server != null || listening()) {
			return;
		}
		try {
			String java = System.getProperty("java.home") + "/bin/java";
			// The java launcher runs the single source file directly; the keystore is taken from
			// the tls.dir property, or target/tls by default.
			server = new ProcessBuilder(java, "stubs/server/AppServer.java",
					"--keystore", new File(System.getProperty("tls.dir", "target/tls"), "server.p12").getPath())
					.inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			long deadline = System.currentTimeMillis() + 60000;
			// Polls every 200 ms for up to 60 s. A process that exits early fails at once instead
			// of waiting out the deadline.
			while (!listening()) {
				if (!server.isAlive() || System.currentTimeMillis() > deadline) {
					throw new IllegalStateException("the replacement server did not start");
				}
				Thread.sleep(200);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean listening() {
		// Both ports must accept a connection within 500 ms each; the first refusal or timeout
		// returns false.
		for (int port : new int[] {80, 443}) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
}
