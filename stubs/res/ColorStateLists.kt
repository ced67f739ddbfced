// Stand-in for androidx core's ColorStateList cache and inflation (merged into ScheduleAlarmHelper, not
// served here); the framework inflates.
package res

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.util.SparseArray
import android.util.TypedValue
import org.xmlpull.v1.XmlPullParser
import java.util.WeakHashMap

data class ResourcesKey(val resources: Resources, val theme: Resources.Theme?)

class ColorStateListEntry(val colorStateList: ColorStateList, configuration: Configuration, theme: Resources.Theme?) {
    val configuration = Configuration(configuration)
    val themeHash = theme?.hashCode() ?: 0
}

object ColorStateListCache {
    val lock = Any()
    val cache = WeakHashMap<ResourcesKey, SparseArray<ColorStateListEntry>>()
    val typedValueCache = ThreadLocal<TypedValue>()
}

object ColorStateListInflater {
    /**
     * Hands parsing to the framework, whereas the androidx inflater parses the XML itself and
     * supports its lStar attribute.
     */
    fun inflate(resources: Resources, parser: XmlPullParser, theme: Resources.Theme?): ColorStateList =
        ColorStateList.createFromXml(resources, parser, theme)
}
