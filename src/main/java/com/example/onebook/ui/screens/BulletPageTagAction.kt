package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** No-op default action for BulletPageTag. */
private object BulletPageTagAction : () -> Unit {

    /**
     * The empty body is on purpose: invoking this default has no effect.
     */
    override fun invoke() {}
}

/** The chapter counter between the bottom bar's buttons; tapping it opens the page jump. */
@Composable
fun BulletPageTag(text: String, onClick: () -> Unit = BulletPageTagAction) {
    Surface(onClick = onClick, shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surfaceVariant, shadowElevation = 4.dp) {
        Text(text, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.labelLarge)
    }
}
