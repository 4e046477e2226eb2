/*
 * Stand-in for the location server and the collection server, which are not here. Run it as its
 * own process: java stubs/server/LocationServer.java PORT [TABLE] [UPLOAD_DIR]
 * (PORT 0 takes a free port; the first line it prints names the port).
 *
 * POST /location/locate: the Base64 of the request XML. The serving cell, its neighbours and the
 * wifis are looked up in TABLE (stubs/server/stations.csv); the answer is the mean of the known
 * positions weighted by signal and accuracy, or status 5 when none is known.
 * POST /collection/writedata: a zipped collection log, stored in UPLOAD_DIR; answers true, or
 * false for an empty body.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LocationServer {

	/** latitude, longitude, accuracy (m) by "mcc:mnc:lac:cid" or by BSSID */
	private static final Map<String, double[]> stations = new HashMap<>();
	private static final AtomicInteger uploads = new AtomicInteger();
	private static Path uploadDir;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path table = Paths.get(args.length > 1 ? args[1] : "stubs/server/stations.csv");
		uploadDir = Files.createDirectories(args.length > 2 ? Paths.get(args[2])
				: Paths.get(System.getProperty("java.io.tmpdir"), "location-uploads"));
		for (String line : Files.readAllLines(table)) {
			String[] f = line.trim().split(",");
			if (f.length == 5 && !line.startsWith("#")) {
				stations.put(f[1].toLowerCase(Locale.ROOT), new double[] { Double.parseDouble(f[2]),
						Double.parseDouble(f[3]), Double.parseDouble(f[4]) });
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/location/locate", LocationServer::locate);
		server.createContext("/collection/writedata", LocationServer::collect);
		server.start();
		System.out.println("LocationServer listening on " + server.getAddress().getPort());
	}

	private static void locate(HttpExchange exchange) throws IOException {
		try {
			byte[] xml = Base64.getDecoder().decode(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8).trim());
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml));
			double[] sum = new double[4]; // weighted latitude, longitude, accuracy; total weight
			Element cell = (Element) doc.getElementsByTagName("cell").item(0);
			String operator = cell.getAttribute("mcc") + ":" + cell.getAttribute("mnc") + ":";
			add(sum, operator + cell.getAttribute("lac") + ":" + cell.getAttribute("cid"), cell.getAttribute("signal"));
			NodeList neighbors = doc.getElementsByTagName("neighbor");
			for (int i = 0; i < neighbors.getLength(); i++) {
				Element n = (Element) neighbors.item(i);
				add(sum, operator + n.getAttribute("lac") + ":" + n.getAttribute("cid"), n.getAttribute("signal"));
			}
			for (String tag : new String[] { "access", "wifi" }) {
				NodeList wifis = doc.getElementsByTagName(tag);
				for (int i = 0; i < wifis.getLength(); i++) {
					Element w = (Element) wifis.item(i);
					add(sum, w.getAttribute("bssid"), w.getAttribute("rssi"));
				}
			}
			String answer = sum[3] == 0 ? "<location><status>5</status></location>"
					: String.format(Locale.ROOT, "<location><status>0</status><lat>%.6f</lat><lon>%.6f</lon>"
							+ "<accuracy>%.1f</accuracy></location>", sum[0] / sum[3], sum[1] / sum[3], sum[2] / sum[3]);
			reply(exchange, 200, answer);
		} catch (Exception e) {
			reply(exchange, 400, "bad request: " + e);
		}
	}

	/**
	 * A known station counts with a weight that grows with its signal (dBm) and falls with its
	 * accuracy radius.
	 */
	private static void add(double[] sum, String key, String signal) {
		double[] station = stations.get(key.toLowerCase(Locale.ROOT));
		if (station == null) {
			return;
		}
		double weight = Math.max(1, 120 + Double.parseDouble(signal)) / station[2];
		sum[0] += station[0] * weight;
		sum[1] += station[1] * weight;
		sum[2] += station[2] * weight;
		sum[3] += weight;
	}

	private static void collect(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (body.length == 0) {
			reply(exchange, 200, "false");
			return;
		}
		Files.write(uploadDir.resolve("upload-" + uploads.incrementAndGet() + ".zip"), body);
		reply(exchange, 200, "true");
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
