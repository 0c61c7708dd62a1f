/*
 * Starts the manifest's launcher activity under Robolectric and prints its title. When the codice
 * system property is set, it also types that code into the main screen and clicks button1. It then
 * builds the started activity as PosteRicerca, drains its background work, and prints the loaded
 * page, the latest toast and whether the screen is closing.
 */
package com.apps.poste.posteTracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Avvia l'app sotto Robolectric come fa Android: l'attività launcher del manifest. Con -Dcodice=CODICE
 * scrive il codice nella schermata principale, preme button1 e mostra come finisce la ricerca.
 * mvn test -Dtest=Avvio [-Dcodice=CODICE -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORTA]
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

	@Test
	@SuppressWarnings("unchecked")
	public void avvia() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		// The launcher intent comes from the package manager and its class is loaded by name, so
		// the test follows whatever the manifest declares.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<Activity> classe = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
		// The paused executor must replace the AsyncTask executor before the activity is built, so
		// tasks started during setup wait in it until runAll.
		PausedExecutorService esecutore = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(esecutore);
		Activity principale = Robolectric.buildActivity(classe, launcher).setup().get();
		System.out.println("Avviata " + classe.getSimpleName() + ": " + principale.getTitle());
		String codice = System.getProperty("codice");
		if (codice == null) {
			return;
		}
		((TextView) principale.findViewById(R.id.cod_sped)).setText(codice);
		principale.findViewById(R.id.button1).performClick();
		Activity ricerca = Robolectric.buildActivity(PosteRicerca.class,
				shadowOf(principale).getNextStartedActivity()).setup().get();
		// runAll runs the queued background work first; idling the main looper then delivers the
		// results that work posted to the UI thread, and swapping the two steps would leave those
		// results undelivered.
		esecutore.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(ricerca.getTitle() + "\nPagina caricata: "
				+ shadowOf((WebView) ricerca.findViewById(R.id.sito)).getLastLoadedUrl()
				+ "\nAvviso: " + ShadowToast.getTextOfLatestToast()
				+ "\nSchermata chiusa: " + ricerca.isFinishing());
	}
}
