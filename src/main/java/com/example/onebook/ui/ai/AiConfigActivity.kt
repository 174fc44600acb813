package com.example.onebook.ui.ai

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.navigation.compose.rememberNavController
import com.example.onebook.HiltActivity
import com.example.onebook.ui.screens.SettingsScreen
import dagger.hilt.android.AndroidEntryPoint

/**
 * The AI settings of the profile page (API key, base URL, models, verify) on their own, opened
 * from the AI lookup sheet; back finishes it.
 */
@AndroidEntryPoint
class AiConfigActivity : HiltActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { SettingsScreen(navController = rememberNavController(), onBack = ::finish) } }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, AiConfigActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
