package com.tech.analytics

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.provider.Settings
import android.text.style.StyleSpan
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import app.analytics.data.AdidStore
import app.common.CountFormatter
import app.util.Utilities
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.activity.SearchUserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The Utilities helpers the screens call. */
@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    @get:Rule
    val app = TestApp()

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun sharedProgressDialogToastsSettingsAndStorePages() {
        val screen = app.launch(SearchUserActivity::class.java)
        Utilities.showProgressDialog(screen)
        val first = ShadowDialog.getLatestDialog()
        Utilities.showProgressDialog(screen)
        assertFalse(first.isShowing)
        Utilities.hideProgressDialog()
        assertFalse(Utilities.isProgressDialogShowing() || ShadowDialog.getLatestDialog().isShowing)
        Utilities.showToast(screen, R.string.go_to_settings, 0)
        assertEquals("Go to settings", ShadowToast.getTextOfLatestToast())
        Utilities.showPermissionNeverAskDialog(screen)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.tech.analytics", settings.action to settings.dataString)
        Utilities.openMarket(screen)
        assertEquals("market://details?id=com.tech.analytics", shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun tabTitlesGetTheirFontAndWidth() {
        val screen = app.launch(SearchUserActivity::class.java)
        val tabs = TabLayout(screen).apply { addTab(newTab().setText("A")); addTab(newTab().setText("B")) }
        screen.setContentView(tabs)
        app.idle()
        val title = ((tabs.getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(1) as TextView
        Utilities.updateTabLayoutTextStyle(screen, tabs, tabs.getTabAt(1), "bold_italic")
        assertSame(ResourcesCompat.getFont(screen, R.font.gordita_bold_italic), title.typeface)
        val width = title.width
        Utilities.resizeTabsWidth(tabs, tabs.getTabAt(1), "bold_italic")
        title.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(width + CountFormatter.dpToPx(16), title.layoutParams.width)
    }

    @Test
    fun eventTimesReadAsShortAges() {
        val now = System.currentTimeMillis()
        assertEquals("", Utilities.getEventTimeText(context, null))
        assertEquals(listOf("1s", "5s", "1m", "5m", "1h", "2h", "1d", "3d", "1w", "2w"),
            listOf(1L, 5, 90, 300, 3600, 7300, 86400, 3 * 86400, 7 * 86400, 15 * 86400).map { Utilities.getEventTimeText(context, now - it * 1000) })
    }

    @Test
    fun textHelpers() {
        assertEquals("Terms  Of Use", Utilities.capitalizeEachWord("tERMS  of use"))
        val text = Utilities.makeSectionOfTextBold("Hello World", "WORLD")
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single()
        assertEquals(6 to 11, text.getSpanStart(bold) to text.getSpanEnd(bold))
    }

    @Test
    fun requestContextDescribesAppDeviceNetworkAndBattery() {
        val id = AdidStore.SubscriptionStore.getInstallationId()
        assertEquals(mapOf("os_type" to "android", "app" to "instagram_analytics", "app_build" to "1.0.64", "lang" to "en",
            "device_lang" to "en", "installation_id" to id), Utilities.getClientParams(context))
        assertTrue(Utilities.getDeviceInfo(context).keys.containsAll(listOf("dpi", "width", "height", "model")))
        assertFalse(Utilities.getDeviceInfo(null).containsKey("dpi"))
        val network = context.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, wifi)
        assertEquals(1, Utilities.getNetworkReachability())
        shadowOf(network).setActiveNetworkInfo(null)
        assertEquals(0, Utilities.getNetworkReachability())
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL))
        assertEquals(1, Utilities.getBatteryCharingStatus())
    }

    @Test
    fun decryptBundleReadsTheIvFromTheFirst16Bytes() {
        val iv = ByteArray(16) { it.toByte() }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec("0".repeat(16).toByteArray(), "AES"), IvParameterSpec(iv))
        assertEquals("bundle", Utilities.decryptBundle(iv + cipher.doFinal("bundle".toByteArray())))
    }

    @Test
    fun playServicesCheckAndDownload() {
        val screen = app.launch(SearchUserActivity::class.java)
        assertFalse(Utilities.isGooglePlayServicesAvailable(screen))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val request = shadowOf(shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(Utilities.downloadFile("https://example.com/f/a.pdf", "inv")))
        assertEquals("Analytics", request.title)
        assertTrue(request.destination.path!!.endsWith("Download/Analytics/inv_a.pdf"))
    }
}
