/*
 * Maps the stored ui_lang tag to a Locale, and through wrap returns a Context whose configuration
 * carries that locale and its layout direction. "system" or any unknown tag maps to null, and the
 * base Context is then returned unchanged.
 */
package cn.taldalia.player

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * 界面语言覆盖：按设置里的 ui_lang 用 Locale.setDefault + Configuration.setLocale
 * 生成 createConfigurationContext 返回的新 Context。
 * "跟随系统"= 不 wrap。
 */
object UiLang {

    /** system 跟随系统，其余为各界面语言标签。 */
    val TAGS = arrayOf("system", "zh", "hant", "en", "ja", "ko", "ru", "de", "fr", "es", "pt", "ar", "pl")

    /**
     * "ar" requests Latin digits through the nu Unicode extension, and "hant" gives a Traditional
     * Chinese script locale with no region.
     */
    fun localeOf(tag: String): Locale? = when (tag) {
        "ar" -> Locale.forLanguageTag("ar-u-nu-latn")
        "de" -> Locale.GERMAN
        "en" -> Locale.ENGLISH
        "es" -> Locale("es", "ES")
        "fr" -> Locale.FRENCH
        "ja" -> Locale.JAPANESE
        "ko" -> Locale.KOREAN
        "pl" -> Locale("pl", "PL")
        "pt" -> Locale("pt", "PT")
        "ru" -> Locale("ru", "RU")
        "zh" -> Locale.SIMPLIFIED_CHINESE
        "hant" -> Locale.forLanguageTag("zh-Hant")
        else -> null // system → 跟随系统
    }

    fun wrap(base: Context): Context {
        val loc = localeOf(AppSettings.uiLang(base)) ?: return base // system → 不动
        // This changes the process-wide default, so locale-dependent formatting follows the chosen
        // language and not only resources.
        Locale.setDefault(loc)
        // Copying the base configuration keeps its other fields.
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(loc)
        // This makes "ar" lay out right-to-left.
        cfg.setLayoutDirection(loc)
        return base.createConfigurationContext(cfg)
    }
}
