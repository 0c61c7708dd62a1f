/*
 * Lists app names from the nomi_app string array and, on a tap, opens the store's details page for
 * the package at the same position in pacchetti_app, so the two arrays must have the same length
 * and order.
 */
package com.apps.poste.posteTracking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Le app dell'autore: un tocco apre la pagina dello store dell'app scelta.
 */
public class App extends Activity {
	private ListView lista;
	private String[] pacchetti;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app);
		pacchetti = getResources().getStringArray(R.array.pacchetti_app);
		lista = (ListView) findViewById(R.id.listaApp);
		lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.nomi_app)));
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position indexes pacchetti directly, so a name with no matching
				// package entry would throw ArrayIndexOutOfBoundsException here.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + pacchetti[position])));
			}
		});
	}
}
