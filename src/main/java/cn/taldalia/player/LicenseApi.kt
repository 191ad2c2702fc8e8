package cn.taldalia.player

/** License API 地址。 */
object LicenseApi {
    /** API 基址，无尾斜杠：JVM 系统属性 license.base.url，未设时为 BuildConfig.LICENSE_BASE_URL。 */
    val BASE_URL = System.getProperty("license.base.url") ?: BuildConfig.LICENSE_BASE_URL

    /**
     * Endpoints are built from BASE_URL, which has no trailing slash.
     */
    val IAP_VERIFY = BASE_URL + "/api/iap/verify"
    val ACTIVATE = BASE_URL + "/api/activate"
}
