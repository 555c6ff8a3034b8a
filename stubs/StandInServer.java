import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Stand-in for the game's servers (they are not rebuilt here), on this machine only:
 * - game server on a TCP port, messages ended by \0 both ways: it sends "ping||" to each new client and
 *   relays each chat message "15||1||<text>||" to every client as "47||<text>||";
 * - web server on an HTTP port, also the app's HTTP proxy: the portal's facebookLoginAdapter.php, the social
 *   face_androidhandler.php, and any other GET served from a folder.
 * Usage: java stubs/StandInServer.java <game port> <web port> <folder>
 */
public class StandInServer {
	static final List<Socket> clients = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		Path folder = Path.of(args[2]).toAbsolutePath().normalize();
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		web.createContext("/", exchange -> {
			try {
				answer(exchange, folder);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		web.start();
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
