/*
 * Keeps the settings screen's title, back icon, section headings and cancel labels as composable
 * lambdas in one object. Each lambda is created once, so callers reuse the same instances across
 * recompositions. String resources are read at composition, not when the object is created.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Label
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.pellato.writer.R

internal object SettingsScreenSingletons {
  internal val titleLambda: @Composable () -> Unit = { Text(stringResource(R.string.settings_title)) }

  /**
   * The resolved string is the icon's content description, which accessibility services read.
   */
  internal val backIconLambda: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back)) }

  internal val languageHeadingLambda: @Composable () -> Unit = { DialogHeading(Icons.Outlined.Language, stringResource(R.string.settings_language)) }

  /**
   * Like the language heading, this passes an icon and a resolved title to DialogHeading.
   */
  internal val startTagHeadingLambda: @Composable () -> Unit = { DialogHeading(Icons.AutoMirrored.Outlined.Label, stringResource(R.string.settings_start_tag)) }

  internal val languageCancelLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))}

  /**
   * Renders the same cancel text as languageCancelLambda, kept as a separate field.
   */
  internal val tagCancelLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))}

}
