/*
 * Draws a back-arrow icon button that calls alVolver when tapped, with a translated content
 * description read through T and the icon tinted with TextPrimary.
 */
package com.syneria.survey.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.syneria.survey.util.T

internal class PantallaHistorialIconButtonContent(
    private val alVolver: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = alVolver) {
            Icon(
                Icons.Rounded.ArrowBack,
                contentDescription = T.get("volver"),
                tint = TextPrimary,
            )
        }
    }
}
