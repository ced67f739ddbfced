// Stand-in for emoji2's metadata table (merged into BatteryTestHelpers, not served here).
package S

import java.nio.ByteBuffer

class b_2 {
    var a: Int = 0
    var b: Int = 0
    var c: Int = 0
    var d: ByteBuffer? = null
}
