/*
 * Holds the search dialog's slot contents as composable lambdas in one object, so each is built
 * once and the same instance is passed on every recomposition. Strings resolve when composed, so
 * they follow the current locale.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.pellato.writer.R

internal object SearchDialogSingletons {
  internal val headingLambda: @Composable () -> Unit = { DialogHeading(Icons.Filled.Search, stringResource(R.string.search_title)) }

  internal val textLabelLambda: @Composable () -> Unit = {
    Text(
          stringResource(R.string.search_text_label))
  }

  /**
   * The RowScope receiver lets these lambdas fill row-scoped content slots, such as a Material 3
   * button's content parameter.
   */
  internal val applyButtonLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.search_apply))}

  internal val clearButtonLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.search_clear))}

}
