/*
 * Robolectric tests of PosteRicerca and Stato that send the app's HTTP through the local
 * ServerPoste, set as http proxy on a port picked at start. crea builds an activity with its
 * AsyncTasks held in a paused executor, and completa later runs them and delivers their results.
 * Between those two steps a test can change the shadow network state. The cases cover a known and
 * an unknown code, an unreachable backend, a connection lost mid-request, no connection at start,
 * and a status page without its paragraph.
 */
package com.apps.poste.posteTracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import backend.ServerPoste;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** PosteRicerca e Stato contro il server sostitutivo di stubs/backend, raggiunto come proxy HTTP. */
@RunWith(RobolectricTestRunner.class)
public class RicercaEStatoTest {
	private static HttpServer server;
	private PausedExecutorService esecutore;

	@BeforeClass
	public static void avviaServer() throws IOException {
		server = ServerPoste.avvia(0);
	}

	@AfterClass
	public static void fermaServer() {
		server.stop(0);
		// Clearing the proxy properties keeps later test classes in the same JVM from sending HTTP
		// to a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void usaServer() {
		// Each test starts pointed at the shared server, so tests that redirect the proxy need not
		// restore it.
		usaProxy(server.getAddress().getPort());
	}

	private static void usaProxy(int porta) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(porta));
	}

	private static void backendGiu() throws IOException {
		// Takes a free port from the OS and closes the socket before use, so the proxy points at a
		// port with nothing listening and connections are refused.
		try (ServerSocket libera = new ServerSocket(0)) {
			usaProxy(libera.getLocalPort());
		}
	}

	private static void rete(NetworkInfo.State stato) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setConnectionStatus(stato);
	}

	private <T extends Activity> T crea(Class<T> classe, String codice) {
		// A new executor is installed for each activity before setup, so AsyncTasks started in
		// onCreate queue in it; completa must drain this same instance.
		esecutore = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(esecutore);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), classe).putExtra("link", codice);
		return Robolectric.buildActivity(classe, intent).setup().get();
	}

	private void completa() {
		esecutore.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T avvia(Class<T> classe, String codice) {
		T attivita = crea(classe, codice);
		completa();
		return attivita;
	}

	@Test
	public void codiceConosciuto() {
		PosteRicerca ricerca = avvia(PosteRicerca.class, "CP 987654321IT");
		assertEquals("Spedizione: CP 987654321IT", ricerca.getTitle().toString());
		WebView sito = ricerca.findViewById(R.id.sito);
		// The expected address encodes the space in the code as a plus sign in the query.
		String indirizzo = "http://tracking-backend.example/posteapp/search.php?numero_spedizione=CP+987654321IT";
		assertEquals(indirizzo, shadowOf(sito).getLastLoadedUrl());
		assertFalse(ricerca.isFinishing());
		// Robolectric does not fire WebViewClient callbacks on its own, so the test calls
		// onPageFinished itself to check that the progress bar gets hidden.
		shadowOf(sito).getWebViewClient().onPageFinished(sito, indirizzo);
		assertEquals(View.INVISIBLE, ricerca.findViewById(R.id.progressBar).getVisibility());
		ricerca.displayInterstitial();
	}

	@Test
	public void codiceSconosciuto() {
		PosteRicerca ricerca = avvia(PosteRicerca.class, "XX000");
		assertEquals("Codice non trovato!", ShadowToast.getTextOfLatestToast());
		assertTrue(ricerca.isFinishing());
	}

	@Test
	public void backendNonRaggiungibile() throws IOException {
		backendGiu();
		for (Class<? extends Activity> classe : List.of(PosteRicerca.class, Stato.class)) {
			// Both activities run in turn, and the toast record is reset each round so the
			// assertion sees only this activity's toast.
			ShadowToast.reset();
			Activity attivita = avvia(classe, "RR123456789IT");
			assertEquals("Errore", ShadowToast.getTextOfLatestToast());
			assertFalse(attivita.isFinishing());
		}
	}

	@Test
	public void connessionePersaDuranteLaRichiesta() throws IOException {
		backendGiu();
		for (Class<? extends Activity> classe : List.of(PosteRicerca.class, Stato.class)) {
			// The network is connected at creation, so the activity stays open, then disconnected
			// before the queued task runs; the expected outcome is the no-connection message and
			// closing, not the plain Errore of the unreachable case.
			rete(NetworkInfo.State.CONNECTED);
			Activity attivita = crea(classe, "RR123456789IT");
			assertFalse(attivita.isFinishing());
			rete(NetworkInfo.State.DISCONNECTED);
			completa();
			assertEquals("Impossibile completare l'azione senza una connessione dati", ShadowToast.getTextOfLatestToast());
			assertTrue(attivita.isFinishing());
		}
	}

	@Test
	public void senzaConnessioneSiChiude() {
		rete(NetworkInfo.State.DISCONNECTED);
		assertTrue(crea(PosteRicerca.class, "RR123456789IT").isFinishing());
	}

	@Test
	public void statoDelServizio() {
		Stato stato = avvia(Stato.class, null);
		TextView dettagli = stato.findViewById(R.id.dettagliCondizioni);
		assertEquals("Tutti i servizi di tracciamento funzionano regolarmente.", dettagli.getText().toString());
		assertEquals(View.VISIBLE, dettagli.getVisibility());
		assertEquals(View.INVISIBLE, stato.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void statoSenzaParagrafo() throws IOException {
		HttpServer senzaParagrafo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		senzaParagrafo.createContext("/", scambio -> {
			scambio.getResponseHeaders().set("Content-Type", "text/html");
			// A length of -1 sends the 200 response with no body, so the page has no paragraph for
			// Stato to read.
			scambio.sendResponseHeaders(200, -1);
			scambio.close();
		});
		senzaParagrafo.start();
		usaProxy(senzaParagrafo.getAddress().getPort());
		try {
			Stato stato = avvia(Stato.class, null);
			assertEquals("Errore", ShadowToast.getTextOfLatestToast());
			assertFalse(stato.isFinishing());
		} finally {
			senzaParagrafo.stop(0);
		}
	}
}
