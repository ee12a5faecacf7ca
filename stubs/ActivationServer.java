/*
 * Stand-in for the operator's game-activation (billing) server, which can't be had here.
 * A JDK HTTP server on localhost, at the port of the activation URL in /active.bin. Each GET
 * is answered with 200 and the lines SplashScreen.requestActivation reads, each ended by \r:
 * hRet (0 paid, anything else refused) and status (1301 already activated). It answers
 * refused (hRet=1) unless a test's own call says otherwise; main never does.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import com.sun.net.httpserver.HttpServer;

public class ActivationServer {
	public static final String ACTIVE_BIN = "src/main/resources/active.bin";

	private final HttpServer server;
	private volatile int hRet = 1;
	private volatile int status = 0;
	private volatile int requests = 0;

	public ActivationServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			requests++;
			byte[] body = ("hRet=" + hRet + "\rstatus=" + status + "\r").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** The port of the activation URL, the eighth string of active.bin. */
	public static int configuredPort(String activeBin) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(activeBin))) {
			String url = null;
			for (int i = 0; i < 8; i++)
				url = in.readUTF();
			return new URL(url).getPort();
		}
	}

	/** For a test: the next requests are answered as paid. */
	public void answerPaid() {
		hRet = 0;
	}

	/** For a test: the next requests are answered as already activated. */
	public void answerAlreadyActivated() {
		status = 1301;
	}

	public int requests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = configuredPort(args.length > 0 ? args[0] : ACTIVE_BIN);
		new ActivationServer(port);
		System.out.println("activation stand-in (refusing) on http://localhost:" + port + "/");
	}
}
