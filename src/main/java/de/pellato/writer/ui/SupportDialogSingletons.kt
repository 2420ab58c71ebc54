/*
 * Supplies the support dialog's heading and close-button label as composable lambdas created once
 * in one object, so each recomposition reuses the same instances.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.pellato.writer.R

internal object SupportDialogSingletons {
  internal val headingLambda: @Composable () -> Unit = { DialogHeading(Icons.Outlined.FavoriteBorder, stringResource(R.string.support_title)) }

  /**
   * The RowScope receiver lets this lambda fill a row-scoped slot such as a button's content.
   */
  internal val closeButtonLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_close))}

}
