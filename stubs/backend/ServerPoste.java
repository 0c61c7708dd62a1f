// Replacement for the app's two web backends, which can't be had here: the tracking backend
// (tracking-backend.example/posteapp/search.php) and the status site (posteapp.example/posteState/stat.html).
// One JDK HTTP server on loopback that answers the absolute-URI requests a proxy gets, so the app reaches it
// through http.proxyHost / http.proxyPort. Its data stands beside it: spedizioni.txt and stat.html.
// On its own: java stubs/backend/ServerPoste.java PORT (from the project's root).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ServerPoste {
	private static final Path DATI = Path.of("stubs", "backend");

	public static HttpServer avvia(int porta) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		server.createContext("/", ServerPoste::rispondi);
		server.start();
		return server;
	}

	private static void rispondi(HttpExchange scambio) throws IOException {
		String percorso = scambio.getRequestURI().getPath();
		String pagina;
		int stato = 200;
		if (percorso.equals("/posteapp/search.php")) {
			pagina = cerca(parametro(scambio.getRequestURI().getRawQuery(), "numero_spedizione"));
		} else if (percorso.equals("/posteState/stat.html")) {
			pagina = Files.readString(DATI.resolve("stat.html"));
		} else {
			stato = 404;
			pagina = "<html><body><p>Pagina non trovata</p></body></html>";
		}
		byte[] corpo = pagina.getBytes(StandardCharsets.UTF_8);
		scambio.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		scambio.sendResponseHeaders(stato, corpo.length);
		try (OutputStream uscita = scambio.getResponseBody()) {
			uscita.write(corpo);
		}
	}

	private static String parametro(String query, String nome) {
		if (query != null) {
			for (String coppia : query.split("&")) {
				String[] parti = coppia.split("=", 2);
				if (parti.length == 2 && parti[0].equals(nome)) {
					return URLDecoder.decode(parti[1], StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	// Ogni riga di spedizioni.txt: codice;data;stato. Le righe di un codice sono la sua storia.
	private static String cerca(String codice) throws IOException {
		StringBuilder righe = new StringBuilder();
		for (String riga : Files.readAllLines(DATI.resolve("spedizioni.txt"), StandardCharsets.UTF_8)) {
			String[] campi = riga.split(";", 3);
			if (campi.length == 3 && campi[0].equals(codice)) {
				righe.append("<tr><td>").append(campi[1]).append("</td><td>").append(campi[2]).append("</td></tr>");
			}
		}
		if (righe.length() == 0) {
			return "<html><body><p>error: codice sconosciuto</p></body></html>";
		}
		return "<html><body><table border=\"0\"><tr><th colspan=\"2\">Stato della spedizione</th></tr>"
				+ righe + "</table></body></html>";
	}

	public static void main(String[] args) throws IOException {
		int porta = Integer.parseInt(args[0]);
		avvia(porta);
		System.out.println("ServerPoste in ascolto su 127.0.0.1:" + porta);
	}
}
