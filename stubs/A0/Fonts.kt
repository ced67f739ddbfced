// Stand-in for emoji2's font-provider lookup (merged into BatteryTestHelpers, not served here).
package A0

import android.content.pm.PackageManager
import android.content.pm.Signature

/** Reads a package's signatures. */
open class p_2(val flags: Int) {
    @Suppress("DEPRECATION")
    open fun b(packageManager: PackageManager, packageName: String): Array<Signature> =
        packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: emptyArray()
}

/** A font request. */
class l_2(val authority: String, val packageName: String, val query: String, val certificates: List<List<ByteArray>>)
