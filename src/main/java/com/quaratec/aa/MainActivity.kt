package com.quaratec.aa

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.quaratec.aa.ui.theme.ArrowAmazeTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so content draws behind the system bars from the first frame.
        enableEdgeToEdge()
        setContent {
            ArrowAmazeTheme {
                // A full-size surface paints the theme background behind everything ArrowAmazeApp
                // draws.
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    ArrowAmazeApp()
                }
            }
        }
    }
}
