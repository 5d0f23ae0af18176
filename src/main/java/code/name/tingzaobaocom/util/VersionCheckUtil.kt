/*
 * Checks for a newer version. checkForUpdate waits on the IO dispatcher for the domain config and
 * reads api/version.php from service_domain. Back on the main thread, it shows an update dialog
 * when the served versionCode is higher than the installed one. A failure, a missing domain or an
 * unsuccessful response ends the check silently, apart from a log line for exceptions.
 */
package code.name.tingzaobaocom.util

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import code.name.tingzaobaocom.App
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.network.AppConfig
import code.name.tingzaobaocom.network.DomainManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Asks the service domain for the newest version and offers it when it is newer than this app.
 */
class VersionCheckUtil {
    companion object {
        fun checkForUpdate(activity: FragmentActivity) {
            activity.lifecycleScope.launch {
                val versionData = withContext(Dispatchers.IO) {
                    // An exception from the wait or the request is logged and read as no data.
                    try {
                        // The domains may still be loading on the first start.
                        App.instance!!.domainJob.join()
                        fetchVersionData(activity)
                    } catch (e: Exception) {
                        Log.e("VersionCheckUtil", "版本检查失败: ${e.message}")
                        null
                    }
                } ?: return@launch
                if (isNewer(activity, versionData)) showUpdateDialog(activity, versionData)
            }
        }

        private fun fetchVersionData(context: Context): VersionData? {
            val domain = AppConfig.getInstance(context).getString("service_domain") ?: return null
            val request = Request.Builder().url("$domain/api/version.php").build()
            // use closes the response on every path, including the early return of null.
            return DomainManager.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val json = JSONObject(response.body!!.string())
                // getInt and getString throw when versionCode or downloadUrl is missing, which
                // checkForUpdate catches; optString gives an empty string for a missing name or
                // message.
                VersionData(json.getInt("versionCode"), json.optString("versionName"),
                    json.optString("message"), json.getString("downloadUrl"))
            }
        }

        /**
         * Strictly higher: a served code of 12 against an installed 12 is not newer.
         */
        @Suppress("DEPRECATION")
        fun isNewer(context: Context, versionData: VersionData): Boolean =
            versionData.versionCode > context.packageManager.getPackageInfo(context.packageName, 0).versionCode

        private fun showUpdateDialog(activity: FragmentActivity, versionData: VersionData) {
            val message = versionData.message
            // One listener serves both buttons.
            val listener = DialogClickListener(activity, message, versionData, 0)
            MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.update_available, versionData.versionName))
                .setMessage(message)
                .setPositiveButton(R.string.update, listener)
                .setNegativeButton(R.string.later, listener)
                .show()
        }

        fun onUpdateDialogClick(activity: FragmentActivity, message: String, versionData: VersionData, dialog: DialogInterface, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The positive button opens downloadUrl in whatever app handles the link; any
                // other button dismisses the dialog.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(versionData.downloadUrl)))
            } else {
                dialog.dismiss()
            }
        }
    }
}
