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

    /** R.java is committed by hand, so each of its text ids must meet a resource of that name. */
    @Test
    fun everyTextIdOfRResolves() {
        val res = context.resources
        fun ids(type: Class<*>) = type.fields.map { it.name to it.getInt(null) }
        for ((name, id) in ids(R.string::class.java)) assertTrue(name, res.getString(id).isNotBlank())
        for ((name, id) in ids(R.plurals::class.java)) assertTrue(name, res.getQuantityText(id, 2).isNotBlank())
        for ((name, id) in ids(R.array::class.java)) assertTrue(name, res.getStringArray(id).isNotEmpty())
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
