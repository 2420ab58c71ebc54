package de.pellato.writer.vault

import android.content.Context
import de.pellato.writer.stubs.FolderDocumentsProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment

/** A vault over the stand-in document provider on a fresh temporary folder. */
abstract class VaultTestBase {
    @get:Rule val temp = TemporaryFolder()
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected lateinit var folder: File
    protected lateinit var vault: Vault

    @Before fun setUpVault() {
        folder = temp.newFolder("Notes")
        vault = Vault(context, FolderDocumentsProvider.register(folder))
    }

    protected fun put(name: String, text: String) = File(folder, name).writeText(text)
    protected fun text(name: String) = File(folder, name).readText()
    protected fun names() = folder.list()!!.sorted()
    protected fun index() = runBlocking { vault.readAll().first }
    protected fun note(name: String) = index().notes.single { it.file.name == name }
}
