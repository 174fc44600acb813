package com.example.onebook.ui.folio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the intensive reading sheet. */
object `ComposableSingletons$FolioIntensiveReadingSheetKt` {
    internal val lambda_1: @Composable () -> Unit = ComposableSingletonsFolioIntensiveReadingSheet1

    /**
     * From here each target's number runs one ahead of the lambda index, because Sheet2 sits at
     * lambda_10.
     */
    internal val lambda_2: @Composable () -> Unit = ComposableSingletonsFolioIntensiveReadingSheet3

    internal val lambda_3: @Composable () -> Unit = ComposableSingletonsFolioIntensiveReadingSheet4

    internal val lambda_4: @Composable () -> Unit = ComposableSingletonsFolioIntensiveReadingSheet5

    internal val lambda_5: @Composable () -> Unit = ComposableSingletonsFolioIntensiveReadingSheet6

    internal val lambda_6: @Composable () -> Unit = ComposableSingletonsFolioIntensiveReadingSheet7

    /**
     * lambda_7 and lambda_8 are the 16 dp Edit and Delete icons.
     */
    internal val lambda_7: @Composable () -> Unit = ComposableSingletonsFolioIntensiveReadingSheet8

    internal val lambda_8: @Composable () -> Unit = ComposableSingletonsFolioIntensiveReadingSheet9

    internal val lambda_9: @Composable () -> Unit = ComposableSingletonsFolioIntensiveReadingSheet10

    /**
     * Only this entry takes a RowScope receiver, so it can be invoked only inside a Row's content.
     */
    internal val lambda_10: @Composable RowScope.() -> Unit = ComposableSingletonsFolioIntensiveReadingSheet2
}
