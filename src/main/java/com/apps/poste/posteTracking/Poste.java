/*
 * Lets the user enter a tracking code with an optional description, opens PosteRicerca for that
 * code, and keeps every searched code as a key in the private preferences file "MyPref", with its
 * description as the value. The saved pairs are turned into SingoloPreferito objects, then into
 * row maps shown by a SimpleAdapter. Tapping a row searches that code again. Long-pressing a row
 * offers to delete it. The same list build runs in onCreate, in onActivityResult after a search
 * returns RESULT_OK, and in creaLista after a delete or a full clear. Intro shows a one-time
 * dialog, guarded by a flag kept in a separate preferences file.
 */
package com.apps.poste.posteTracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Poste extends Activity {
	private String contenutoAlert = "Novità della versione 3.3.0.5:\n- Bug fixed.";
	private Button buttonInvio;
	private AutoCompleteTextView spedizione;
	private AutoCompleteTextView descr;
	private Toast avviso;
	private Toast crono;
	/**
	 * Name of the preferences file holding the saved searches: each key is a tracking code and
	 * each value its description. Saving, deleting, clearing and every list build all go through
	 * this name.
	 */
	private static final String MY_PREFERENCES = "MyPref";
	/**
	 * Filled in the same pass over the map's keys, so cont[i] is a code and de[i] is the
	 * description stored under it.
	 */
	private String[] cont;
	private String[] de;
	private Map<String, String> Contenuto;
	private SingoloPreferito[] tuttoCompreso;
	private ListView Lista;
	private ArrayList<SingoloPreferito> listVisual;
	private AlertDialog.Builder alertAvvio;
	private String titoloAlert = "Grazie per aver scelto Poste Dove Quando";
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, Object>> dirList;
	/**
	 * Separate file for the intro flags, so the "Cancella ricerche" clear of MyPref does not bring
	 * the intro dialog back.
	 */
	private static final String MY_PREFERENCES_INTRO = "MyIntro2";
	/**
	 * onActivityResult rebuilds the screen only when this code comes back together with RESULT_OK.
	 */
	protected static final int CREATE_REQUEST_CODE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		alertAvvio = new AlertDialog.Builder(this);
		// Non-cancelable, so the intro dialog can only be closed with its OK button.
		alertAvvio.setCancelable(false);
		// Must run after alertAvvio is assigned, because Intro configures and shows that builder.
		Intro();
		AdView adView = (AdView) this.findViewById(R.id.adview);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		buttonInvio = (Button) findViewById(R.id.button1);
		spedizione = (AutoCompleteTextView) findViewById(R.id.cod_sped);
		descr  = (AutoCompleteTextView) findViewById(R.id.desc_sped);
		Lista = (ListView) findViewById(R.id.pref);
		buttonInvio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty code neither saves nor navigates; an empty description is allowed and
				// is stored as an empty string.
				if (!spedizione.getText().toString().equals("")) {
					Intent intent = new Intent(Poste.this, PosteRicerca.class);
					intent.putExtra("link", spedizione.getText().toString());
					// Saved before launching. putString on an existing code overwrites its
					// description, so searching the same code twice leaves a single entry.
					savePreferencesData(spedizione.getText().toString(), descr.getText().toString());
					startActivityForResult(
							intent, CREATE_REQUEST_CODE);
				} else {
					avviso = Toast.makeText(Poste.this,
							"Nessun codice inserito", Toast.LENGTH_LONG);
					avviso.show();
				}
			}
		});


		SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		Contenuto = new HashMap<String, String>();
		// getAll returns every entry in MyPref; the cast expects all values to be strings, which
		// is what savePreferencesData writes.
		Contenuto = (Map<String, String>) prefs.getAll();
		// With no saved codes, no adapter, click listener or context menu is set up, so the list
		// stays empty.
		if (Contenuto.size() > 0) {
			cont = new String[Contenuto.size()];
			de = new String[Contenuto.size()];
			int indice = 0;
			// Rows follow the map's iteration order; nothing here sorts them or keeps the order in
			// which codes were saved.
			Iterator<String> myIterator = Contenuto.keySet().iterator();
			while (myIterator.hasNext()) {
				String key = myIterator.next();
				cont[indice] = key;
				de[indice] = Contenuto.get(key);
				indice++;
			}
			
			
			tuttoCompreso = new SingoloPreferito[cont.length];


			for (int i = 0; i < Contenuto.size(); i++) {

				tuttoCompreso[i] = new SingoloPreferito(cont[i], de[i]);

			}
			listVisual = new ArrayList<SingoloPreferito>();
			for (int i = 0; i < tuttoCompreso.length; i++) {
				listVisual.add(tuttoCompreso[i]);
			}
			// Each row map uses the keys "codice" and "descrizione", matching the from array, so
			// SimpleAdapter binds the code to riga1 and the description to riga2.
			dirList = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < listVisual.size(); i++) {
				SingoloPreferito preferito = listVisual.get(i);
				HashMap<String, Object> riga = new HashMap<String, Object>();
				riga.put("codice", preferito.getCodice());
				riga.put("descrizione", preferito.getDescrizione());

				dirList.add(riga);
			}

			String[] from = new String[] { "codice", "descrizione" };
			adapter = new SimpleAdapter(
					getApplicationContext(), dirList, // la List<HashMap<String, Object>>
					R.layout.rowpref, // il file xml che descrive una riga
					from, // matrice di nomi di chiavi mappate
					new int[] { R.id.riga1, R.id.riga2 }); // matrice degli id dei controlli
			Lista.setAdapter(adapter);
			registerForContextMenu(Lista);
			Lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The row item is the HashMap built above; its text looks like
					// "{descrizione=Libri, codice=AB123}". Splitting on "codice=" gives "AB123}"
					// as the second piece, and dropping the last character leaves "AB123".
					String tes = parent.getItemAtPosition(position).toString();
					String[] numero = tes.split("codice=");
					String numero1 = numero[1];
					String numero2 = numero1.substring(0, numero1.length() - 1);

					Intent intent = new Intent(Poste.this, PosteRicerca.class);
					intent.putExtra("link", numero2);
					startActivityForResult(
							intent, CREATE_REQUEST_CODE);
				}

			});
		}
	}

	/**
	 * Uses the same text extraction as the row click to put the code in the menu header, then
	 * offers a single "Elimina" item with id 0.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.pref) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			String tes = adapter.getItem(info.position).toString();
			String[] numero = tes.split("codice=");
			String numero1 = numero[1];
			String numero2 = numero1.substring(0, numero1.length() - 1);

			menu.setHeaderTitle("Clicca per eliminare il codice:\n" + numero2);
			menu.add(Menu.NONE, 0, Menu.NONE, "Elimina");

		}
	}
	/**
	 * Removes the preference whose key equals the extracted code and commits it synchronously.
	 * creaLista then rebuilds the adapter so the deleted row disappears.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		String tes = adapter.getItem(info.position).toString();
		String[] numero = tes.split("codice=");
		String numero1 = numero[1];
		String numero2 = numero1.substring(0, numero1.length() - 1);
		SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(numero2);
		editor.commit();
		creaLista();
		Lista.refreshDrawableState();
		crono = Toast.makeText(Poste.this, "Codice "+numero2+" rimosso dalle ricerche recenti", Toast.LENGTH_LONG);
		crono.show();
		return true;
	}

	/**
	 * Runs when PosteRicerca finishes, which sets RESULT_OK on back. The layout is inflated again,
	 * so every view reference and listener is looked up and attached anew; the old references
	 * would point at discarded views. The list is then rebuilt so a newly saved code appears.
	 * Intro is not repeated here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CREATE_REQUEST_CODE && resultCode == RESULT_OK) {
			setContentView(R.layout.activity_main);
			AdView adView = (AdView) this.findViewById(R.id.adview);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			buttonInvio = (Button) findViewById(R.id.button1);
			spedizione = (AutoCompleteTextView) findViewById(R.id.cod_sped);
			descr  = (AutoCompleteTextView) findViewById(R.id.desc_sped);
			buttonInvio.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!spedizione.getText().toString().equals("")) {
						Intent intent = new Intent(Poste.this, PosteRicerca.class);
						intent.putExtra("link", spedizione.getText().toString());
						savePreferencesData(spedizione.getText().toString(), descr.getText().toString());
						startActivityForResult(
								intent, CREATE_REQUEST_CODE);
					} else {
						avviso = Toast.makeText(Poste.this,
								"Nessun codice inserito", Toast.LENGTH_LONG);
						avviso.show();
					}
				}
			});
			Lista = (ListView) findViewById(R.id.pref);

			SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			Contenuto = new HashMap<String, String>();
			Contenuto = (Map<String, String>) prefs.getAll();
			if (Contenuto.size() > 0) {
				cont = new String[Contenuto.size()];
				de = new String[Contenuto.size()];
				int indice = 0;
				Iterator<String> myIterator = Contenuto.keySet().iterator();
				while (myIterator.hasNext()) {
					String key = myIterator.next();
					cont[indice] = key;
					de[indice] = Contenuto.get(key);
					indice++;
				}
				tuttoCompreso = new SingoloPreferito[cont.length];


				for (int i = 0; i < Contenuto.size(); i++) {

					tuttoCompreso[i] = new SingoloPreferito(cont[i], de[i]);

				}
				listVisual = new ArrayList<SingoloPreferito>();
				for (int i = 0; i < tuttoCompreso.length; i++) {
					listVisual.add(tuttoCompreso[i]);
				}
				dirList = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < listVisual.size(); i++) {
					SingoloPreferito preferito = listVisual.get(i);
					HashMap<String, Object> riga = new HashMap<String, Object>();
					riga.put("codice", preferito.getCodice());
					riga.put("descrizione", preferito.getDescrizione());

					dirList.add(riga);
				}

				String[] from = new String[] { "codice", "descrizione" };
				adapter = new SimpleAdapter(
						getApplicationContext(), dirList, // la List<HashMap<String, Object>>
						R.layout.rowpref, // il file xml che descrive una riga
						from, // matrice di nomi di chiavi mappate
						new int[] { R.id.riga1, R.id.riga2 }); // matrice degli id dei controlli
				Lista.setAdapter(adapter);
				registerForContextMenu(Lista);
				Lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String tes = parent.getItemAtPosition(position).toString();
						String[] numero = tes.split("codice=");
						String numero1 = numero[1];
						String numero2 = numero1.substring(0, numero1.length() - 1);

						Intent intent = new Intent(Poste.this, PosteRicerca.class);
						intent.putExtra("link", numero2);
						startActivityForResult(
								intent, CREATE_REQUEST_CODE);
					}

				});
			}

		}
	}

	/**
	 * Rebuilds the adapter from MyPref. Unlike the other two list builds it has no size check, so
	 * an empty file produces an empty adapter, which blanks the list after a clear. It does not
	 * attach click or context-menu listeners and relies on those already set on the ListView.
	 */
	private void creaLista() {
		Lista = (ListView) findViewById(R.id.pref);

		SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		Contenuto = new HashMap<String, String>();
		Contenuto = (Map<String, String>) prefs.getAll();
		cont = new String[Contenuto.size()];
		de = new String[Contenuto.size()];
		int indice = 0;
		Iterator<String> myIterator = Contenuto.keySet().iterator();
		while (myIterator.hasNext()) {
			String key = myIterator.next();
			cont[indice] = key;
			de[indice] = Contenuto.get(key);
			indice++;
		}
		tuttoCompreso = new SingoloPreferito[cont.length];


		for (int i = 0; i < Contenuto.size(); i++) {

			tuttoCompreso[i] = new SingoloPreferito(cont[i], de[i]);

		}
		listVisual = new ArrayList<SingoloPreferito>();
		for (int i = 0; i < tuttoCompreso.length; i++) {
			listVisual.add(tuttoCompreso[i]);
		}
		dirList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < listVisual.size(); i++) {
			SingoloPreferito preferito = listVisual.get(i);
			HashMap<String, Object> riga = new HashMap<String, Object>();
			riga.put("codice", preferito.getCodice());
			riga.put("descrizione", preferito.getDescrizione());

			dirList.add(riga);
		}

		String[] from = new String[] { "codice", "descrizione" };
		adapter = new SimpleAdapter(
				getApplicationContext(), dirList, // la List<HashMap<String, Object>>
				R.layout.rowpref, // il file xml che descrive una riga
				from, // matrice di nomi di chiavi mappate
				new int[] { R.id.riga1, R.id.riga2 }); // matrice degli id dei controlli
		Lista.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Adds three untitled-id entries whose actions are inline listeners: another activity, a
	 * status screen, and clearing all saved searches.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("My apps").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(Poste.this, App.class);
				startActivity(intent);
				return true;
			}
		});
		menu.add("Stato").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startActivity(new Intent(Poste.this, Stato.class));
				return true;
			}
		});
		menu.add("Cancella ricerche").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Clears only MyPref; the intro flags in MyIntro2 are untouched.
				SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.clear();
				editor.commit();
				creaLista();
				Lista.refreshDrawableState();
				crono = Toast.makeText(Poste.this, "Ricerche recenti eliminate",Toast.LENGTH_LONG);
				crono.show();
				return true;
			}
		});
		return true;
	}


	/**
	 * Writes one code-to-description pair and commits synchronously, so the entry is stored before
	 * PosteRicerca starts.
	 */
	public void savePreferencesData(String key, String value) {
		SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value).commit();
	}
	/**
	 * The removals of the older "info" flags are written only by the commit inside the branch
	 * below, so they are stored only on the run that shows the dialog.
	 */
	public void Intro() {
		SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES_INTRO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("info");
		editor.remove("info1");
		editor.remove("info2");
		editor.remove("info3");
		editor.remove("info4");
		editor.remove("info5");
		editor.remove("info6");
		// The dialog appears only while "info7" is absent. The flag is written right after
		// showing, so it is shown once per install or data reset.
		if(!prefs.contains("info7")) {
			alertAvvio.setTitle(titoloAlert).setIcon(R.drawable.log2);
			alertAvvio.setMessage(contenutoAlert);
			alertAvvio.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The positive button closes the dialog on its own; this handler only sets the
					// builder's cancelable flag again.
					alertAvvio.setCancelable(false);
				}
			});
			AlertDialog alert = alertAvvio.create();
			alert.show();
			editor.putBoolean("info7", true).commit();
		}
	}

}
