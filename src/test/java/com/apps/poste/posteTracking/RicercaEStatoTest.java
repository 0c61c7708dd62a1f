package com.apps.poste.posteTracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import backend.ServerPoste;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.AfterClass;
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

	@BeforeClass
	public static void avviaServer() throws IOException {
		server = ServerPoste.avvia(0);
		usaProxy(server.getAddress().getPort());
	}

	@AfterClass
	public static void fermaServer() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void usaProxy(int porta) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(porta));
	}

	private <T extends Activity> T avvia(Class<T> classe, String codice) {
		PausedExecutorService esecutore = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(esecutore);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), classe).putExtra("link", codice);
		T attivita = Robolectric.buildActivity(classe, intent).setup().get();
		esecutore.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return attivita;
	}

	@Test
	public void codiceConosciuto() {
		PosteRicerca ricerca = avvia(PosteRicerca.class, "CP 987654321IT");
		assertEquals("Spedizione: CP 987654321IT", ricerca.getTitle().toString());
		WebView sito = ricerca.findViewById(R.id.sito);
		assertEquals("http://tracking-backend.example/posteapp/search.php?numero_spedizione=CP+987654321IT",
				shadowOf(sito).getLastLoadedUrl());
		assertFalse(ricerca.isFinishing());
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
		int chiusa;
		try (ServerSocket libera = new ServerSocket(0)) {
			chiusa = libera.getLocalPort();
		}
		usaProxy(chiusa);
		try {
			PosteRicerca ricerca = avvia(PosteRicerca.class, "RR123456789IT");
			assertEquals("Errore", ShadowToast.getTextOfLatestToast());
			assertFalse(ricerca.isFinishing());
		} finally {
			usaProxy(server.getAddress().getPort());
		}
	}

	@Test
	public void senzaConnessioneSiChiude() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertTrue(avvia(PosteRicerca.class, "RR123456789IT").isFinishing());
	}

	@Test
	public void statoDelServizio() {
		Stato stato = avvia(Stato.class, null);
		TextView dettagli = stato.findViewById(R.id.dettagliCondizioni);
		assertEquals("Tutti i servizi di tracciamento funzionano regolarmente.", dettagli.getText().toString());
		assertEquals(View.VISIBLE, dettagli.getVisibility());
		assertEquals(View.INVISIBLE, stato.findViewById(R.id.progressBar).getVisibility());
	}
}
