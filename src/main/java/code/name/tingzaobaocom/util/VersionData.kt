package code.name.tingzaobaocom.util

/**
 * The newest version the service offers, as api/version.php returns it.
 */
data class VersionData(
    val versionCode: Int,
    val versionName: String,
    val message: String,
    val downloadUrl: String
)
