/*
 * Builds a user-agent string of the form name/version (model;OS release;language) from build
 * constants, the default locale and the app's own package info. A failed package lookup yields
 * null, so the version becomes empty.
 */
package com.talriria.enterprise.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import java.util.Locale

class AppInfo(private val context: Context) {
  fun appName() = "mHip"
  fun appVersion(): String {
    val packageInfo = getPackageInfo()
    return if (packageInfo != null) packageInfo.versionName else ""
  }
  fun os() = "Android"
  fun deviceModel(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // The manufacturer is dropped when the model already starts with it, so "Maker X1" stays as
    // is, while "X1" becomes "Maker X1".
    return if (model.startsWith(manufacturer)) model else "$manufacturer $model"
  }

  fun osVersion(): String = Build.VERSION.RELEASE
  /**
   * Full language tags require API 21, so older releases report only the language code.
   */
  fun deviceLanguage(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Locale.getDefault().toLanguageTag() else Locale.getDefault().language

  fun userAgent() = "${appName()}/${appVersion()} (${deviceModel()};${os()} ${osVersion()};${deviceLanguage()})"

  private fun getPackageInfo() = getPackageInfo(context.packageName)

  private fun getPackageInfo(packageName: String): PackageInfo? {
    return try {
      context.packageManager.getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
      null
    }
  }
}
