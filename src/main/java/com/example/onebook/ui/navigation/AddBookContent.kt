package com.example.onebook.ui.navigation

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.example.onebook.ui.screens.AddBookScreen
import com.example.onebook.ui.viewmodel.BookshelfViewModel

/**
 * Route `add_book`: the picked file is imported; the shelf shows it at once as a placeholder, and a
 * failed import shows a toast.
 */
@Composable
fun AddBookContent(bookshelfViewModel: BookshelfViewModel, navController: NavHostController) {
    val context = LocalContext.current
    AddBookScreen(
        onBack = { navController.popBackStack() },
        onFilePicked = { uri ->
            bookshelfViewModel.importBook(
                uri,
                context.contentResolver.getType(uri),
                onComplete = { navController.popBackStack() },
                onError = { e ->
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "导入失败：${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            )
        }
    )
}
