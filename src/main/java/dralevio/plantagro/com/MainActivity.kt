/*
 * Hosts one WebView that loads pages from a fixed https host, with an optional path taken from the
 * launching intent's data URI or extra, and connects that page to device features. onCreate wires
 * everything in a fixed order: layout, offline screen, notification and runtime permission
 * prompts, a Firebase push token stored as a cookie for the start URL, WebView settings and
 * clients, pull-to-refresh, and a connectivity callback. A page's camera or microphone request
 * waits in permissionRequestFromPage until onRequestPermissionsResult answers it. A file chooser
 * callback waits in uploadMessage until onActivityResult delivers the picked URIs. Connectivity is
 * tracked by a 0/1 flag that drives snackbars, and the no-internet screen swaps places with the
 * WebView.
 */
package dralevio.plantagro.com

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging

import dralevio.plantagro.com.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    /**
     * Pending callback from the page's file chooser. At most one is kept, and each must be
     * answered once: with URIs in onActivityResult, or with null when a newer chooser replaces it.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Page request for audio or video capture that is waiting on the runtime permission dialog. It
     * is cleared when onRequestPermissionsResult handles it.
     */
    var permissionRequestFromPage: PermissionRequest? = null
    /**
     * Assigned in onCreate and unregistered in onDestroy.
     */
    lateinit var networkCallback: ConnectivityManager.NetworkCallback
    /**
     * Request codes that route activity and permission results back to the matching handler below.
     */
    val REQUEST_SELECT_FILE = 100
    val REQUEST_DEVICE_PERMISSIONS = 105
    //ресурсы страницы, для которых нужно разрешение устройства
    private val devicePermissionForResource = mapOf(
        PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
        PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA)
    /**
     * Time in milliseconds of the last back press that had no WebView history to return to, used
     * for the two-second double-press exit.
     */
    private var backPressedTime: Long = 0
    lateinit var binding: ActivityMainBinding
    /**
     * Set only inside the token listener or the no-GMS branch, so it stays uninitialized when the
     * device is offline at startup.
     */
    lateinit var tokenForFirebase: String
    lateinit var tokenPushServiceType: String
    lateinit var tokenHmsFromThread: String
    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)
        //request permission for audio, change audio, camera
        fun demandForPermission (mainActivity: MainActivity ) {
            ActivityCompat.requestPermissions(mainActivity, arrayOf<String>(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA), REQUEST_DEVICE_PERMISSIONS)
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This only swaps in the offline screen; the rest of setup still runs, so the WebView is
        // configured when the connection returns.
        if (!isOnline()) {
            showNoInternetScreen()
        }

        // Get the "path" parameter from the Intent
        var pathForMyPushRedirect = intent.getStringExtra("putExtraUrlPath").toString()
        val uriFromDefaultClick: Uri? = intent.data

        // A data URI takes priority over the extra, and only its path is kept, so the host of the
        // loaded URL is always the fixed one.
        if (uriFromDefaultClick != null) {
            pathForMyPushRedirect = uriFromDefaultClick.path.toString()
        } else if (pathForMyPushRedirect == "null") {
            pathForMyPushRedirect = ""
        }
        // For example, the extra "catalog/seeds" becomes "/catalog/seeds". An empty path leaves
        // the base URL unchanged.
        if (pathForMyPushRedirect.isNotEmpty() && !pathForMyPushRedirect.startsWith("/")) pathForMyPushRedirect = "/$pathForMyPushRedirect"
        val url = "https://shop.example" + pathForMyPushRedirect
        //Проверить включены ли уведомления? Если нет - предложить включить.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()){
            showRequestAlertDialog("Чтобы иметь возможность получать уведомления на телефон, необходимо дать разрешение на получение push-уведомлений")
        }

        //Запросить permission для микрофона, камеры, хранилища и геолокации
        ActivityCompat.requestPermissions(
            this, arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),0)

    // The token is fetched only when online at startup. The listener runs asynchronously, so the
    // cookie may be set after the page has started loading.
    if (isOnline()) {
        if (isGmsAvailable(this)) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                //Если Гугл. сервис получения токена прошел успешно, передаем токен из Firebase и тип сервис GMS в переменные
                Log.e("MyLog", "Token GMS received")
                tokenForFirebase = task.result
                tokenPushServiceType = "GMS"
                val cookieManager: CookieManager = CookieManager.getInstance()
                // The cookie is attached to the start URL with path=/, so every page on that host
                // sends the push token with later requests.
                val cookieText = "push_token=$tokenForFirebase; path=/"
                cookieManager.setCookie(url, cookieText)
            } else {
                tokenForFirebase = ""
                tokenPushServiceType = "GMS"
            }
        }
         } else {
            // Without Google Play services no cookie is set, and tokenPushServiceType is left
            // uninitialized.
            tokenForFirebase = "Not support GMS or HMS"
        }
    }//END if isOnline
    //webView

   binding.myWebView?.let {
    val settings = binding.myWebView.settings
    // These settings let page scripts, DOM storage, file and content URIs work, and let media play
    // without a tap.
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.loadWithOverviewMode = true
    settings.blockNetworkImage = false
    settings.allowFileAccess = true
    settings.allowContentAccess = true
    settings.useWideViewPort = true
    settings.mediaPlaybackRequiresUserGesture = false
    binding.myWebView.webChromeClient = object : WebChromeClient() {
                //for mic permission
                override fun onPermissionRequest(request: PermissionRequest) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (!isAppOrigin(request.origin)) {
                            request.deny()
                            return
                        }
                        for (r in request.resources) {
                            if (r in devicePermissionForResource) {
                                //ответить странице, когда пользователь ответит на запрос (onRequestPermissionsResult)
                                permissionRequestFromPage = request
                                demandForPermission(this@MainActivity)
                                return
                            }
                        }
                        request.grant(request.resources)


                    }
                }
                override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                    super.onPermissionRequestCanceled(request)
                }
                //geolocation
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String,
                    callback: GeolocationPermissions.Callback
                ) {
                    // Location is granted only to the app's own https host. The false argument
                    // means the choice is not retained, so WebView asks again next time.
                    callback.invoke(origin, isAppOrigin(Uri.parse(origin)), false)
                }


                //for load files
                override fun onShowFileChooser(
                    view: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: WebChromeClient.FileChooserParams
                ): Boolean {
                    // Double check that we don't have any existing callbacks
                    if (uploadMessage != null) {
                        uploadMessage!!.onReceiveValue(null)
                        uploadMessage = null
                    }
                    uploadMessage = filePathCallback
                    val intent = fileChooserParams.createIntent()
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    intent.type = "*/*"
                    startActivityForResult(intent, REQUEST_SELECT_FILE)
                    return true
                }

            }// END webChromeClient

    //webViewClient
    binding.myWebView?.webViewClient = WebViewClient()
    binding.myWebView.loadUrl(url)//Загрузить URL

    //прогресбар
    Handler().postDelayed({binding.myProgressBar.visibility = View.GONE}, 10000)
    //Обновить данные при свайпе вниз
    binding.swipe.setOnRefreshListener {
        binding.swipe.isRefreshing = true
        Handler().postDelayed({
            binding.swipe.setRefreshing(false);
            customReloadWebView()
        }, 1000)
        }//END swipe

    // This client replaces the plain WebViewClient set above. It toggles the progress bar and
    // rechecks connectivity on navigation events.
    binding.myWebView.webViewClient = object : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (view != null) { // view не является null
                if (!isOnline()) showNoInternetScreen()
            }
            //прогресбар
            binding.myProgressBar.visibility = View.VISIBLE
        }
        // Also fires on history changes and reloads, so the connectivity check runs there as well
        // as in onPageStarted.
        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            if (view != null) {// view не является null
                if (!isOnline()) showNoInternetScreen()
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)//когда страница WebView загрузилась
            //прогресбар
            binding.myProgressBar.visibility = View.GONE

        }// onPageFinished
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
        }



        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("tel:")) {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                startActivity(intent)
            } else if (url.contains("mailto:")) {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else if (url.contains("tg:")) {
                // tg: links are ignored
            } else if (url.contains("https://vk.com")) {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else if (url.contains("https://www.google.com/maps?saddr")) {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else if (url.contains("redirect_page=redirect19039djsnm3838mmdn3m")) {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else if (url.contains("https://shop.example/redirect-page")) {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else {
                view.loadUrl(url)
            }
            return true
        }// END shouldOverrideUrlLoading
        }// END object : WebViewClient()

        }//END myWebView
        // Captured and updated by the callback below. A value of 1 means the last check found no
        // network, so the next online check shows the restored snackbar. For example, going
        // offline sets it to 1, then onAvailable shows the green snackbar and sets it back to 0.
        var itWasDisconnected = 0
        itWasDisconnected = myCheckIsInternetOnline(itWasDisconnected)
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkRequest = NetworkRequest.Builder().build()
        // Both events rerun the same check. isOnline looks at the active network, so losing one
        // network while another stays active gives no offline snackbar.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                itWasDisconnected = myCheckIsInternetOnline(itWasDisconnected)

            }
            override fun onLost(network: Network) {
                itWasDisconnected = myCheckIsInternetOnline(itWasDisconnected)

            }//END onLost
        }
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)

        // The reconnect button reloads only when online; the offline screen is then hidden three
        // seconds later.
        binding.btnReconnect?.setOnClickListener{
            customReloadWebView()
        }

    }//END onCreate

    /**
     * Results for other request codes, or arriving with no page request held, are ignored. Each
     * requested resource is kept if it has no mapped device permission or if that permission is
     * now granted. For example, if the page asks for audio and video and the user allows only the
     * camera, only video is granted; if neither is allowed, the request is denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val request = permissionRequestFromPage
        if (requestCode != REQUEST_DEVICE_PERMISSIONS || request == null) return
        // Cleared before answering, so a later result cannot answer the same request twice.
        permissionRequestFromPage = null
        val allowed = request.resources.filter { r ->
            devicePermissionForResource[r]?.let { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED } ?: true
        }
        if (allowed.isEmpty()) request.deny() else request.grant(allowed.toTypedArray())
    }

    /**
     * A cancelled or empty result delivers null, which tells the page that nothing was chosen. A
     * multi-selection arrives in clipData and a single file in dataString; when both are present,
     * the single URI replaces the array.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null) return
            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK && intent != null) {
                val dataString = intent.dataString
                val clipData: ClipData? = intent.clipData
                if (clipData != null) {
                    results = Array(clipData.itemCount) { clipData.getItemAt(0).uri }
                    for (i in 0 until clipData.itemCount) {
                        val item = clipData.getItemAt(i)
                        results[i] = item.uri
                    }
                }
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                }
            }
            // The callback is answered once and then dropped, so the next chooser starts clean.
            uploadMessage!!.onReceiveValue(results)
            uploadMessage = null
        }
    }


    /**
     * Reloads the current URL, and hides the offline screen after three seconds whether or not the
     * load succeeds.
     */
    private fun customReloadWebView() {
        if (isOnline()) {
            binding.myWebView?.loadUrl(binding.myWebView.url.toString())
            Handler().postDelayed({
                hideNoInternetScreen()
            }, 3000)

        }
    }
    /**
     * The offline screen and the WebView are always shown one at a time, never together.
     */
    private fun showNoInternetScreen() {
        binding.constraintNoInternet.visibility = View.VISIBLE
        binding.myWebView.visibility = View.GONE
    }
    private fun hideNoInternetScreen() {
        binding.constraintNoInternet.visibility = View.GONE
        binding.myWebView.visibility = View.VISIBLE
    }

    /**
     * OK and cancel both just close the dialog; nothing else happens.
     */
    private fun showErrorAlertDialog(messageText: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(messageText)
        builder.setPositiveButton("OK") { dialog, which ->
            // Нажатие на кнопку "Ок"
            // Можем ничего не делать, так как окно автоматически закрывается при нажатии на кнопку
        }
        builder.setCancelable(true)

        val alertDialog = builder.create()
        alertDialog.show()
    }


    /**
     * The settings screen is chosen by API level. From Android O it uses the official package
     * extra, on 21 to 25 it uses the "app_package" and "app_uid" extras with the same action, and
     * on older versions it falls back to the app details screen.
     */
    private fun showRequestAlertDialog(messageText: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(messageText)

        builder.setPositiveButton("Разрешить") { dialog, which ->
            val intent = Intent()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, builder.context.packageName)
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra("app_package", builder.context.packageName)
                intent.putExtra("app_uid", builder.context.applicationInfo.uid)
            }else {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.data = Uri.parse("package:" + builder.context.packageName)

            }
            builder.context.startActivity(intent)
        }

        // Declining and cancelling only show a toast. Nothing is stored, so the dialog returns on
        // the next onCreate while notifications stay off.
        builder.setNegativeButton("Отказать") { dialog, which ->
            Toast.makeText(
                this,
                "Уведомления ОТКЛЮЧЕНЫ",
                Toast.LENGTH_SHORT
            ).show()
        }

        builder.setOnCancelListener { dialog ->
            Toast.makeText(
                this,
                "Уведомления ОТКЛЮЧЕНЫ",
                Toast.LENGTH_SHORT
            ).show()
        }

        builder.setCancelable(true)

        val alertDialog = builder.create()
        alertDialog.show()
    }



    //MyCheckIsInternetOnline
fun myCheckIsInternetOnline(itWasDisconnected: Int): Int {
    var disconnected = itWasDisconnected
    if (!isOnline()) {
        Snackbar.make(binding.root, "НЕТ ИНТЕРНЕТ СОЕДИНЕНИЯ", Snackbar.LENGTH_INDEFINITE).setTextColor(
            Color.WHITE).setBackgroundTint(Color.RED).show()
        disconnected = 1
    } else {
        if (disconnected == 1) {
            Snackbar.make(
                binding.root,
                "СОЕДИНЕНИЕ ВОССТАНОВЛЕНО", Snackbar.LENGTH_SHORT
            ).setTextColor(Color.WHITE).setBackgroundTint(Color.parseColor("#00aa00")).show()

            disconnected = 0
        }

    }
    return disconnected
}
    // Check if device is connected
     private fun isOnline(): Boolean {
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null
    }

    /**
     * Scheme and host must match exactly, so http or subdomains are rejected; port and path are
     * not checked.
     */
    private fun isAppOrigin(origin: Uri?): Boolean {
        return origin != null && origin.scheme == "https" && origin.host == "shop.example"
    }

    /**
     * A null context, or any status other than SUCCESS, gives false.
     */
    private fun isGmsAvailable(context: Context?): Boolean {
        var isGms = context?.let {
            GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(it) == ConnectionResult.SUCCESS }
        Log.i("MyLOG", "isGmsAvailable: $isGms")
        return isGms ?: false // if isGms === null return false
    }

    // Кнопка назад в webView
    override fun onBackPressed() {
        if (binding.myWebView.canGoBack()) {
            //если ссылка 404.html - вернуться назад
            if (binding.myWebView.url.toString() == "file:///android_asset/404.html") binding.myWebView.goBack()
            binding.myWebView.goBack()
        } else {
            if (backPressedTime + 2000 > System.currentTimeMillis()) finishAffinity() else Toast.makeText(applicationContext, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT).show()
             backPressedTime = System.currentTimeMillis()
        }
    }
    //END Кнопка назад в webView

    //Сохранить куки перед закрытием
    override fun onPause() {
        super.onPause()
        // flush writes in-memory cookies, including the push token cookie, to persistent storage
        // so they outlive the process.
        val cookieManager: CookieManager = CookieManager.getInstance()//сохранить куки
        cookieManager.flush()
    }//END onPause

    /**
     * Pairs with the registration in onCreate, so the callback does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback)
    }


    }
