package com.solriria.weatherhere.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import resources.Ids;
import resources.Menus;

public class WebViewActivity extends Activity {
    private WebView webView;

    /**
     * Apply window insets using standard Android padding.
     */
    private void applyWindowInsets(FrameLayout container) {
        ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
            // Get insets for system bars, keyboard and display cutout
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

            // Use the maximum of any insets to ensure padding covers all
            int left = Math.max(systemInsets.left, imeInsets.left);
            int top = Math.max(systemInsets.top, imeInsets.top);
            int right = Math.max(systemInsets.right, imeInsets.right);
            int bottom = Math.max(displayCutout.bottom, Math.max(systemInsets.bottom, imeInsets.bottom));

            Log.d(WebViewActivity.class.getSimpleName(), "applyWindowInsets: combined insets L" + left + " T" + top + " R" + right + " B" + bottom);

            v.setPadding(left, top, right, bottom);
            Log.d(WebViewActivity.class.getSimpleName(), "applied padding to container: " + v.getPaddingLeft() + "," + v.getPaddingTop() + "," + v.getPaddingRight() + "," + v.getPaddingBottom());

            return insets;
        });

        // Request insets again once the container has been laid out
        container.post(() -> ViewCompat.requestApplyInsets(container));
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Create WebView programmatically
        webView = new WebView(this);

        // Create container FrameLayout for inset handling
        FrameLayout container = new FrameLayout(this);
        container.setId(android.R.id.content);
        container.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Set the container as content view
        setContentView(container);

        // Apply window insets using standard padding approach
        applyWindowInsets(container);

        final ProgressDialog progressDialog = ProgressDialog.show(WebViewActivity.this, "", "Loading...", true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Nothing to do; cancelling only closes the dialog
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!isFinishing()) progressDialog.show();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try{
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch(final IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });

        String myUrl = getIntent().getStringExtra("url");
        // data holds HTML that is shown directly
        String data = getIntent().getStringExtra("data");
        String myMsg = getIntent().getStringExtra("msg");
        if (myMsg != null && savedInstanceState == null) {
            Toast.makeText(getApplicationContext(), myMsg, Toast.LENGTH_LONG).show();
        }

        if (myUrl == null && data == null) {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Can't find webpage", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        } else if(data == null) {
            Log.d(WebViewActivity.class.getSimpleName(), "loading URL: " + myUrl);
            webView.loadUrl(myUrl);
            return;
        }
        webView.loadData(data, "text/html", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(Menus.webView, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==Ids.closeItem) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
