// Stand-in for appcompat's drawable manager (merged into ScheduleAlarmHelper, not served here).
package drawable

import android.content.Context
import android.graphics.drawable.Drawable

class DrawableManager {
    fun getDrawable(context: Context, resId: Int): Drawable? = context.getDrawable(resId)

    companion object {
        private val instance = DrawableManager()

        fun get(): DrawableManager = instance
    }
}
