/*
 * Keeps an EPUB reader entry point whose only effect is a toast: both the start helper and a
 * direct launch tell the user the reader is off instead of opening a book.
 */
package com.example.onebook.ui.readium

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ReadiumEpubActivity : AppCompatActivity() {
    
    companion object {
        fun start(context: Context, epubPath: String, bookId: Long = 0) {
            Toast.makeText(context, "Readium Reader is disabled. Please use GalleLio.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Toast.makeText(this, "Readium Reader is temporarily disabled due to dependency conflicts.", Toast.LENGTH_LONG).show()
        // Finishing inside onCreate closes the activity straight after the toast, so nothing else
        // is shown.
        finish()
    }
}
