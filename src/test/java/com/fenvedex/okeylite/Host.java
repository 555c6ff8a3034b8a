/*
 * Gives every test the same start: a package signature, READ_PHONE_STATE granted, MainActivity
 * built and idle, and a WebView shadow that records what the app hands the page. On demand it adds
 * a loopback game server whose messages end in \0. It can also add a web server reachable over
 * http, over https, and through an HTTPS proxy tunnel, so that the code's fixed https URLs land on
 * it. After each test it stops the timer, the socket, the servers and the proxy settings.
 */
package com.fenvedex.okeylite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/* The host's part of every test: a device's signature and permission, MainActivity built, the WebView's calls recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public abstract class Host {
	/**
	 * The page the game loads; tests compare loads with it and pass it when they replay a finished
	 * page load.
	 */
	static final String GAME_PAGE = "file:///android_asset/www/index.html";

	/* Records each URL and script that the app hands the WebView, in order, and apart each URL it loads. */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		/**
		 * Static, so tests read it without holding the shadow instance; startApp clears it so each
		 * test sees only its own calls.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<>();
		/**
		 * Holds only loadUrl URLs, so lastLoad is not thrown off by scripts passed to
		 * evaluateJavascript.
		 */
		static final List<String> loads = new CopyOnWriteArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			calls.add(url);
			loads.add(url);
			super.loadUrl(url);
		}

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			calls.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	Application app;
	MainActivity activity;
	HttpServer web;
	HttpsServer webTls;
	ServerSocket tunnel;
	static File certificate;
	// The test's web server: path -> answer, and each request seen as "<uri> <body>"
	final Map<String, String> answers = new ConcurrentHashMap<>();
	final List<String> requests = new CopyOnWriteArrayList<>();
	// The test's game server: its one client, and each \0-ended message that it got
	Socket gameClient;
	final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	@Before
	public void startApp() {
		Page.calls.clear();
		Page.loads.clear();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("0102")};
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	@After
	public void stopApp() {
		// Cancelled here because the timer's thread would otherwise keep running past the test.
		activity.bufferTimer.cancel();
		activity.closeSocket();
		if (gameClient != null) {
			try {
				gameClient.close();
			} catch (IOException e) {
			}
		}
		// web is set only by serveWeb, which also starts webTls and the tunnel and sets the proxy
		// properties, so all of them are undone together; a later test would otherwise go through
		// a closed tunnel.
		if (web != null) {
			web.stop(0);
			webTls.stop(0);
			try {
				tunnel.close();
			} catch (IOException e) {
			}
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	// Starts the game server on 127.0.0.1 and connects the app to it as the page does
	void connectGame() throws Exception {
		// Port 0 lets the system pick a free port. The listening socket lives only long enough to
		// accept the one client, which stays open after the listener closes.
		try (ServerSocket game = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			activity.jsBridge.confirm("socket.connect,,127.0.0.1,," + game.getLocalPort());
			idle();
			// accept blocks until the app's connection arrives; the backlog holds a connection
			// made while the looper ran.
			gameClient = game.accept();
		}
		Reader in = new InputStreamReader(gameClient.getInputStream(), StandardCharsets.UTF_8);
		// Splits the stream at each \0 into messages; for example, "a\0bc\0" yields "a" and then
		// "bc". Text after the last \0 is never queued, and the thread ends when the socket
		// closes.
		new Thread(() -> {
			StringBuilder message = new StringBuilder();
			try {
				for (int c; (c = in.read()) != -1; ) {
					if (c != 0) {
						// Reading through a UTF-8 Reader means each non-ASCII character arrives
						// whole rather than as separate bytes.
						message.append((char) c);
					} else {
						received.add(message.toString());
						message.setLength(0);
					}
				}
			} catch (IOException closed) {
			}
		}).start();
		// The connection counts as made only once the page has been told about it.
		awaitCall("javascript:onNativeConnect();");
	}

	void sendToApp(String message) throws IOException {
		// Adds the same \0 ending that the reader thread splits on.
		gameClient.getOutputStream().write((message + "\0").getBytes(StandardCharsets.UTF_8));
	}

	String nextReceived() throws InterruptedException {
		// Returns null if nothing arrives within five seconds, which then fails the caller's
		// equals check.
		return received.poll(5, TimeUnit.SECONDS);
	}

	// Starts the web server on 127.0.0.1, over http and https, and points the JVM's HTTPS proxy at a tunnel to it,
	// for the code's fixed https URLs; a request is seen as the URL that the app asked for
	String serveWeb() throws Exception {
		// Shared by the http and https servers. An absolute request URI is kept as is; a relative
		// one is rebuilt from the scheme and the Host header, so a request that came through the
		// tunnel shows the https host the app asked for.
		HttpHandler handler = exchange -> {
			URI uri = exchange.getRequestURI();
			String scheme = exchange instanceof HttpsExchange ? "https://" : "http://";
			String asked = uri.isAbsolute() ? uri.toString() : scheme + exchange.getRequestHeaders().getFirst("Host") + uri;
			requests.add(asked + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Answers are keyed by path alone, so the host makes no difference; an unknown path
			// gets a 404 with an empty body.
			String answer = answers.get(uri.getPath());
			byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no response body, which it requires when
			// the body is empty.
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		};
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", handler);
		web.start();
		SSLContext tls = Start.tls(certificate());
		// Setting this default socket factory makes the app's https connections accept the
		// generated certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		webTls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		webTls.setHttpsConfigurator(new HttpsConfigurator(tls));
		webTls.createContext("/", handler);
		webTls.start();
		// Serves as the JVM's HTTPS proxy; every CONNECT is sent to webTls whatever host it names.
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket app = tunnel.accept();
					// CONNECT's head, then its answer; the app speaks TLS only once it has that
					BufferedReader head = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.ISO_8859_1));
					// Reads the header lines up to the blank line that ends the CONNECT request;
					// the named target is ignored.
					while (!head.readLine().isEmpty()) {
					}
					app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					Socket server = new Socket(InetAddress.getLoopbackAddress(), webTls.getAddress().getPort());
					// One relay thread runs in each direction, and each closes its output at end
					// of stream so a close on one side reaches the other.
					relay(app.getInputStream(), server.getOutputStream());
					relay(server.getInputStream(), app.getOutputStream());
				}
			} catch (IOException closed) {
			}
		}).start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
		// Only the http address is returned, because https requests reach the server through the
		// proxy settings above.
		return "http://127.0.0.1:" + web.getAddress().getPort();
	}

	static void relay(InputStream from, OutputStream to) {
		new Thread(() -> {
			try {
				from.transferTo(to);
				to.close();
			} catch (IOException closed) {
			}
		}).start();
	}

	// A key and certificate for the code's https hosts, made once with the JDK's keytool
	static synchronized File certificate() throws Exception {
		if (certificate == null) {
			// Being synchronized with a null check means keytool runs once per JVM; the nanoTime
			// suffix avoids clashing with an earlier run's file, which deleteOnExit removes.
			certificate = new File(System.getProperty("java.io.tmpdir"), "okey-test-" + System.nanoTime() + ".p12");
			certificate.deleteOnExit();
			// The certificate names both https hosts the code uses, so host checks pass for
			// either. waitFor makes sure the store exists before tls loads it.
			new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA",
					"-alias", "web", "-dname", "CN=web", "-ext", "SAN=dns:www.game-portal.example,dns:social.game-server.example",
					"-storetype", "PKCS12", "-keystore", certificate.getPath(), "-storepass", new String(Start.STORE_PASSWORD))
					.inheritIO().start().waitFor();
		}
		return certificate;
	}

	static void idle() {
		// Runs every task that is due on the main looper now, but not work that other threads post
		// later; await covers that case.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the main looper until the condition holds, for work that other threads post to it
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Tries up to 500 times at 10 ms each, about five seconds, and then asserts, so a
		// condition that never holds fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static void awaitCall(String call) throws InterruptedException {
		await(() -> Page.calls.contains(call));
	}

	static String lastCall() {
		// Throws if nothing has been recorded yet.
		return Page.calls.get(Page.calls.size() - 1);
	}

	static String lastLoad() {
		return Page.loads.get(Page.loads.size() - 1);
	}

	// The chat panel's lines
	String chat() {
		return ((TextView) activity.findViewById(R.id.editText1)).getText().toString();
	}

	void pageFinished() {
		// Page records loads without finishing them, so tests call this to deliver onPageFinished
		// for the game page themselves.
		shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, GAME_PAGE);
	}
}
