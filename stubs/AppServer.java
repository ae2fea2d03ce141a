/*
 * Stand-in for the app's ASP server, which can't be had here: java stubs/AppServer.java PORT stubs/www
 * POST .../login.asp checks name and password against ROOT/users.properties: 200 and six cookies, or 403.
 * Any other GET answers the file under ROOT, or 404.
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import com.sun.net.httpserver.*;

public class AppServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}

	public static HttpServer start(int port, final String root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				File file = new File(root, path);
				byte[] body = new byte[0];
				int code = 404;
				if (path.endsWith("/login.asp")) {
					Properties users = new Properties();
					users.load(new FileInputStream(new File(root, "users.properties")));
					Properties form = new Properties();
					form.load(new StringReader(URLDecoder.decode(
							new String(ex.getRequestBody().readAllBytes(), "UTF-8").replace('&', '\n'), "UTF-8")));
					String name = form.getProperty("name", "");
					code = form.getProperty("password", "").equals(users.getProperty(name)) ? 200 : 403;
					if (code == 200) {
						for (String cookie : new String[] { "ASPSESSIONIDCQRQABBT=" + UUID.randomUUID(),
								"cck_lasttime=" + System.currentTimeMillis(), "cck_count=0",
								"MM%5FUsername=" + URLEncoder.encode(name, "UTF-8"),
								"MM%5FGss=%BC%AA%C1%D6%CA%A1", "MM%5FGsqx=%B2%FD%D2%D8%C7%F8" }) {
							ex.getResponseHeaders().add("Set-Cookie", cookie + "; path=/");
						}
					}
				} else if (file.isFile()) {
					code = 200;
					body = Files.readAllBytes(file.toPath());
				}
				ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		return server;
	}
}
