/*
 * Robolectric tests of the main Poste screen: the first-run intro, starting a search, and recent
 * searches kept in the MyPref preferences and shown in the pref list. They also cover deleting one
 * or all recent searches, the menu entries, and the list refresh after returning from
 * PosteRicerca. The helpers build the activity, read the preferences, lay out the list so its rows
 * exist, and click a menu item by its title.
 */
package com.apps.poste.posteTracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PosteTest {

	private Poste avvia() {
		return Robolectric.buildActivity(Poste.class).setup().get();
	}

	/**
	 * Reads the preference file that holds recent searches, with one entry per code and the
	 * description as its value; tests seed it before avvia so the list starts filled.
	 */
	private SharedPreferences ricerche() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
	}

	private ListView lista(Activity attivita) {
		ListView lista = attivita.findViewById(R.id.pref);
		// A ListView creates no child rows until it is measured and laid out; without this,
		// getChildAt(0) returns null.
		lista.measure(0, 0);
		lista.layout(0, 0, 480, 800);
		return lista;
	}

	private void voceMenu(Activity attivita, String titolo) {
		// Fills a fresh RoboMenu through the activity's own onCreateOptionsMenu, so items are
		// found by their visible title and a renamed title breaks the lookup.
		RoboMenu menu = new RoboMenu(attivita);
		attivita.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findMenuItem(titolo)).click();
	}

	@Test
	public void introSoloAlPrimoAvvio() {
		avvia();
		AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(intro.isShowing());
		assertTrue(shadowOf(intro).getMessage().toString().startsWith("Novità della versione"));
		// The second start runs in the same test, so whatever the first start saved persists;
		// reset makes a null here mean no dialog was built at all.
		ShadowAlertDialog.reset();
		avvia();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cercaUnCodice() {
		Poste poste = avvia();
		((TextView) poste.findViewById(R.id.cod_sped)).setText("RR1");
		((TextView) poste.findViewById(R.id.desc_sped)).setText("Libri");
		poste.findViewById(R.id.button1).performClick();
		Intent avviata = shadowOf(poste).getNextStartedActivity();
		assertEquals(PosteRicerca.class.getName(), avviata.getComponent().getClassName());
		assertEquals("RR1", avviata.getStringExtra("link"));
		assertEquals("Libri", ricerche().getString("RR1", null));
	}

	@Test
	public void codiceVuoto() {
		Poste poste = avvia();
		poste.findViewById(R.id.button1).performClick();
		assertEquals("Nessun codice inserito", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(poste).getNextStartedActivity());
		assertTrue(ricerche().getAll().isEmpty());
	}

	@Test
	public void ricercaRecenteToccata() {
		ricerche().edit().putString("RR1", "Libri").commit();
		Poste poste = avvia();
		ListView lista = lista(poste);
		assertEquals("RR1", ((TextView) lista.getChildAt(0).findViewById(R.id.riga1)).getText().toString());
		assertEquals("Libri", ((TextView) lista.getChildAt(0).findViewById(R.id.riga2)).getText().toString());
		lista.performItemClick(lista.getChildAt(0), 0, 0);
		assertEquals("RR1", shadowOf(poste).getNextStartedActivity().getStringExtra("link"));
	}

	@Test
	public void eliminaUnaRicerca() {
		ricerche().edit().putString("RR1", "Libri").putString("RR2", "Scarpe").commit();
		Poste poste = avvia();
		ListView lista = lista(poste);
		// The test does not fix the row order, so it reads the code from the first row instead of
		// assuming RR1.
		String codice = ((TextView) lista.getChildAt(0).findViewById(R.id.riga1)).getText().toString();
		lista.getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The long-press dialog's title ends with the code on its own line; item 0 is the delete
		// action, which removes the key and leaves the list with one row.
		assertTrue(shadowOf(menu).getTitle().toString().endsWith("\n" + codice));
		shadowOf(menu).clickOnItem(0);
		assertFalse(ricerche().contains(codice));
		assertEquals(1, lista(poste).getCount());
		assertEquals("Codice " + codice + " rimosso dalle ricerche recenti", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellaRicerche() {
		ricerche().edit().putString("RR1", "Libri").commit();
		Poste poste = avvia();
		voceMenu(poste, "Cancella ricerche");
		assertTrue(ricerche().getAll().isEmpty());
		assertEquals(0, lista(poste).getCount());
		assertEquals("Ricerche recenti eliminate", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myAppsApreLoStore() {
		Poste poste = avvia();
		voceMenu(poste, "My apps");
		Intent intent = shadowOf(poste).getNextStartedActivity();
		assertEquals(App.class.getName(), intent.getComponent().getClassName());
		App app = Robolectric.buildActivity(App.class, intent).setup().get();
		ListView lista = app.findViewById(R.id.listaApp);
		// A null view is enough because the App listener uses only the position, and position 0
		// must be this app's own package in pacchetti_app.
		lista.performItemClick(null, 0, 0);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.apps.poste.posteTracking", store.getDataString());
	}

	@Test
	public void voceStatoApreStato() {
		Poste poste = avvia();
		voceMenu(poste, "Stato");
		assertEquals(Stato.class.getName(), shadowOf(poste).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ritornoDallaRicerca() {
		Poste poste = avvia();
		((TextView) poste.findViewById(R.id.cod_sped)).setText("RR9");
		poste.findViewById(R.id.button1).performClick();
		Intent intent = shadowOf(poste).getNextStartedActivity();
		PosteRicerca ricerca = Robolectric.buildActivity(PosteRicerca.class, intent).setup().get();
		ricerca.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ricerca.isFinishing());
		// Back must finish PosteRicerca with RESULT_OK; Robolectric does not hand that result to
		// Poste by itself, so receiveResult delivers it and the list then reloads showing RR9.
		assertEquals(Activity.RESULT_OK, shadowOf(ricerca).getResultCode());
		shadowOf(poste).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(1, lista(poste).getCount());
		assertEquals("RR9", ((TextView) lista(poste).getChildAt(0).findViewById(R.id.riga1)).getText().toString());
	}
}
