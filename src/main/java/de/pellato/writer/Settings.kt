package de.pellato.writer

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Light or dark colors; [SYSTEM] follows the device. */
enum class ThemeMode(val label: Int) {
    SYSTEM(R.string.theme_system),
    LIGHT(R.string.theme_light),
    DARK(R.string.theme_dark),
}

/** Face of the note text; [SYSTEM] is the platform's default face. */
enum class ProseFont(val label: Int) {
    SYSTEM(R.string.font_system),
    LITERATA(R.string.font_literata),
    EB_GARAMOND(R.string.font_eb_garamond),
}

/** Steps of the note text's size, as a factor on the face's corrected size. */
enum class ProseSize(val scale: Float, val label: Int) {
    SMALL(0.9f, R.string.size_small),
    NORMAL(1f, R.string.size_normal),
    LARGE(1.1f, R.string.size_large),
    LARGER(1.25f, R.string.size_larger),
    LARGEST(1.4f, R.string.size_largest),
}

/** Steps of the note text's line spacing, as a factor on the line height only. */
enum class ProseLeading(val scale: Float, val label: Int) {
    TIGHT(0.9f, R.string.leading_tight),
    NORMAL(1f, R.string.leading_normal),
    AIRY(1.15f, R.string.leading_airy),
}

/** What the library list is sorted by. */
enum class SortBy(val label: Int) {
    TITLE(R.string.sort_by_title),
    CREATED(R.string.sort_by_created),
    UPDATED(R.string.sort_by_updated),
    LENGTH(R.string.sort_by_length),
}

enum class SortOrder { ASCENDING, DESCENDING }

/** [FULL] rows show an excerpt under the title; [COMPACT] rows do not. */
enum class RowDensity(val label: Int) {
    COMPACT(R.string.density_compact),
    FULL(R.string.density_full),
}

/**
 * The user's choices, kept in SharedPreferences. Each value is also snapshot state, so a
 * composition that reads it recomposes when it changes; setting one writes both.
 */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var themeMode by choice("theme_mode", ThemeMode.SYSTEM)
    var proseFont by choice("prose_font", ProseFont.SYSTEM)
    var proseSize by choice("prose_size", ProseSize.NORMAL)
    var proseLeading by choice("prose_leading", ProseLeading.NORMAL)
    var sortBy by choice("sort_by", SortBy.UPDATED)
    var sortOrder by choice("sort_order", SortOrder.DESCENDING)
    var rowDensity by choice("row_density", RowDensity.FULL)

    /** The tag whose notes stay on top of the list; "" for none. */
    var pinTag by pref("pin_tag", { it ?: "" }, { it })

    /** The tag the library opens on; null for all notes. */
    var startTag by pref("start_tag", { it }, { it })

    /** Set once the user turned down moving inline tags, so the offer is not shown again. */
    var moveTagsDeclined by pref("move_tags_declined", { it == "true" }, { it.toString() })

    /** The notes folder's tree Uri, as the folder picker granted it; null until one is chosen. */
    var folder by pref("folder", { it?.let(Uri::parse) }, { it?.toString() })

    // Every value is stored as a string (null removes the key), so one delegate serves all types.
    private fun <T> pref(key: String, read: (String?) -> T, write: (T) -> String?) =
        object : ReadWriteProperty<Any?, T> {
            private val state = mutableStateOf(read(prefs.getString(key, null)))

            override fun getValue(thisRef: Any?, property: KProperty<*>): T = state.value

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                state.value = value
                prefs.edit().putString(key, write(value)).apply()
            }
        }

    // Enums are stored by name; an unset key reads as the default.
    private inline fun <reified E : Enum<E>> choice(key: String, default: E) =
        pref(key, { name -> enumValues<E>().firstOrNull { it.name == name } ?: default }, { it.name })
}
