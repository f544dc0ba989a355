/*
 * Gathers device, OS, package, accessibility, battery, locale, storage and audio facts into Godot
 * Dictionary values keyed by snake_case strings. Each public method is independent, reads current
 * system state on every call and keeps nothing between calls. info passes tablet detection to
 * isTablet and hashing to the md5 extension, and uses the Activity's window manager when one is
 * given. Numbers are stored as Long or Double and flags as Boolean, except version_code, which is
 * stored as a String.
 */
package com.cydanix.alfred.platform

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.res.Resources
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager

import java.util.Locale

import org.godotengine.godot.Dictionary

object DeviceFacts {
    /**
     * Device, OS and package facts. `unity_device_id` is the MD5 hex
     * of ANDROID_ID.
     */
    fun info(context: Context, activity: Activity?): Dictionary {
        val res = Dictionary()
        // A null ANDROID_ID becomes an empty string, so both id entries are always strings and the
        // hash still runs.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        res["unity_device_id"] = androidId.md5()
        res["android_id"] = androidId
        val model = "${Build.MANUFACTURER} ${Build.MODEL}"
        res["model"] = model
        res["os_version"] = Build.VERSION.RELEASE.orEmpty()
        // SDK_INT is widened to Long, like the other integer entries.
        res["api_level"] = Build.VERSION.SDK_INT.toLong()
        val mi = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        res["total_memory_bytes"] = mi.totalMem
        res["is_tablet"] = isTablet(context, activity, model)
        res["is_ios_app_on_mac"] = false
        res["package_name"] = context.packageName
        val pm = context.packageManager
        val pi = pm.getPackageInfo(context.packageName, 0)
        res["version_name"] = pi.versionName.orEmpty()
        // longVersionCode exists only from API 28 (P), so older devices read the deprecated Int
        // versionCode. Either value is sent as a decimal string.
        res["version_code"] =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()).toString()
        // Any exception from either lookup gives an empty string, so info does not fail.
        res["installer_package"] = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 (R), the install source reports the package that started the
                // install.
                pm.getInstallSourceInfo(context.packageName).initiatingPackageName.orEmpty()
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(context.packageName).orEmpty()
            }
        }.getOrDefault("")
        res["manufacturer"] = Build.MANUFACTURER.orEmpty()
        res["model_code"] = Build.MODEL.orEmpty()
        // Tests the FLAG_SYSTEM bit of the application flags.
        res["is_system_app"] = (context.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        return res
    }

    private fun String.md5(): String {
        val digest = java.security.MessageDigest.getInstance("MD5")
        // Formats each byte as two lowercase hex digits. Formatter treats a negative Byte as
        // unsigned, so the 16-byte digest becomes 32 characters.
        return digest.digest(toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Classifies the device as a tablet from display geometry: a
     * diagonal of at least 7 inches with an aspect ratio below 2, or
     * a diagonal of at least 6 inches when the model name contains
     * " pad", " tab" or " matepad". Invalid metrics give `false`.
     */
    private fun isTablet(context: Context, activity: Activity?, model: String): Boolean {
        // Without an Activity, it falls back to the context's window service.
        val wm = (activity?.windowManager ?: context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        val display = wm.defaultDisplay
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        display.getRealMetrics(dm)
        // Guards the divisions by dpi below and rejects unusable metrics.
        if (dm.xdpi <= 0f || dm.ydpi <= 0f) return false
        if (dm.widthPixels <= 0 || dm.heightPixels <= 0) return false
        val w = dm.widthPixels.toFloat()
        val h = dm.heightPixels.toFloat()
        // Orientation does not matter. For example, 1200x1920 and 1920x1200 both give a ratio of
        // 1.6.
        val ratio = maxOf(w, h) / minOf(w, h)
        val wInch = w / dm.xdpi
        val hInch = h / dm.ydpi
        val diag = kotlin.math.sqrt(wInch * wInch + hInch * hInch)
        val name = model.lowercase()
        // " pad" does not match "matepad", which has no space before "pad", hence the separate "
        // matepad" check.
        val tabletName = name.contains(" pad") || name.contains(" tab") || name.contains(" matepad")

        // At 240 dpi, 1200x1920 gives 5 by 8 inches, a diagonal of about 9.43 and a ratio of 1.6,
        // so it is strong. At 400 dpi, 1080x2400 gives a diagonal of about 6.58 and a ratio of
        // 2.22, so it needs a tablet name.
        val strongEvidence = diag >= 7f && ratio < 2f
        val weakEvidence = diag >= 6f && tabletName
        return strongEvidence || weakEvidence
    }

    /**
     * `font_size_class` and `display_size_class` are -1 / 0 / +1
     * depending on whether fontScale is below, at or above 1.0 and
     * densityDpi is below, at or above the stable device density.
     */
    fun accessibility(context: Context): Dictionary {
        val res = Dictionary()
        val cfg = context.resources.configuration
        val fontScale = cfg.fontScale
        // For example, a fontScale of 1.15 gives +1 and exactly 1.0 gives 0.
        val levelClass = when {
            fontScale < 1.0f -> -1L
            fontScale > 1.0f -> +1L
            else -> 0L
        }
        res["font_size_class"] = levelClass
        val density = context.resources.displayMetrics.densityDpi
        // The stable density ignores the user's display-size setting, so a differing densityDpi
        // reflects that setting.
        val baseline = DisplayMetrics.DENSITY_DEVICE_STABLE
        res["display_size_class"] = when {
            density < baseline -> -1L
            density > baseline -> +1L
            else -> 0L
        }
        res["font_scale"] = fontScale.toDouble()
        return res
    }

    /**
     * Battery snapshot from the sticky battery broadcast. `level` is
     * the fraction level/scale, or -1.0 when unknown.
     */
    fun battery(context: Context): Dictionary {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Registering a null receiver only returns the last sticky intent and leaves nothing
        // registered. The intent may be null, hence the -1 defaults.
        val sticky = context.registerReceiver(null, filter)
        val rawLevel = sticky?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val rawScale = sticky?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = sticky?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // For example, level 45 on scale 100 gives 0.45. A zero scale gives -1.0 instead of
        // dividing by zero.
        val level = if (rawLevel < 0 || rawScale <= 0) -1.0 else rawLevel.toDouble() / rawScale
        // A full battery counts as charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        val res = Dictionary()
        res["level"] = level
        res["charging"] = charging
        return res
    }

    /**
     * Locale snapshot from the system `Configuration`, falling back
     * to `Locale.getDefault()`. Currency fields are empty when the
     * locale has no currency.
     */
    fun locale(): Dictionary {
        val systemConfig = Resources.getSystem().configuration
        // When the list from API 24 is empty, it falls back to the deprecated single locale field.
        val locale: Locale = (if (systemConfig.locales.isEmpty.not()) {
            systemConfig.locales[0]
        } else {
            @Suppress("DEPRECATION")
            systemConfig.locale
        }) ?: Locale.getDefault()
        val region = locale.country.orEmpty()
        val language = locale.language.orEmpty()
        // For example, language "en" with region "US" gives "en_US", and with no region gives
        // "en".
        val languageId = if (region.isNotEmpty()) "${language}_${region}" else language
        var currency: java.util.Currency? = null
        // Currency.getInstance throws for locales without a supported country. The throw is
        // swallowed and the currency stays null, which yields empty strings below.
        runCatching { currency = java.util.Currency.getInstance(locale) }
        val dict = Dictionary()
        dict["region"] = region
        dict["language"] = language
        dict["language_id"] = languageId
        dict["currency_code"] = currency?.currencyCode.orEmpty()
        dict["currency_symbol"] = currency?.symbol.orEmpty()
        return dict
    }

    /**
     * App, data and cache byte counts for this app's uid, queried via
     * `StorageStatsManager` on the volume holding the APK.
     */
    fun storageSizes(context: Context): Dictionary {
        val res = Dictionary()
        val applicationInfo = context.applicationInfo
        val sm = context.getSystemService(Context.STORAGE_STATS_SERVICE)
            as android.app.usage.StorageStatsManager
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE)
            as android.os.storage.StorageManager
        val apkFile = java.io.File(applicationInfo.sourceDir)
        // Finds the storage volume holding the installed APK, since stats are queried per volume.
        val uuid = storageManager.getUuidForPath(apkFile)
        // Nothing here catches an IOException from this query, so it reaches the caller.
        val stats = sm.queryStatsForUid(uuid, applicationInfo.uid)
        res["app_bytes"] = stats.appBytes
        res["data_bytes"] = stats.dataBytes
        res["cache_bytes"] = stats.cacheBytes
        return res
    }

    /** Recursive directory size in bytes. */
    private fun folderSize(root: java.io.File?): Long {
        if (root == null || !root.exists()) return 0L
        if (root.isFile) return root.length()
        var acc = 0L
        // An unreadable directory, where listFiles returns null, counts as 0.
        val children = root.listFiles() ?: return 0L
        for (child in children) acc += folderSize(child)
        return acc
    }

    /** Music stream volume as a percentage of its maximum. */
    fun audio(context: Context): Dictionary {
        val res = Dictionary()
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Integer division truncates. For example, volume 7 of 15 gives 700 / 15 = 46. A zero
        // maximum gives 0.
        val percent = if (maxVolume > 0) (volume * 100 / maxVolume).toLong() else 0L
        res["other_audio_playing"] = false
        res["volume_percent"] = percent
        // It is also true when the stream reports a maximum of 0.
        res["muted"] = percent == 0L
        return res
    }
}
