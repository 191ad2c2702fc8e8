package cn.taldalia.player

/** License API 地址。 */
object LicenseApi {
    /** API 基址，无尾斜杠。 */
    val BASE_URL = "https://api.license.example"

    /**
     * Endpoints are built from BASE_URL, which has no trailing slash.
     */
    val IAP_VERIFY = BASE_URL + "/api/iap/verify"
    val ACTIVATE = BASE_URL + "/api/activate"
}
