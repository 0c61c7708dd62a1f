/*
 * Shows the tracking result for the code passed in the "link" extra. It checks connectivity, sets
 * up ads and a JavaScript-enabled WebView, then runs AddStringTask off the main thread. That task
 * fetches the search page with Jsoup. If the HTML lacks "error", the same URL is loaded into the
 * WebView on the UI thread; otherwise it toasts "Codice non trovato!" and simulates a back press.
 * Every back press sets RESULT_OK and finishes, which makes Poste rebuild its list.
 */
package com.apps.poste.posteTracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PosteRicerca extends Activity {
	private WebView mWebView;
	/**
	 * Static so that the static indirizzoRicerca can read it; each onCreate overwrites it with the
	 * new code.
	 */
	private static String link;
	@SuppressWarnings("unused")
	private static final String MY_PREFERENCES = "MyPref";
	private Toast toast;
	private Toast toast2;
	private ProgressBar mProgress;
	private InterstitialAd interstitial;


	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tele);
		Intent intent = getIntent();
		link = intent.getStringExtra("link");
		setTitle("Spedizione: " + link);
		mProgress = (ProgressBar) findViewById(R.id.progressBar);
		toast = Toast.makeText(this, "Impossibile completare l'azione senza una connessione dati", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast2 = Toast.makeText(this, "Errore", Toast.LENGTH_LONG);
		toast2.setGravity(Gravity.CENTER, 0, 0);
		AdView adView = (AdView) this.findViewById(R.id.adview);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		interstitial = new InterstitialAd(this);
		interstitial.loadAd(adRequest);
		mWebView = (WebView) findViewById(R.id.sito);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		// When offline, a synthetic back-key event goes through onKeyDown, which sets the result
		// and finishes; the rest of onCreate still runs.
		if(isConnected(this) == false) {
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			
		}


		// mywebclient e chromeclient servono per evitare che il browser predefinito del sistema continui
		// a funzionare anche se viene chiusa l'activity corrente
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient() {
			// Loads every link inside this WebView instead of handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			// Hides the progress bar once any page finishes loading.
			public void onPageFinished(WebView view, String url) {
				mProgress.setVisibility(View.INVISIBLE);
			}
		});
		new AddStringTask().execute();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Any back press, whether real or synthetic, returns RESULT_OK, so Poste rebuilds its list
		// each time this screen closes that way.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(Activity.RESULT_OK, null);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("NewApi")
	class AddStringTask extends AsyncTask<Void, String, Void> {
		@Override
		protected Void doInBackground(Void... unused) {
			Document docs;
			try {
				
				// This fetch only decides whether the code was found; on success the WebView loads
				// the same address again to display it. The timeout is 50000 ms.
				docs = Jsoup.connect(indirizzoRicerca()).timeout(50000).get();

			} catch (IOException e) {
				
				// A failed fetch is reported as missing connectivity, which also closes the
				// screen, or otherwise as a generic "Errore" toast.
				if(isConnected(PosteRicerca.this) == false) {
					toast.show();
					dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					return null;
				}
				toast2.show();
				return null;
			}
			// The check looks for "error" anywhere in the page's full HTML, tags included.
			if(!docs.toString().contains("error")) {
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(indirizzoRicerca());
				}
			});
			}else {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable(){
				     @Override
				     public void run() {
				        Toast crono = Toast.makeText(PosteRicerca.this, "Codice non trovato!", Toast.LENGTH_LONG);
				        crono.show();
				     }
				});
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
			return null;

		}
		
	}
		/**
		 * Posts to the address in link and shows only the shipment-status table in the WebView, or
		 * toasts and goes back when the page says the information is not yet available.
		 */
		class Pacchi extends
		AsyncTask<Void, String, Void> {
			@Override
			protected Void doInBackground(Void... unused) {
				Document doc;
				try {
					doc = Jsoup
							.connect(
									link)
									.timeout(30000).post();
				} catch (IOException e1) {
					if(isConnected(PosteRicerca.this) == false) {
						toast.show();
						dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
						return null;
					}
					toast2.show();
					return null;
				}
				if (!doc.toString().contains("Informazione non ancora disponibile")) {
					
					// Keeps the index of the last matching table; for example, with matches at
					// positions 1 and 3, indice ends as 3. If nothing matches it stays 0, the
					// first table.
					Elements tabelle = doc.select("table[border=0]");
					// usa l'ultima tabella che contiene lo stato della spedizione
					int indice = 0;
					for (int i = 0; i < tabelle.size(); i++) {
						if (tabelle.get(i).toString().contains("Stato della spedizione")) {
							indice = i;
						}
					}
					Element uno = tabelle.get(indice);
					String el = uno.toString();
					mWebView.loadDataWithBaseURL(null, el, "text/html", "utf-8", null); 
				} else {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable(){
					     @Override
					     public void run() {
					    	 Toast crono = Toast.makeText(PosteRicerca.this, "Codice non trovato!", Toast.LENGTH_LONG);
								crono.show();
					     }
					});
					
					dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
				return null;
			}
		}

	/**
	 * Builds the search URL with the code form-encoded; for example, "AB 12" becomes "AB+12". A
	 * null code becomes the text "null". UTF-8 is always supported, so the catch only converts the
	 * checked exception into an unchecked one.
	 */
	private static String indirizzoRicerca() {
		try {
			return "http://tracking-backend.example/posteapp/search.php?numero_spedizione="
					+ URLEncoder.encode(String.valueOf(link), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns true only if the mobile or Wi-Fi network reports CONNECTED; other network types are
	 * not consulted.
	 */
	private boolean isConnected(Context ctx) {
		
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo.State mobile = null;
		
		NetworkInfo.State wifi = null;

		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mobileInfo != null)
			mobile = mobileInfo.getState();
		if (wifiInfo != null)
			wifi = wifiInfo.getState();

		if ((mobileInfo != null && NetworkInfo.State.CONNECTED.equals(mobile)) || (wifiInfo != null && NetworkInfo.State.CONNECTED.equals(wifi))) {
			return true;
		}

		return false;
	
	
	}
	/**
	 * Shows the interstitial only once it has finished loading; otherwise it does nothing.
	 */
	public void displayInterstitial() {
	    if (interstitial.isLoaded()) {
	      interstitial.show();
	    }
	}
	
}
