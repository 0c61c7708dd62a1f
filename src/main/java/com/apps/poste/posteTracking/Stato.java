/*
 * Shows a status text fetched from a web page, with a banner ad and a JavaScript-enabled web view,
 * and closes itself when there is no data connection. onCreate builds the views and messages and
 * then starts AddStringTask, which downloads the page in the background and posts the first
 * paragraph's text back to the screen. Leaving goes through onKeyDown, which is reached both by a
 * real back press and by the synthetic back events sent on a missing connection.
 */
package com.apps.poste.posteTracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Stato extends Activity
{
	/**
	 * Hidden either when the web view finishes a page or when the status text arrives.
	 */
	private ProgressBar mProgress;
	private static final String MY_PREFERENCES = "MyPref" ; 
	private WebView mWebView;
	private TextView stat;
	private static String link;
	private Toast toast;
	private Toast toast2;
	
	@Override
	@SuppressLint("NewApi") public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.state); //senza .xml

		mProgress = (ProgressBar) findViewById(R.id.progressBar);
		
		// Both messages are built once here so the background task can reuse them.
		toast = Toast.makeText(this, "Impossibile completare l'azione senza una connessione dati", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER,0,0);
		
		toast2 = Toast.makeText(this, "Errore", Toast.LENGTH_LONG);
		toast2.setGravity(Gravity.CENTER,0,0);
		
		AdView mAdView = (AdView) findViewById(R.id.adview);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		stat = (TextView) findViewById(R.id.dettagliCondizioni);
		mWebView = (WebView) findViewById(R.id.sito);
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    
	    // without a connection, leave the screen as if back was pressed
	    if(!isConnected(this))
	    	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	   
	    mWebView.setWebChromeClient(new WebChromeClient());
	    
	    // Every navigation stays inside the web view: the URL is loaded here and true tells the
	    // web view not to handle it itself.
	    mWebView.setWebViewClient(new WebViewClient() {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url){
	    	view.loadUrl(url);
	    	return true;
	    }
	    	
	    @Override
		public void onPageFinished(WebView view, String url)
		{
			mProgress.setVisibility(View.INVISIBLE);
		}
	});
	  
	new AddStringTask().execute();
  }
	
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
	  // Any back press records RESULT_OK with no data intent and finishes the activity.
	  if ((keyCode == KeyEvent.KEYCODE_BACK))
	  {
		  setResult(RESULT_OK,null);
		  this.finish();
	  }
	  
	  return super.onKeyDown(keyCode,event);
  }
  
  /**
   * Returns true only if a Wi-Fi or mobile network record exists and its state is CONNECTED; a
   * null record counts as not connected, and no other network type is checked.
   */
  private boolean isConnected(Context context)
  {
	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	android.net.NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	android.net.NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	
	android.net.NetworkInfo.State wi= null,mo =null;
	
	if(wifi!=null)
		wi = wifi.getState();
	
	if(mobile!=null)
		mo = mobile.getState();
	if((mobile!=null && android.net.NetworkInfo.State.CONNECTED.equals(mo)) || (wifi!=null && android.net.NetworkInfo.State.CONNECTED.equals(wi)))
	{
		return true;
	}
	else
		return false;
  }
  
  class AddStringTask extends AsyncTask<Void,String,Void>
  {
  	@Override
  	protected Void doInBackground(Void... unused)
  	{
  		Document doc;
  		
  		try
  		{
  			// A POST request that waits at most 30 seconds (30*1000 ms) before failing with an
  			// IOException.
  			doc = Jsoup.connect("http://posteapp.example/posteState/stat.html").timeout(30*1000).post();
  		} catch (IOException e) {
  			// Connectivity is checked again to pick the message: with no connection the activity
  			// also leaves, otherwise only the generic error is shown.
  			if(! isConnected(Stato.this))
  			{
  				toast.show();
  				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  			}
  			else
  				toast2.show();
			
  			return null;
  				
  		}
  		  		
  		// Only the text of the first paragraph element of the fetched page is shown; a page without one
  		// only shows the generic error message.
  		final Element e = doc.select("p").first();
  		if(e == null)
  		{
  			toast2.show();
  			return null;
  		}
  		
  		// The text is set through post so the TextView is changed on its own thread; e is final so
  		// the Runnable can capture it.
  		stat.post(new Runnable()
  				{
  					@Override
  					public void run()
  					{
  						stat.setText(e.text());
  						stat.setVisibility(View.VISIBLE);
  						mProgress.setVisibility(View.INVISIBLE);
  					}
  				});
  				
  		return null;
  	}
  	
  	}
}
