/*
 * Two Robolectric checks that run without an activity. One compares the hand-kept R class with the
 * app's resources. The other shows that values written through one Settings are read back through
 * a new one over the same context.
 */
package de.pellato.writer

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** R.java is committed by hand: each text of the app's resources must sit at its id there. */
    @Test
    fun everyTextOfTheAppSitsAtItsIdOfR() {
        val res = context.resources
        // The fields of each R class are walked by reflection. Names the resources don't know
        // (getIdentifier gives 0) are skipped, but at least one must match, so a type whose fields
        // all miss fails.
        for ((type, fields) in listOf("string" to R.string::class.java, "plurals" to R.plurals::class.java, "array" to R.array::class.java)) {
            val defined = fields.fields.filter { res.getIdentifier(it.name, type, context.packageName) != 0 }
            assertTrue(type, defined.isNotEmpty())
            for (field in defined) {
                // The field's static int must equal the id the resources give its name, and its
                // text must not be blank; plurals are read at quantity 2 and arrays are joined.
                val id = field.getInt(null)
                assertEquals(field.name, id, res.getIdentifier(field.name, type, context.packageName))
                val text = when (type) {
                    "string" -> res.getString(id)
                    "plurals" -> res.getQuantityText(id, 2)
                    else -> res.getStringArray(id).joinToString()
                }
                assertTrue(field.name, text.isNotBlank())
            }
        }
    }

    @Test
    fun valuesOutliveTheInstance() {
        val folder = Uri.parse("content://notes/tree/root")
        Settings(context).apply {
            proseSize = ProseSize.LARGER
            pinTag = "work"
            startTag = "home"
            moveTagsDeclined = true
            this.folder = folder
        }
        Settings(context).apply {
            assertEquals(ProseSize.LARGER, proseSize)
            assertEquals(SortBy.UPDATED, sortBy)
            assertEquals("work", pinTag)
            assertEquals("home", startTag)
            assertEquals(true, moveTagsDeclined)
            assertEquals(folder, this.folder)
        }
    }
}
