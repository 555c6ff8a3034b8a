import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/*
 * Stand-in for the game's servers (they are not rebuilt here), on this machine only:
 * - game server on a TCP port, messages ended by \0 both ways: it sends "ping||" to each new client and
 *   relays each chat message "15||1||<text>||" to every client as "47||<text>||";
 * - web server on an HTTP port, also the app's HTTPS proxy: the portal's facebookLoginAdapter.php, the social
 *   face_androidhandler.php, and any other GET served from a folder. A CONNECT (the app's https URLs) is
 *   answered over TLS with a key and certificate for those hosts, made at the start with the JDK's keytool
 *   into <temp folder>/okey-standin.p12, password "standin", where the start reads it.
 * Usage: java stubs/StandInServer.java <game port> <web port> <folder>
 */
public class StandInServer {
	static final List<Socket> clients = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		Path folder = Path.of(args[2]).toAbsolutePath().normalize();
		HttpHandler handler = exchange -> {
			try {
				answer(exchange, folder);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		};
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", handler);
		web.start();
		HttpsServer webTls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		webTls.setHttpsConfigurator(new HttpsConfigurator(tls()));
		webTls.createContext("/", handler);
		webTls.start();
		ServerSocket front = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try {
					Socket client = front.accept();
					new Thread(() -> pass(client, web.getAddress().getPort(), webTls.getAddress().getPort())).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		try (ServerSocket game = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("game server on " + args[0] + ", web server on " + args[1] + ", files from " + folder);
			while (true) {
				Socket client = game.accept();
				clients.add(client);
				new Thread(() -> play(client)).start();
			}
		}
	}

	// One game client: greets it with a ping and relays its chat messages to every client
	static void play(Socket client) {
		try (Reader in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)) {
			send(client, "ping||");
			StringBuilder message = new StringBuilder();
			for (int c; (c = in.read()) != -1; ) {
				if (c != 0) {
					message.append((char) c);
					continue;
				}
				String text = message.toString();
				message.setLength(0);
				System.out.println("game got: " + text);
				if (text.startsWith("15||1||") && text.endsWith("||")) {
					for (Socket other : clients) {
						send(other, "47||" + text.substring(7, text.length() - 2) + "||");
					}
				}
			}
		} catch (IOException e) {
			System.out.println("game client gone: " + e);
		}
		clients.remove(client);
	}

	// The web port: a CONNECT goes on to the TLS server once answered, any other request to the plain one
	static void pass(Socket client, int plainPort, int tlsPort) {
		try {
			InputStream in = client.getInputStream();
			String head = line(in);
			boolean connect = head.startsWith("CONNECT ");
			while (connect && !line(in).isBlank()) {
			}
			Socket server = new Socket(InetAddress.getLoopbackAddress(), connect ? tlsPort : plainPort);
			if (connect) {
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			} else {
				server.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
			}
			new Thread(() -> copy(server, client)).start();
			copy(client, server);
		} catch (IOException e) {
			System.out.println("web client gone: " + e);
		}
	}

	// One line of a request's head, with its \n
	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n'; ) {
			line.write(c);
		}
		return line.toString(StandardCharsets.ISO_8859_1) + "\n";
	}

	static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
		}
	}

	// TLS with a new key and certificate for the code's https hosts, left in the store that the start trusts
	static SSLContext tls() throws Exception {
		File store = new File(System.getProperty("java.io.tmpdir"), "okey-standin.p12");
		char[] password = "standin".toCharArray();
		store.delete();
		new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA",
				"-alias", "web", "-dname", "CN=stand-in", "-ext", "SAN=dns:www.game-portal.example,dns:social.game-server.example",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(password)).inheritIO().start().waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory own = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		own.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(own.getKeyManagers(), null, null);
		return tls;
	}

	static void send(Socket client, String message) {
		try {
			OutputStream out = client.getOutputStream();
			synchronized (client) {
				out.write((message + "\0").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			clients.remove(client);
		}
	}

	static void answer(HttpExchange exchange, Path folder) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("web got: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
		if (path.endsWith("/facebookLoginAdapter.php")) {
			String token = query != null && query.startsWith("access_token=") ? query.substring(13) : "";
			String hash = md5Hex(token);
			reply(exchange, 200, token.isEmpty() ? "{\"err\":\"Facebook token yok\"}"
					: "{\"first_name\":\"Oyuncu\",\"last_name\":\"" + hash.substring(0, 6) + "\",\"pass\":\"" + hash + "\"}");
		} else if (path.endsWith("/face_androidhandler.php")) {
			int split = body.lastIndexOf("&hash=");
			String faceinfo = split < 0 ? "" : body.substring(body.indexOf("faceinfo=") + 9, split);
			String hash = split < 0 ? "" : body.substring(split + 6).trim();
			Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"?([^\",}]*)").matcher(faceinfo);
			boolean valid = id.find() && hash.equals(md5Hex(md5Hex(md5Hex(md5Hex(id.group(1))))));
			reply(exchange, 200, valid ? md5Hex("token:" + hash) : "FAIL");
		} else {
			Path file = folder.resolve(path.substring(1)).normalize();
			if (file.startsWith(folder) && Files.isRegularFile(file)) {
				reply(exchange, 200, Files.readString(file));
			} else {
				reply(exchange, 404, "");
			}
		}
	}

	static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	static String md5Hex(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.trim().getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
