/*
 * Downloads one page in a background IntentService and returns the text to the requesting activity
 * through a pending result. startDownload builds that result and starts the service;
 * onHandleIntent fetches the URL and reports the outcome under the chosen request code.
 */
package com.solriria.weatherhere.util;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.solriria.weatherhere.WeatherActivity;

import app.io.IOManager;

public class DownloadService extends IntentService {

	public DownloadService() {
		super("DownloadService");
	}
	
	
	public static void startDownload(WeatherActivity context, String title, String url, boolean silent, int requestCode) {
		if (!silent) context.setUpdating("dialog", true);
		final Intent notifyIntent = new Intent();
		notifyIntent.putExtra("title", title);
		// FLAG_CANCEL_CURRENT drops an earlier pending result for the same request code, so only
		// the latest download reports back, with its title extra.
		PendingIntent pendingResult = context.createPendingResult(requestCode, notifyIntent, 
				PendingIntent.FLAG_CANCEL_CURRENT);
		
		final Intent i = new Intent(context, DownloadService.class);
		i.putExtra("url", url);
		i.putExtra("onResult", pendingResult);
		try {
			context.startService(i);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getExtras() == null) return;
		final PendingIntent pendingIntent = intent.getExtras().getParcelable("onResult");
		final String result = IOManager.fetchWebPage(intent.getExtras().getString("url"));
		final Intent data = new Intent().putExtra("text", result);
		try {
			// Non-empty text gives RESULT_OK, while null or empty text gives RESULT_CANCELED; the
			// "text" extra is merged into the pending result's intent alongside the title.
			if (pendingIntent != null)
				pendingIntent.send(this, result != null && result.length() > 0 ? 
						Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
		
	}

}
