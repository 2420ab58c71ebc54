/*
 * Holds the export dialog's fixed pieces as stored composable lambdas. They look up their strings
 * and icon from resources during composition, so the text follows the current locale while each
 * lambda instance stays the same.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import de.pellato.writer.R

@Suppress("unused")
object ExportDialogSingletons {
    /**
     * The RowScope receiver matches the content parameter of Material 3 buttons, so this lambda
     * can be passed straight in as button content.
     */
    internal val confirmButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.export_confirm))
    }

    internal val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }

    internal val dialogHeadingLambda: @Composable () -> Unit = {
        DialogHeading(
            ImageVector.vectorResource(R.drawable.ic_archive),
            stringResource(R.string.export_title)
        )
    }
}
