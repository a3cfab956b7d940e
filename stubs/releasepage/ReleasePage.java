package releasepage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import elvimex.Version;

/**
 * A stand-in for the vendor's release notes page, which the update check
 * (elvimex.CheckMadonnaVersion) reads. It serves, on 127.0.0.1, a page with one
 * "Download <os>" line for each system, in the form the check parses: the release date in
 * a comment, then a link to an installer named after Version.longName without blanks,
 * the latest version and the system. The tests start it and point the system property
 * elvimex.releaseUrl at url(). By hand, after the build:
 *   java -cp target/classes stubs/releasepage/ReleasePage.java [latest version] [port]
 */
public class ReleasePage {
	private final HttpServer server;
	/** the latest version that the page offers */
	public final String latest;
	/** its release date, yyyy-MM-dd */
	public final String releasedate;
	/** the User-Agent of each request, in order */
	public final java.util.List<String> agents = new java.util.Vector<String>();

	private ReleasePage(String latest, String releasedate, int port) throws IOException {
		this.latest = latest;
		this.releasedate = releasedate;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			agents.add(ex.getRequestHeaders().getFirst("User-Agent"));
			byte[] page = page().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, page.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(page);
			}
		});
		server.start();
	}

	/** serves the page offering latest, released on releasedate, on a free port */
	public static ReleasePage start(String latest, String releasedate) throws IOException {
		return new ReleasePage(latest, releasedate, 0);
	}

	/** the page's address */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/release/notes.html";
	}

	public void stop() {
		server.stop(0);
	}

	String page() {
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/installers/"
				+ Version.longName.replace(" ", "") + "-" + latest;
		StringBuilder sb = new StringBuilder("<html><head><title>Release notes</title></head><body>\n");
		sb.append("<h1>").append(Version.longName).append(" ").append(latest).append("</h1>\n");
		String[][] systems = { { "Mac", "mac.zip" }, { "Windows", "win.exe" }, { "Linux", "linux.tar.gz" } };
		for (String[] s : systems)
			sb.append("<p><!-- releasedate=").append(releasedate).append(" --><a href=\"").append(base)
					.append("_").append(s[1]).append("\">Download ").append(s[0]).append(" version</a></p>\n");
		return sb.append("</body></html>\n").toString();
	}

	public static void main(String[] args) throws IOException {
		ReleasePage p = new ReleasePage(args.length > 0 ? args[0] : Version.appVersion,
				java.time.LocalDate.now().toString(), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println(p.url());
	}
}
