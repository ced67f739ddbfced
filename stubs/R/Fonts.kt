// Stand-in for emoji2's font-provider lookup (merged into BatteryTestHelpers, not served here).
package R

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature

/** Reads a package's signing certificates (API 28+). */
class c_2(flags: Int) : A0.p_2(flags) {
    override fun b(packageManager: PackageManager, packageName: String): Array<Signature> =
        packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners ?: emptyArray()
}

/** A font loader for a request. */
class r_2(val context: Context, val request: A0.l_2)

/** An emoji font config. */
class s_2(val loader: r_2)
