/*
 * Gathers device, locale and network facts for reporting, and holds small Android UI helpers: one
 * shared progress dialog, toasts, a settings prompt, tab text styling and widening, text casing
 * and bolding. It also decrypts an AES bundle, formats elapsed times, reads the battery state,
 * checks Play Services and queues public downloads. Every member works on its own, with no
 * required call order. The only shared state is the single progress dialog field, which the show,
 * hide and query methods all read and reset.
 */
package app.util

import android.app.Activity
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.ConfigurationCompat

import com.tech.analytics.session.AppSession
import app.analytics.data.AdidStore
import app.common.CountFormatter

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.InstafracApplication
import com.tech.analytics.R

import java.io.File
import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Utilities {

    @JvmStatic
    fun getDeviceInfo(context: Context?): HashMap<String, Any?> {

        try {
            val deviceInfoMap = HashMap<String, Any?>()
            deviceInfoMap["version_sdk_int"] = android.os.Build.VERSION.SDK_INT.toString()
            deviceInfoMap["version_release"] = android.os.Build.VERSION.RELEASE.toString()

            if (context != null) {
                var displayMetrics: DisplayMetrics?
                try {
                    displayMetrics = context.resources.displayMetrics
                } catch (e: Exception) {
                    displayMetrics = null
                }

                if (displayMetrics != null) {
                    val dpi = displayMetrics.densityDpi.toString()
                    val width = displayMetrics.widthPixels.toString()
                    val height = displayMetrics.heightPixels.toString()
                    deviceInfoMap["dpi"] = dpi
                    deviceInfoMap["width"] = width
                    deviceInfoMap["height"] = height
                }
            }

            deviceInfoMap["manufacturer"] = android.os.Build.MANUFACTURER

            deviceInfoMap["brand"] = android.os.Build.BRAND

            // These four Build fields sit in their own try, so a failure here skips only these
            // keys and the rest of the map is still filled.
            try {
                deviceInfoMap["product"] = android.os.Build.PRODUCT
                deviceInfoMap["build_id"] = android.os.Build.ID
                deviceInfoMap["board"] = Build.BOARD
                deviceInfoMap["bootloader"] = Build.BOOTLOADER
            } catch (e: Exception) {
            }

            deviceInfoMap["model"] = android.os.Build.MODEL

            deviceInfoMap["device"] = android.os.Build.DEVICE

            deviceInfoMap["hardware"] = android.os.Build.HARDWARE

            return deviceInfoMap
        } catch (e: Exception) {
            return HashMap()
        }

    }

    @JvmStatic
    fun getEncryptedPublicKeyIAP(): IntArray {
        return intArrayOf()
    }

    @JvmStatic
    fun getClientParams(context: Context?): Map<String, Any?> {

        val clientParams = HashMap<String, Any?>()
        clientParams["os_type"] = "android"
        clientParams["app"] = "instagram_analytics"
        clientParams["app_build"] = "1.0.64"

        clientParams["lang"] = AppSession.sessionInfo.getLanguage()

        if (context != null) {
            try {
                clientParams["device_lang"] = ConfigurationCompat.getLocales(context.resources.configuration)[0].language
            } catch (e: Exception) {

            }

        }

        clientParams.put("installation_id", AdidStore.SubscriptionStore.getInstallationId())

        return clientParams
    }


    @JvmStatic
    fun getNetworkReachability(): Int {

        val cm = InstafracApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        if (activeNetwork != null) {

            val isMobile: Boolean?
            val isWiFi: Boolean?

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                isMobile = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            } else {
                isMobile = activeNetwork.type == ConnectivityManager.TYPE_MOBILE
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                isWiFi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            } else {
                isWiFi = activeNetwork.type == ConnectivityManager.TYPE_WIFI
            }

            // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular transports
            // returns 1.
            if (isWiFi == true) {
                return 1
            } else if (isMobile == true) {
                return 2
            }

        }

        return 0
    }

    @JvmStatic
    fun isDebuggable(): Boolean {
        return false
    }

    /**
     * The only dialog the show, hide and query methods track. A newer dialog replaces the older
     * one after it is dismissed.
     */
    private var progressDialog: ProgressDialog? = null


    @JvmStatic
    fun isProgressDialogShowing(): Boolean {
        return progressDialog != null && progressDialog!!.isShowing
    }


    @JvmStatic
    fun showProgressDialog(context: Context?) {

        hideProgressDialog()

        if (context != null)
            try {
                progressDialog = ProgressDialog(context)
                progressDialog!!.setMessage(context.getString(R.string.progress_dialog_loading))
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()

            } catch (e: Exception) {

            }


    }

    @JvmStatic
    fun hideProgressDialog() {

        // The finally clears the field even when dismiss throws, so a later
        // isProgressDialogShowing reports false.
        try {
            if (progressDialog != null)
                progressDialog!!.dismiss()
        } catch (e: Exception) {

        } finally {
            progressDialog = null
        }

    }

    @JvmStatic
    fun openMarket(context: Context) {
        val appPackageName = context.packageName
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: android.content.ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }

    }

    @JvmStatic
    fun convertDpToPixel(dp: Float, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // Scales by densityDpi over the 160 dpi baseline. For example, 4 dp at 480 dpi is 4 × 3 =
        // 12 px.
        return dp * (metrics.densityDpi / 160f)
    }

    @JvmStatic
    fun showToast(context: Context?, resId: Int, duration: Int) {
        try {
            if (context != null)
                Toast.makeText(context, context.getString(resId), duration).show()
        } catch (e: Exception) {

        }

    }

    @JvmStatic
    fun showToast(context: Context?, text: String, duration: Int) {
        try {
            if (context != null)
                Toast.makeText(context, text, duration).show()
        } catch (e: Exception) {

        }

    }

    @JvmStatic
    fun showPermissionNeverAskDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(context.getString(R.string.permissions_never_ask_message))
        builder.setCancelable(false)

        builder.setPositiveButton(context.getString(R.string.go_to_settings)) { dialog, which ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        builder.setNegativeButton(R.string.permissions_never_ask_dialog_cancel, Utilities.DismissListener.instance)

        val alertDialog = builder.create()
        alertDialog.show()
    }

    @JvmStatic
    fun updateTabLayoutTextStyle(context: Context?, mainTabLayout: TabLayout?, tab: TabLayout.Tab?, style: String) {

        if (mainTabLayout != null && tab != null && context != null) {

            val tabStripInner = mainTabLayout!!.getChildAt(0) as ViewGroup
            val selectedTabView = tabStripInner.getChildAt(tab.position) as LinearLayout
            val tabTextView = selectedTabView.getChildAt(1) as TextView

            tabTextView.setPadding(Utilities.convertDpToPixel(4f, tabTextView.context).toInt(), 0, Utilities.convertDpToPixel(4f, tabTextView.context).toInt(), 0)
            when (style) {
                "bold_italic" -> tabTextView.typeface = ResourcesCompat.getFont(context, R.font.gordita_bold_italic)
                "normal" -> tabTextView.typeface = ResourcesCompat.getFont(context, R.font.gordita)
                else -> tabTextView.typeface = ResourcesCompat.getFont(context, R.font.gordita)
            }

        }

    }

    //Setting the style from the textview passed.
    @JvmStatic
    fun updateTabLayoutTextStyle(context: Context?, tabTextView: TextView, style: String) {

        if (context != null) {
            // A 4 dp horizontal padding is applied on both sides, whatever the style.
            tabTextView.setPadding(Utilities.convertDpToPixel(4f, tabTextView.context).toInt(), 0, Utilities.convertDpToPixel(4f, tabTextView.context).toInt(), 0)

            when (style) {
                "bold_italic" -> tabTextView.typeface = ResourcesCompat.getFont(context, R.font.gordita_bold_italic)
                "normal" -> tabTextView.typeface = ResourcesCompat.getFont(context, R.font.gordita)
                else -> tabTextView.typeface = ResourcesCompat.getFont(context, R.font.gordita)
            }

        }

    }

    @JvmStatic
    fun resizeTabsWidth(tabTextView: TextView, style: String) {

        when (style) {
            "bold_italic" -> addExtraPaddingForObliqueFontStyle(tabTextView, "expand")
            "normal" -> addExtraPaddingForObliqueFontStyle(tabTextView, "collapse")
        }

    }

    @JvmStatic
    fun resizeTabsWidth(mainTabLayout: TabLayout?, tab: TabLayout.Tab?, style: String) {
        if (mainTabLayout != null && tab != null) {

            val tabStripInner = mainTabLayout!!.getChildAt(0) as ViewGroup
            val selectedTabView = tabStripInner.getChildAt(tab.position) as LinearLayout
            val tabTextView = selectedTabView.getChildAt(1) as TextView


            when (style) {
                "bold_italic" -> addExtraPaddingForObliqueFontStyle(tabTextView, "expand")
                "normal" -> addExtraPaddingForObliqueFontStyle(tabTextView, "collapse")
            }

        }
    }

    @JvmStatic
    fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val firstChar = s[0]
        return if (Character.isUpperCase(firstChar)) {
            s
        } else Character.toUpperCase(firstChar) + s.substring(1)

    }

    @JvmStatic
    fun capitalizeEachWord(word: String): String {
        val s = word.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val builder = StringBuilder()
        for (i in s.indices) {
            if (i > 0) builder.append(" ")
            if (s[i].isNotEmpty()) builder.append(Character.toUpperCase(s[i][0]).toString() + s[i].substring(1).lowercase())
        }


        return builder.toString()
    }

    @JvmStatic
    fun makeSectionOfTextBold(text: String, textToBold: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        if (textToBold.isEmpty()) {
            return builder.append(text)
        }

        // A term made only of whitespace is not highlighted
        if (textToBold.trim { it <= ' ' } == "") {
            return builder.append(text)
        }

        // Both strings are lowercased with the default locale so the match ignores case. The
        // indices found are then applied to the original text.
        val initial = text.lowercase(Locale.getDefault())
        val term = textToBold.lowercase(Locale.getDefault())

        val start = initial.indexOf(term)
        val end = start + term.length
        if (start < 0 || end < 0) {
            return builder.append(text)
        }

        if (start >= 0 && end >= 0) {
            builder.append(text)
            builder.setSpan(StyleSpan(android.graphics.Typeface.BOLD), start, end, 0)
        }



        return builder
    }

    @JvmStatic
    fun addExtraPaddingForObliqueFontStyle(textView: TextView, type: String) {

        val viewTreeObserver = textView.getViewTreeObserver()

        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first so it runs once. Without this, setting the
                    // layout params would start another layout pass and change the width again on
                    // each pass.
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                    val width = textView.width
                    val height = textView.height

                    val layoutParams = textView.getLayoutParams()
                    layoutParams.width = if (type == "expand") width + CountFormatter.dpToPx(16) else width - CountFormatter.dpToPx(16)
                    layoutParams.height = height

                    textView.setLayoutParams(layoutParams)
                }
            })


        }

    }


    /**
     * A stateless listener that only closes the dialog, so one shared instance serves every
     * dialog.
     */
    private class DismissListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        companion object {
            val instance = Utilities.DismissListener()
        }
    }

    /**
     * Expects the input to be a 16-byte IV followed by AES-CBC ciphertext with PKCS5 padding, and
     * returns the plaintext decoded as UTF-8. The four key parts hold 3 + 4 + 5 + 4 = 16 entries,
     * which gives a 16-byte key.
     */
    fun decryptBundle(fileBytes: ByteArray): String {

        // AES key parts
        val list = ArrayList<Int>(4)
        list.addAll(arrayOf(0, 0, 0))
        list.addAll(arrayOf(0, 0, 0, 0))
        list.addAll(arrayOf(0, 0, 0, 0, 0))
        list.addAll(arrayOf(0, 0, 0, 0))
        // Each value of the list is shifted by 48 before it becomes a byte. AES accepts the key
        // only if it is 16, 24 or 32 bytes long, and cipher.init throws otherwise.
        val finalBytes = list.map { it.plus(48) }.map { it.toByte() }.toByteArray()

        // Input shorter than 16 bytes makes this slice throw. The remaining bytes become the body
        // that is decrypted.
        val iv = fileBytes.sliceArray(0..15)
        val body = fileBytes.sliceArray(16..fileBytes.size - 1)

        val ivSpec = IvParameterSpec(iv)
        val keySpec = SecretKeySpec(finalBytes, "AES")

        val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

        // doFinal throws when the padding does not check out, for example on a wrong key or
        // damaged data, so callers get an exception rather than a string.
        val plainBytes = cipher.doFinal(body)
        val final = String(plainBytes, charset("utf-8"))

        return final
    }

    // Get DeviceName
    @JvmStatic
    fun getDeviceName(): String {
        val manufacturer = android.os.Build.MANUFACTURER
        val model = android.os.Build.MODEL
        return if (model.contains(manufacturer)) {
            capitalize(model)
        } else capitalize(manufacturer) + " " + model


    }

    @JvmStatic
    fun getEventTimeText(context: Context, eventTimeRaw: Long?): String {

        if (eventTimeRaw == null) {
            return ""
        }

        val timeStartedDiff = (System.currentTimeMillis() - eventTimeRaw) / 1000
        if (timeStartedDiff == 1L) {
            return context.getString(R.string.one_sec_short)
        } else if (2 <= timeStartedDiff && 59 >= timeStartedDiff) {
            return String.format(context.getString(R.string.secs_short), timeStartedDiff)
        } else if (60 <= timeStartedDiff && 119 >= timeStartedDiff) {
            return context.getString(R.string.one_min_short)
        } else if (120 <= timeStartedDiff && 3599 >= timeStartedDiff) {
            return String.format(context.getString(R.string.mins_short), timeStartedDiff / 60)
        } else if (3600 <= timeStartedDiff && 7199 >= timeStartedDiff) {
            return context.getString(R.string.one_hour_short)
        } else if (7200 <= timeStartedDiff && 86399 >= timeStartedDiff) {
            return String.format(context.getString(R.string.hours_short), timeStartedDiff / 3600)
        } else if (86400 <= timeStartedDiff && 172799 >= timeStartedDiff) {
            return context.getString(R.string.one_day_short)
        } else if (172800 <= timeStartedDiff && 604799 >= timeStartedDiff) {
            return String.format(context.getString(R.string.days_short), timeStartedDiff / 86400)
        } else if (604800 <= timeStartedDiff && 1209599 >= timeStartedDiff) {
            return context.getString(R.string.one_week_short)
        } else if (timeStartedDiff > 1209599) {
            return String.format(context.getString(R.string.weeks_short), timeStartedDiff / 604800)
        }

        return ""
    }

    @JvmStatic
    fun getBatteryCharingStatus(): Int {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus = InstafracApplication.instance.registerReceiver(null, ifilter)

        if (batteryStatus != null) {
            val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> return 0
                BatteryManager.BATTERY_STATUS_DISCHARGING -> return 2
                BatteryManager.BATTERY_STATUS_FULL -> return 1
            }
        }

        return 999
    }

    @JvmStatic
    fun isGooglePlayServicesAvailable(activity: Activity): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show()
            }
            return false
        }
        return true
    }

    @JvmStatic
    fun downloadFile(url: String, prefix: String? = null): Long {
        val mgr = InstafracApplication.instance.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val downloadUri = Uri.parse(url)
        val request = DownloadManager.Request(downloadUri)

        request.setTitle(InstafracApplication.instance.applicationContext.getString(R.string.app_name))
        request.setVisibleInDownloadsUi(true)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        val destinationSubDir = InstafracApplication.instance.applicationContext.getString(R.string.app_name)
        // The file name is the URL's last path segment, with the prefix and an underscore in front
        // when the prefix is not blank. For example, prefix "a" and ".../x.pdf" give "a_x.pdf".
        val destinationFilename = if (prefix.isNullOrBlank()) {
            downloadUri.lastPathSegment
        } else {
            "${prefix}_${downloadUri.lastPathSegment}"
        }

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destinationSubDir + File.separator + destinationFilename)

        request.allowScanningByMediaScanner()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresCharging(false)
        }

        // The download may run over Wi-Fi or mobile data, including metered and roaming
        // connections, and it does not wait for the device to be charging.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        request.setAllowedOverMetered(true)
        request.setAllowedOverRoaming(true)

        return mgr.enqueue(request)
    }
}
