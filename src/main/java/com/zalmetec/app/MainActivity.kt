package com.zalmetec.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.zalmetec.app.LoginActivity.Companion.BASE

/**
 * The logged-in site in a WebView. Login copied the session cookies into CookieManager, so the
 * pages load as the logged-in user (or the guest).
 */
class MainActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Links and redirects stay in the app instead of opening a browser
            webViewClient = WebViewClient()
            loadUrl("$BASE/MobileLoading.php")
        }
    }
}
