package dralevio.plantagro.com

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.ShadowFirebaseMessaging
import stubs.ShadowGoogleApiAvailability
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
    private val network = connectivityManager.activeNetworkInfo
    private val MainActivity.web get() = shadowOf(binding.myWebView)

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle(); shadowOf(it).clearNextStartedActivities() }

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    private fun online(on: Boolean) = shadowOf(connectivityManager).setActiveNetworkInfo(if (on) network else null)

    private fun MainActivity.openedUrl() = web.lastLoadedUrl.also { ReflectionHelpers.setField(web, "lastUrl", null) }

    private fun MainActivity.noInternetShown() = binding.constraintNoInternet.visibility == View.VISIBLE && binding.myWebView.visibility == View.GONE

    private class PageRequest(private val from: String, private val resource: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(resource)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    private fun MainActivity.pageAsks(origin: String, resource: String): PageRequest {
        var located: Boolean? = null
        web.webChromeClient.onGeolocationPermissionsShowPrompt(origin) { _, allow, _ -> located = allow }
        return PageRequest(origin, resource).also { web.webChromeClient.onPermissionRequest(it); assertEquals(it.granted != null, located) }
    }

    private fun MainActivity.pickFiles(resultCode: Int, result: Intent?): Array<Uri>? {
        var given: Array<Uri>? = emptyArray()
        web.webChromeClient.onShowFileChooser(binding.myWebView, { given = it }, object : FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = emptyArray<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        })
        val picker = shadowOf(this).nextStartedActivityForResult.intent
        assertTrue(picker.type == "*/*" && picker.hasCategory(Intent.CATEGORY_OPENABLE) && picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        shadowOf(this).receiveResult(picker, resultCode, result)
        return given
    }

    @Suppress("DEPRECATION")
    private fun MainActivity.follow(url: String): Intent? {
        web.webViewClient.shouldOverrideUrlLoading(binding.myWebView, url)
        return shadowOf(this).nextStartedActivity
    }

    private fun notificationsOffDialog(): AlertDialog {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        start()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun launcherOpensTheShopRootAndHidesTheProgressBarWhenLoadedOrAfterTenSeconds() {
        val activity = start()
        val progressBar = activity.binding.myProgressBar
        assertEquals("https://shop.example", activity.openedUrl())
        with(activity.binding.myWebView.settings) { assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess && useWideViewPort) }
        idle(9)
        assertEquals(View.VISIBLE, progressBar.visibility)
        idle(1)
        assertEquals(View.GONE, progressBar.visibility)
        progressBar.visibility = View.VISIBLE
        activity.web.webViewClient.onPageFinished(activity.binding.myWebView, "https://shop.example")
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowFirebaseMessaging::class],
        instrumentedPackages = ["com.google.android.gms.common", "com.google.firebase.messaging"])
    fun pushTokenGoesIntoTheShopCookie() {
        val activity = start()
        assertTrue(CookieManager.getInstance().getCookie("https://shop.example").contains("push_token=${activity.tokenForFirebase}"))
    }

    @Test
    fun withoutPlayServicesNoPushTokenIsSet() {
        assertEquals("Not support GMS or HMS", start().tokenForFirebase)
        assertNull(CookieManager.getInstance().getCookie("https://shop.example"))
    }
}
