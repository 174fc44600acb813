/*
 * Shows an error message as a small rounded, raised card with red text, and shows nothing when the
 * message is null. The private wrapper reads the shared message state each time it is invoked
 * inside an animated-visibility scope.
 */
package com.example.onebook.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class AiErrorToastContent(private val aiErrorToastMessage: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Reading the state's value during composition subscribes to it, so a new message makes
        // this recompose.
        AiErrorToast(aiErrorToastMessage.value)
    }
}

@Composable
fun AiErrorToast(message: String?) {
        // A null message emits no UI at all, so an empty card never appears.
        message?.let { msg ->
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 4.dp
            ) {
                Text(
                    text = msg,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    color = Color.Red,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
}
