package com.zalmetec.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView

import SiteServer

import com.zalmetec.app.LoginActivity.Companion.BASE

import java.net.URI

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var site: SiteServer

    @Before fun startSite() { site = SiteServer(URI(BASE).port) }
    @After fun stopSite() = site.stop()

    // ── Helpers ────────────────────────────────────────────────────────────────

    private fun launch(): LoginActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the OkHttp callback has posted its result. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            idle()
        }
    }

    private fun waitForToast(text: String) = waitFor("toast '$text'") { ShadowToast.getTextOfLatestToast() == text }

    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun Activity.visibility(id: Int) = findViewById<View>(id).visibility

    /** What the site itself does: a new account, or a queued push. */
    private fun sitePost(page: String, json: String) = OkHttpClient().newCall(
        Request.Builder().url("$BASE/$page").post(json.toRequestBody("application/json".toMediaType())).build()
    ).execute().close()

    private fun LoginActivity.register(username: String, email: String) {
        click(R.id.switchToRegister)
        type(R.id.regUsernameInput, username)
        type(R.id.regEmailInput, email)
        type(R.id.regPasswordInput, "secret 1")
        type(R.id.regConfirmInput, "secret 1")
        findViewById<CheckBox>(R.id.agreeCheck).isChecked = true
        click(R.id.createButton)
    }

    private fun LoginActivity.logIn(username: String, password: String) {
        type(R.id.usernameInput, username)
        type(R.id.passwordInput, password)
        click(R.id.loginButton)
    }

    private fun assertEntersMain(activity: Activity) {
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    // ── Jobs ───────────────────────────────────────────────────────────────────

    @Test fun launcherShowsLoginPanelAndChecksSession() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.visibility(R.id.loginPanel))
        assertEquals(View.GONE, activity.visibility(R.id.registerPanel))
        val webView = activity.findViewById<WebView>(R.id.loginWebView)
        assertEquals("$BASE/MobileWorldLogin.php?native=1", shadowOf(webView).lastLoadedUrl)
    }

    @Test fun sessionRedirectEntersMainWithoutPush() {
        for (page in listOf("MobileLoading.php", "index.php")) {
            val activity = launch()
            val webView = activity.findViewById<WebView>(R.id.loginWebView)
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "$BASE/$page"))
            assertEntersMain(activity)
            assertNull(shadowOf(app).nextStartedService)
        }
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.loginWebView)
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "$BASE/MobileWorldLogin.php"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    @Test fun legalSheetsShowParsedTextAndClose() {
        val activity = launch()
        for ((button, title, phrase) in listOf(
            Triple(R.id.rulesButton, R.string.rules_title, "Be kind."),
            Triple(R.id.privacyButton, R.string.privacy_title, "What we keep.")
        )) {
            activity.click(button)
            val sheet = activity.supportFragmentManager.findFragmentByTag("legal") as LegalSheetFragment
            val view = sheet.requireView()
            assertEquals(activity.getString(title), view.findViewById<TextView>(R.id.legalTitle).text.toString())
            val content = view.findViewById<TextView>(R.id.legalContent).text.toString()
            assertTrue(content, content.contains(phrase) && !content.contains("<"))
            view.findViewById<View>(R.id.legalCloseBtn).performClick()
            idle()
            assertNull(activity.supportFragmentManager.findFragmentByTag("legal"))
        }
    }

    @Test fun panelsSwitchAndAgreeEnablesCreate() {
        val activity = launch()
        activity.click(R.id.switchToRegister)
        assertEquals(View.GONE, activity.visibility(R.id.loginPanel))
        assertEquals(View.VISIBLE, activity.visibility(R.id.registerPanel))
        val create = activity.findViewById<View>(R.id.createButton)
        val agree = activity.findViewById<CheckBox>(R.id.agreeCheck)
        assertFalse(create.isEnabled)
        agree.isChecked = true
        assertTrue(create.isEnabled)
        agree.isChecked = false
        assertFalse(create.isEnabled)
        activity.click(R.id.switchToLogin)
        assertEquals(View.VISIBLE, activity.visibility(R.id.loginPanel))
        assertEquals(View.GONE, activity.visibility(R.id.registerPanel))
    }

    @Test fun formsRejectEmptyFieldsAndMismatchedPasswords() {
        val activity = launch()
        activity.logIn("ann", "")
        assertEquals("Please enter your username and password", ShadowToast.getTextOfLatestToast())
        activity.register("ann", "")
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.regEmailInput, "ann@example.com")
        activity.type(R.id.regConfirmInput, "secret 2")
        activity.click(R.id.createButton)
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast())
    }

    @Test fun registerShowsSuccessThenRefusesTakenUsername() {
        val activity = launch()
        activity.register("ann", "ann@example.com")
        waitFor("success section") { activity.visibility(R.id.successSection) == View.VISIBLE }
        assertEquals(View.GONE, activity.visibility(R.id.regUsernameInput))
        assertTrue(activity.findViewById<TextView>(R.id.successEmailText).text.contains("ann@example.com"))

        launch().register("ann", "other@example.com")
        waitForToast("That username is taken")
    }

    @Test fun loginStartsMainAndPushWithCookie() {
        sitePost("MobileRegister.php", """{"username":"ann","email":"ann@example.com","password":"pw"}""")
        sitePost("MobileRegister.php", """{"username":"bob","email":"bob@example.com","password":"pw 2"}""")
        val activity = launch()
        activity.logIn("bob", "pw 2")
        waitFor("MainActivity") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEntersMain(activity)
        val push = shadowOf(app).nextStartedService
        assertEquals(TnwPushService::class.java.name, push.component!!.className)
        assertEquals(2, push.getIntExtra("user_id", -1))
        assertTrue(CookieManager.getInstance().getCookie("$BASE/MobileLoading.php").contains("TNWSESSION="))

        launch().logIn("bob", "pw")
        waitForToast("Wrong username or password")
    }

    @Test fun loginWithoutSiteShowsNetworkError() {
        site.stop()
        launch().logIn("ann", "pw")
        waitForToast("Network error. Check your connection.")
    }

    @Test fun guestRedirectEntersMain() {
        val activity = launch()
        activity.click(R.id.guestButton)
        val webView = activity.findViewById<WebView>(R.id.loginWebView)
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals("$BASE/MobileGuestLogin.php", url)
        val response = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(url).build()).execute()
        val next = response.request.url.resolve(response.header("Location")!!).toString()
        response.close()
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, next))
        assertEntersMain(activity)
    }

    @Test fun mainScreenLoadsSiteWithJavaScriptAndStorage() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.loginWebView)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "$BASE/MobileLoading.php")
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val site = main.findViewById<WebView>(R.id.webView)
        assertEquals("$BASE/MobileLoading.php", shadowOf(site).lastLoadedUrl)
        assertTrue(site.settings.javaScriptEnabled && site.settings.domStorageEnabled)
    }

    @Test fun pushShowsQueuedNotificationsAndStopsWithoutUser() {
        sitePost("MobilePush.php", """{"user_id":7,"title":"New reply","message":"Ann answered your post"}""")
        TnwPushService.start(app, 7)
        val service = Robolectric.buildService(TnwPushService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitFor("notification") { notifications.allNotifications.isNotEmpty() }
        val extras = notifications.allNotifications.single().extras
        assertEquals("New reply", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ann answered your post", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        service.destroy()

        TnwPushService.start(app, 0)
        val stopped = Robolectric.buildService(TnwPushService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertTrue(shadowOf(stopped.get()).isStoppedBySelf)
    }
}
