/*
 * Robolectric tests that drive MainActivity through its WebView clients, permission callbacks,
 * dialogs and network callbacks, then check the results on the shadows of the activity,
 * connectivity manager, toasts and cookie store. Every test starts the activity through start,
 * which drains the main looper and empties the queue of started intents, so follow and pickFiles
 * see only the intents they trigger themselves. openedUrl consumes the shadow WebView's last
 * loaded URL, so successive reads report only new loads. Tests that need Play services or FCM swap
 * in shadows with @Config and instrument those packages so the shadows take effect.
 */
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
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.io.IOException
import java.util.concurrent.TimeUnit

// FCM as it answers when its token server can't be reached.
@Implements(FirebaseMessaging::class)
class ShadowFailingFirebaseMessaging {
    /**
     * Every token request gets an already failed Task holding an IOException, so the activity sees
     * a failed fetch instead of a token.
     */
    @Implementation
    fun getToken(): Task<String> = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        // Replacing the static getInstance means callers receive an instance created through
        // Robolectric, whose getToken is served by this shadow.
        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = Shadow.newInstanceOf(FirebaseMessaging::class.java)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Captured before any test changes the network, so online(true) can restore the original
     * active network info.
     */
    private val network = connectivityManager.activeNetworkInfo
    private val MainActivity.web get() = shadowOf(binding.myWebView)

    /**
     * setup runs the activity through its create, start and resume steps, and idle() then runs the
     * main-looper tasks that are already due. Intents started during launch are cleared so later
     * checks of nextStartedActivity see only what the test itself caused.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle(); shadowOf(it).clearNextStartedActivities() }

    /**
     * Advances the paused main looper's clock and runs the delayed tasks that fall due; with 0 it
     * runs only tasks that are due now.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    /**
     * A null active network info makes the connectivity manager report that the device is offline.
     */
    private fun online(on: Boolean) = shadowOf(connectivityManager).setActiveNetworkInfo(if (on) network else null)

    /**
     * Reads the last loaded URL and then resets the shadow's private lastUrl field. For example,
     * right after start the first call returns the root URL and a second call returns null unless
     * the page loaded something else in between.
     */
    private fun MainActivity.openedUrl() = web.lastLoadedUrl.also { ReflectionHelpers.setField(web, "lastUrl", null) }

    private fun MainActivity.noInternetShown() = binding.constraintNoInternet.visibility == View.VISIBLE && binding.myWebView.visibility == View.GONE

    /**
     * Records how the page's request was answered; grant fails the test through check if it is
     * called twice or after deny.
     */
    private class PageRequest(private val from: String, private val resource: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(resource)
        override fun grant(resources: Array<String>) { check(granted == null && !denied); granted = resources }
        override fun deny() { denied = true }
    }

    /**
     * The geolocation prompt for the same origin must be answered synchronously, because a null
     * located fails the assertEquals. A request still waiting for device permissions is neither
     * granted nor denied, so it counts as not denied and location must already have been allowed.
     */
    private fun MainActivity.pageAsks(origin: String, resource: String): PageRequest {
        var located: Boolean? = null
        web.webChromeClient.onGeolocationPermissionsShowPrompt(origin) { _, allow, _ -> located = allow }
        return PageRequest(origin, resource).also { web.webChromeClient.onPermissionRequest(it); assertEquals(!it.denied, located) }
    }

    private fun MainActivity.pickFiles(resultCode: Int, result: Intent?): Array<Uri>? {
        // Starts as an empty array rather than null, so "callback never called" stays
        // distinguishable from "callback given null".
        var given: Array<Uri>? = emptyArray()
        web.webChromeClient.onShowFileChooser(binding.myWebView, { given = it }, object : FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = emptyArray<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        })
        // The chooser intent must accept any type, be limited to openable content and allow
        // several files; receiveResult then delivers the chosen result back to the activity.
        val picker = shadowOf(this).nextStartedActivityForResult.intent
        assertTrue(picker.type == "*/*" && picker.hasCategory(Intent.CATEGORY_OPENABLE) && picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        shadowOf(this).receiveResult(picker, resultCode, result)
        return given
    }

    @Suppress("DEPRECATION")
    private fun MainActivity.follow(url: String): Intent? {
        // The return value is ignored; the test judges the outcome by the started intent, or null
        // when nothing started, together with openedUrl.
        web.webViewClient.shouldOverrideUrlLoading(binding.myWebView, url)
        return shadowOf(this).nextStartedActivity
    }

    private fun notificationsOffDialog(): AlertDialog {
        // Notifications are disabled before start, so the activity shows its dialog during launch.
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
        // After 9 seconds the bar must still be visible; the extra second brings the total to 10,
        // when it must be gone.
        idle(9)
        assertEquals(View.VISIBLE, progressBar.visibility)
        idle(1)
        assertEquals(View.GONE, progressBar.visibility)
        // The bar is shown again so that onPageFinished can be seen hiding it independently of the
        // timeout.
        progressBar.visibility = View.VISIBLE
        activity.web.webViewClient.onPageFinished(activity.binding.myWebView, "https://shop.example")
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun pushExtraAndLinksOpenTheirPage() {
        assertEquals("https://shop.example/catalog", start(Intent().putExtra("putExtraUrlPath", "/catalog")).openedUrl())
        // The path resolves to the same URL with or without a leading slash.
        assertEquals("https://shop.example/catalog", start(Intent().putExtra("putExtraUrlPath", "catalog")).openedUrl())
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/catalog/seeds")).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals("https://shop.example/catalog/seeds", start(link).openedUrl())
        // single() fails if the browsable link matches no activity or more than one in the
        // manifest.
        assertEquals(MainActivity::class.java.name, app.packageManager.queryIntentActivities(link, 0).single().activityInfo.name)
    }

    @Test
    fun notificationsOffAsksToAllowThemInTheAppSettings() {
        notificationsOffDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to app.packageName, settings.action to settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun refusingOrCancellingNotificationsSaysTheyAreOff() {
        notificationsOffDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The toast text must match exactly, including its capitals.
        assertEquals("Уведомления ОТКЛЮЧЕНЫ", ShadowToast.getTextOfLatestToast())
        notificationsOffDialog().cancel()
        idle()
        // Toasts add up over the test, so a count of 2 shows that cancelling the dialog also
        // produced exactly one toast.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun asksAtStartForTheDevicePermissionsThatTheManifestDeclares() {
        val asked = shadowOf(start()).lastRequestedPermission.requestedPermissions.toList()
        // Both the order and the set of runtime permissions are checked, and each one must also be
        // declared in the manifest.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked)
        assertTrue(app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toList().containsAll(asked))
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowFirebaseMessaging::class],
        instrumentedPackages = ["com.google.android.gms.common", "com.google.firebase.messaging"])
    fun pushTokenGoesIntoTheShopCookie() {
        val activity = start()
        // Each call to the stub's getToken yields a new random value, so the cookie is compared
        // with the token the activity kept, not with a fixed string.
        assertTrue(CookieManager.getInstance().getCookie("https://shop.example").contains("push_token=${activity.tokenForFirebase}"))
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowFailingFirebaseMessaging::class],
        instrumentedPackages = ["com.google.android.gms.common", "com.google.firebase.messaging"])
    fun failedTokenFetchSetsNoCookie() {
        start()
        // A null result means the cookie store holds no cookie at all for the shop host.
        assertNull(CookieManager.getInstance().getCookie("https://shop.example"))
    }

    @Test
    fun withoutPlayServicesNoPushTokenIsSet() {
        assertEquals("Not support GMS or HMS", start().tokenForFirebase)
        assertNull(CookieManager.getInstance().getCookie("https://shop.example"))
    }

    @Test
    fun shopPageGetsMicrophoneAndCameraOnceTheDeviceAllowsThemAndOtherResourcesAndLocationAtOnce() {
        val activity = start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Only RECORD_AUDIO is granted, so the audio request is expected to be granted and the
        // video request, which needs CAMERA, to be denied.
        for ((resource, allowed) in listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE to true, PermissionRequest.RESOURCE_VIDEO_CAPTURE to false)) {
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false) // the user has answered the previous request
            val request = activity.pageAsks("https://shop.example", resource)
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA), asked.requestedPermissions.toList())
            assertNull(request.granted)
            // The grant results mirror what the app has actually been granted, as a real device
            // would report after the dialog.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, asked.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray())
            // Both halves are checked as a pair: a granted resource must carry exactly its own
            // resource and no denial, and a denied one no grant.
            assertEquals(allowed to !allowed, (request.granted?.toList() == listOf(resource)) to request.denied)
        }
        // MIDI is granted at once, without a device permission round trip.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_MIDI_SYSEX), activity.pageAsks("https://shop.example", PermissionRequest.RESOURCE_MIDI_SYSEX).granted)
    }

    @Test
    fun otherOriginsAreDenied() {
        val activity = start()
        assertTrue(activity.pageAsks("https://elsewhere.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE).denied)
        // The same host over http is denied too, so the scheme counts as part of the origin.
        assertTrue(activity.pageAsks("http://shop.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE).denied)
    }

    @Test
    fun pickedFileGoesToThePage() {
        val file = Uri.parse("content://media/1")
        assertArrayEquals(arrayOf(file), start().pickFiles(Activity.RESULT_OK, Intent().setData(file)))
    }

    @Test
    fun cancelledPickerGivesNothingAndSeveralPickedFilesAllArrive() {
        val activity = start()
        // On cancel the callback must receive null, not the empty initial array.
        assertNull(activity.pickFiles(Activity.RESULT_CANCELED, null))
        val files = arrayOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        // Several files arrive through ClipData rather than data, and they must reach the page in
        // order.
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, files[0]).apply { addItem(ClipData.Item(files[1])) } }
        assertArrayEquals(files, activity.pickFiles(Activity.RESULT_OK, picked))
    }

    @Test
    fun phoneLinksDialAndShopLinksStayInTheWebView() {
        val activity = start()
        val dial = activity.follow("tel:+70000000000")!!
        assertEquals(Intent.ACTION_DIAL to "tel:+70000000000", dial.action to dial.dataString)
        assertNull(activity.follow("https://shop.example/cart"))
        assertEquals("https://shop.example/cart", activity.openedUrl())
    }

    @Test
    fun outsideLinksOpenOutsideAndTelegramLinksAreIgnored() {
        val activity = start()
        // Discards the root load so that the final check sees only loads caused by the links.
        activity.openedUrl()
        for (url in listOf("mailto:shop@shop.example", "https://vk.com/shop", "https://www.google.com/maps?saddr=1&daddr=2",
                "https://pay.example/?redirect_page=redirect19039djsnm3838mmdn3m", "https://shop.example/redirect-page?to=1")) {
            val outside = activity.follow(url)!!
            assertEquals(Intent.ACTION_VIEW to url, outside.action to outside.dataString)
        }
        // The elvis reads openedUrl only when no intent started, so a null result means the tg:
        // link neither left the app nor loaded in the WebView.
        assertNull(activity.follow("tg://resolve?domain=shop") ?: activity.openedUrl())
    }

    @Test
    fun pullingDownReloadsTheCurrentPageASecondLater() {
        val activity = start()
        activity.openedUrl()
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a pull-down gesture would.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(activity.binding.swipe, "mListener").onRefresh()
        // Nothing loads immediately; the reload comes only after the one-second delay.
        assertNull(activity.openedUrl())
        idle(1)
        assertEquals("https://shop.example", activity.openedUrl())
    }

    @Test
    fun offlineAtStartShowsTheNoInternetScreenUntilReconnectedOnline() {
        online(false)
        val activity = start()
        assertTrue(activity.noInternetShown())
        online(true)
        activity.binding.btnReconnect.performClick()
        // The reconnect press loads the root at once, and the screen must be gone within 3
        // seconds.
        assertEquals("https://shop.example", activity.openedUrl())
        idle(3)
        assertFalse(activity.noInternetShown())
    }

    @Test
    fun pageStartingOfflineShowsTheScreenAndReconnectWaitsForTheNetwork() {
        val activity = start()
        activity.openedUrl()
        online(false)
        // The network drops before the page starts, so the no-internet screen is expected;
        // pressing reconnect while still offline must neither hide it nor load anything.
        activity.web.webViewClient.onPageStarted(activity.binding.myWebView, "https://shop.example/cart", null)
        activity.binding.btnReconnect.performClick()
        idle(3)
        assertTrue(activity.noInternetShown())
        assertNull(activity.openedUrl())
    }

    @Test
    fun connectionBannerFollowsTheNetworkAndIsListenedToOnce() {
        // Built without start so the controller stays available for recreate.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        for ((on, text) in listOf(false to "НЕТ ИНТЕРНЕТ СОЕДИНЕНИЯ", true to "СОЕДИНЕНИЕ ВОССТАНОВЛЕНО")) {
            online(on)
            // Every registered callback is told about the change, and after a second the snackbar
            // must show the matching text.
            for (callback in shadowOf(connectivityManager).networkCallbacks) {
                if (on) callback.onAvailable(ShadowNetwork.newInstance(1)) else callback.onLost(ShadowNetwork.newInstance(1))
            }
            idle(1)
            assertEquals(text, activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString())
        }
        controller.recreate()
        // Exactly one callback may remain after recreate, so the destroyed instance's callback
        // must not linger next to the new one.
        assertEquals(1, shadowOf(connectivityManager).networkCallbacks.size)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backGoesBackInTheWebViewThenExitsOnASecondPress() {
        val activity = start()
        // Two history entries let the first back press go back inside the WebView.
        activity.web.pushEntryToHistory("https://shop.example")
        activity.web.pushEntryToHistory("https://shop.example/cart")
        activity.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        activity.onBackPressed()
        // The second press only warns with a toast; the third press finishes the activity.
        assertEquals("Нажмите еще раз для выхода", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
