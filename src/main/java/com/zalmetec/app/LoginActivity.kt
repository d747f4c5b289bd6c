/*
 * Runs the sign-in screen, with a login panel and a register panel in one layout that are toggled
 * by visibility. A WebView loads a session-check page on start and also handles guest login. Login
 * and registration post JSON with OkHttp on a background thread, and their callbacks parse the
 * reply on the UI thread to move on or to toast the server's error. Every path into the app goes
 * through goToMain, which starts the push service only for a positive user id and then finishes
 * this activity.
 */
package com.zalmetec.app

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Native login + registration.
 *
 * • Login form posts to MobileLogin.php (JSON API, no WebView).
 * • After login we start TnwPushService directly with the user_id from the response.
 * • Registration posts to MobileRegister.php and then shows a verification notice.
 * • Legal pages are native bottom sheets; Guest button loads MobileGuestLogin.php.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * One client is shared by the login and registration calls, and enqueue delivers their
     * callbacks off the main thread.
     */
    private val http = OkHttpClient()
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Its client intercepts redirects to logged-in pages, so a session found by the start-up check
     * or a guest login leads straight into the app.
     */
    private lateinit var loginWebView: WebView
    private lateinit var loginPanel: View
    private lateinit var registerPanel: View

    // Login fields
    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var stayLoggedInCheck: CheckBox
    private lateinit var loginButton: Button
    private lateinit var guestButton: Button
    private lateinit var loginProgress: ProgressBar
    private lateinit var switchToRegister: TextView

    // Register fields
    private lateinit var regUsernameInput: EditText
    private lateinit var regEmailInput: EditText
    private lateinit var regPasswordInput: EditText
    private lateinit var regConfirmInput: EditText
    private lateinit var agreeCheck: CheckBox
    private lateinit var createButton: Button
    private lateinit var successSection: View
    private lateinit var successEmailText: TextView
    private lateinit var switchToLogin: TextView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // WebView used for the session check and guest login
        loginWebView = findViewById(R.id.loginWebView)
        loginWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(loginWebView, true)
        loginWebView.webViewClient = object : WebViewClient() {
            // Returning true cancels the WebView's own navigation. goToMain(-1) then skips the
            // push-service start because -1 is not positive. Every other URL loads normally.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // A logged-in page was reached — enter the app
                if (url.contains("MobileLoading.php") || url.contains("index.php")) {
                    goToMain(-1)
                    return true
                }
                return false
            }
        }
        // Check whether a session already exists
        loginWebView.loadUrl("$BASE/MobileWorldLogin.php?native=1")

        // ── Views ──────────────────────────────────────────────────────────────
        loginPanel          = findViewById(R.id.loginPanel)
        registerPanel       = findViewById(R.id.registerPanel)
        usernameInput       = findViewById(R.id.usernameInput)
        passwordInput       = findViewById(R.id.passwordInput)
        stayLoggedInCheck   = findViewById(R.id.stayLoggedInCheck)
        loginButton         = findViewById(R.id.loginButton)
        guestButton         = findViewById(R.id.guestButton)
        loginProgress       = findViewById(R.id.loginProgress)
        switchToRegister    = findViewById(R.id.switchToRegister)
        regUsernameInput    = findViewById(R.id.regUsernameInput)
        regEmailInput       = findViewById(R.id.regEmailInput)
        regPasswordInput    = findViewById(R.id.regPasswordInput)
        regConfirmInput     = findViewById(R.id.regConfirmInput)
        agreeCheck          = findViewById(R.id.agreeCheck)
        createButton        = findViewById(R.id.createButton)
        successSection      = findViewById(R.id.successSection)
        successEmailText    = findViewById(R.id.successEmailText)
        switchToLogin       = findViewById(R.id.switchToLogin)

        // ── Panel switches ─────────────────────────────────────────────────────
        switchToRegister.setOnClickListener { showRegister() }
        switchToLogin.setOnClickListener    { showLogin() }

        // ── Login ──────────────────────────────────────────────────────────────
        loginButton.setOnClickListener { doLogin() }
        // Guest login reuses the WebView, so entering the app depends on the redirect caught in
        // shouldOverrideUrlLoading.
        guestButton.setOnClickListener {
            loginWebView.loadUrl("$BASE/MobileGuestLogin.php")
        }

        // ── Register ───────────────────────────────────────────────────────────
        agreeCheck.setOnCheckedChangeListener { _, checked -> createButton.isEnabled = checked }
        // The checkbox listener on the line above enables the create button only while the
        // agreement box is checked, and setLoading applies the same rule.
        createButton.setOnClickListener { doRegister() }

        // ── Legal sheets (native — no WebView) ────────────────────────────────
        findViewById<MaterialButton>(R.id.rulesButton).setOnClickListener {
            LegalSheetFragment.show(supportFragmentManager, "rules")
        }
        findViewById<MaterialButton>(R.id.privacyButton).setOnClickListener {
            LegalSheetFragment.show(supportFragmentManager, "privacy")
        }
    }

    // ── Panel helpers ──────────────────────────────────────────────────────────

    private fun showRegister() {
        // Only one panel is visible at a time, and showLogin reverses this.
        loginPanel.visibility    = View.GONE
        registerPanel.visibility = View.VISIBLE
    }

    private fun showLogin() {
        registerPanel.visibility = View.GONE
        loginPanel.visibility    = View.VISIBLE
    }

    // ── Login ──────────────────────────────────────────────────────────────────

    private fun doLogin() {
        // The username is trimmed, but the password is sent exactly as typed, so leading or
        // trailing spaces stay part of it.
        val username = usernameInput.text.toString().trim()
        val password = passwordInput.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            toast("Please enter your username and password")
            return
        }
        hideKeyboard()
        // Disabling the buttons here keeps a second tap from queuing a duplicate request until a
        // callback calls setLoading(false).
        setLoading(true)

        // The request body looks like {"username":"u1","password":"…","stay":true}, where stay
        // mirrors the checkbox.
        val body = JSONObject().apply {
            put("username", username)
            put("password", password)
            put("stay", stayLoggedInCheck.isChecked)
        }.toString().toRequestBody(JSON_TYPE)

        http.newCall(Request.Builder().url("$BASE/MobileLogin.php").post(body).build())
            .enqueue(object : Callback {
                // This runs only on transport failures. An HTTP error status still arrives in
                // onResponse and is handled by the JSON parsing there.
                override fun onFailure(call: Call, e: IOException) = runOnUiThread {
                    setLoading(false); toast("Network error. Check your connection.")
                }
                override fun onResponse(call: Call, response: Response) {
                    // The body is read on the background thread. A null body becomes "", which
                    // JSONObject rejects, so it ends in the catch below.
                    val raw = response.body?.string() ?: ""
                    // Copy the session cookies into the WebView CookieManager
                    response.headers("Set-Cookie").forEach { cookie ->
                        CookieManager.getInstance().setCookie(BASE, cookie)
                    }
                    // flush writes the copied cookies to storage before the UI thread moves on to
                    // the next screen.
                    CookieManager.getInstance().flush()
                    // View changes and toasts must run on the main thread, so all handling of the
                    // reply is posted there.
                    runOnUiThread {
                        setLoading(false)
                        try {
                            val json = JSONObject(raw)
                            // optBoolean returns false when "success" is missing, so any reply
                            // without it counts as a failure.
                            if (json.optBoolean("success")) {
                                // A missing user_id yields -1, so login still proceeds, but
                                // goToMain skips the push service.
                                val uid = json.optInt("user_id", -1)
                                goToMain(uid)
                            } else {
                                toast(json.optString("error", "Login failed"))
                            }
                        } catch (_: Exception) {
                            // This catches bodies that are not JSON, for example an HTML error
                            // page or the empty string from a null body.
                            toast("Unexpected response from server")
                        }
                    }
                }
            })
    }

    // ── Registration ───────────────────────────────────────────────────────────

    private fun doRegister() {
        val username = regUsernameInput.text.toString().trim()
        val email    = regEmailInput.text.toString().trim()
        val password = regPasswordInput.text.toString()
        val confirm  = regConfirmInput.text.toString()
        // The checks run in order. Empty fields are reported before a mismatch, and an empty
        // confirm with password "abc" is caught as "Passwords do not match".
        when {
            username.isEmpty() || email.isEmpty() || password.isEmpty() -> {
                toast("Please fill in all fields"); return
            }
            password != confirm -> { toast("Passwords do not match"); return }
        }
        hideKeyboard()
        setLoading(true)

        val body = JSONObject().apply {
            put("username", username)
            put("email",    email)
            put("password", password)
        }.toString().toRequestBody(JSON_TYPE)

        http.newCall(Request.Builder().url("$BASE/MobileRegister.php").post(body).build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = runOnUiThread {
                    setLoading(false); toast("Network error.")
                }
                override fun onResponse(call: Call, response: Response) {
                    // This is handled the same way as login, except that no cookies are copied and
                    // no navigation follows.
                    val raw = response.body?.string() ?: ""
                    runOnUiThread {
                        setLoading(false)
                        try {
                            val json = JSONObject(raw)
                            if (json.optBoolean("success")) {
                                // The email shown is the trimmed local value captured before the
                                // request, not one returned by the server.
                                showRegistrationSuccess(email)
                            } else {
                                toast(json.optString("error", "Registration failed"))
                            }
                        } catch (_: Exception) {
                            toast("Unexpected response from server")
                        }
                    }
                }
            })
    }

    /**
     * The form inputs and the create button are hidden while switchToLogin is left alone, so it
     * still works after a successful registration.
     */
    private fun showRegistrationSuccess(email: String) {
        regUsernameInput.visibility = View.GONE
        regEmailInput.visibility    = View.GONE
        regPasswordInput.visibility = View.GONE
        regConfirmInput.visibility  = View.GONE
        agreeCheck.visibility       = View.GONE
        createButton.visibility     = View.GONE
        successSection.visibility   = View.VISIBLE
        successEmailText.text = "We sent a verification link to $email — click it to activate your account, then log in."
    }

    // ── Navigation ─────────────────────────────────────────────────────────────

    private fun goToMain(userId: Int) {
        // Only positive ids start the push service. The -1 from the WebView redirect path or from
        // a missing user_id skips it.
        if (userId > 0) {
            TnwPushService.start(this, userId)
        }
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this activity from the back stack, so Back from the main screen does
        // not return to the login form.
        finish()
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private fun setLoading(loading: Boolean) {
        // One progress bar serves both panels, so the same indicator shows during login and during
        // registration.
        loginProgress.visibility = if (loading) View.VISIBLE else View.GONE
        loginButton.isEnabled    = !loading
        // The checkbox is checked again here so that ending a load never enables Create while the
        // agreement box is unchecked.
        createButton.isEnabled   = !loading && agreeCheck.isChecked
    }

    private fun hideKeyboard() {
        // Nothing happens when no view has focus, because there is then no window token to pass.
        currentFocus?.let {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Toasts use the long duration because server error texts can be longer than the fixed
     * prompts.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    companion object {
        /** The site, read by every screen and the push service: system property tnw.base, else the live site. */
        val BASE: String = System.getProperty("tnw.base") ?: "https://www.sample-site.example/mobile"
    }
}
