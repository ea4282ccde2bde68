/*
 * Binds each view of the inflated activity_main layout once, at construction, so callers get
 * non-null typed references. inflate creates the FrameLayout root with no parent attached.
 */
package dralevio.plantagro.com.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dralevio.plantagro.com.R

// View binding of res/layout/activity_main.xml, as Android's Gradle plugin would generate it.
class ActivityMainBinding private constructor(val root: FrameLayout) {
    val swipe: SwipeRefreshLayout = bind(R.id.swipe)
    val myWebView: WebView = bind(R.id.myWebView)
    val myProgressBar: ProgressBar = bind(R.id.myProgressBar)
    val constraintNoInternet: ConstraintLayout = bind(R.id.constraintNoInternet)
    val btnReconnect: Button = bind(R.id.btnReconnect)

    /**
     * The !! makes a missing id throw NullPointerException while the binding is being constructed,
     * so a layout that lacks one of these views fails inside inflate rather than at a later use.
     */
    private fun <T : View> bind(id: Int): T = root.findViewById<T>(id)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
