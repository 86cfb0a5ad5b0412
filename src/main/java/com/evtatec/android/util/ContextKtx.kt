package com.evtatec.android.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.annotation.StringRes
import com.evtatec.calculator.R

/**
 * Opens the link held by the string resource urlRes; a toast tells when no app can open it.
 */
fun Context.openURL(@StringRes urlRes: Int) = openUri(getString(urlRes))

@JvmName("openURLIn")
fun openURL(context: Context, @StringRes urlRes: Int) = context.openURL(urlRes)

/**
 * Opens this app's page of the store (the store app handles the link when installed).
 */
fun Context.openPlayStore() = openUri("https://play.google.com/store/apps/details?id=$packageName")

@JvmName("openPlayStoreIn")
fun openPlayStore(context: Context) = context.openPlayStore()

/**
 * The versionName of this app's package, or "" when it has none.
 */
fun Context.getVersionName(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

private fun Context.openUri(uri: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, R.string.error_no_app_installed_to_open_url, Toast.LENGTH_SHORT).show()
    }
}
