/*
 * Stand-in for the SDK's ad server (https://www.sdkserver.example/), an ad service that is not
 * rebuilt here. It answers .../sdk/fetchAd and .../sdk_sandbox/fetchAd with the ads of
 * inventory.json beside it ("{server}" there stands for its own address), serves those ads' two
 * placeholder images, answers .../eventTracking with OK and anything else with 404. It prints
 * each request it gets on one line and keeps them in a list for the tests.
 *
 * Run from the project's root: java stubs/sdkserver/AdServer.java PORT
 * and point the SDK at it with the system property az.server=http://127.0.0.1:PORT/
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer {

	private static final Path DIR = Paths.get("stubs", "sdkserver");

	/** Each request's path and query, as it came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The JSON array that fetchAd answers; a test may set its own. */
	public volatile String inventory;
	private final HttpServer server;

	public AdServer(int port) throws IOException {
		inventory = new String(Files.readAllBytes(DIR.resolve("inventory.json")), StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestURI().toString());
		System.out.println("AdServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		int status = 200;
		byte[] body;
		if (path.matches("/sdk(_sandbox)?/fetchAd")) {
			body = inventory.replace("{server}", address()).getBytes(StandardCharsets.UTF_8);
		} else if (path.matches("/sdk(_sandbox)?/eventTracking")) {
			body = "OK".getBytes(StandardCharsets.UTF_8);
		} else if (path.matches("/images/(vert|hori)\\.png")) {
			body = Files.readAllBytes(DIR.resolve(path.substring("/images/".length())));
		} else {
			status = 404;
			body = "Not found".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Ad server stand-in at " + new AdServer(Integer.parseInt(args[0])).address());
	}
}
