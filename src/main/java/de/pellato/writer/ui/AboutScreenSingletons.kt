/*
 * Stores the About screen body as one lambda value; being an object property, every access returns
 * the same instance.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import de.pellato.writer.R

@Suppress("unused")
object AboutScreenSingletons {
    internal val aboutBodyLambda: @Composable ColumnScope.() -> Unit = {
        AboutBody(R.string.about_body_about)
    }
}
