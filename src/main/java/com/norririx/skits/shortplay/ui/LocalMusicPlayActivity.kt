/*
 * Shows the music player screen over a full-screen vertical gradient and closes the activity when
 * the screen asks to go back.
 */
package com.norririx.skits.shortplay.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import com.norririx.skits.shortplay.ui.screen.LocalMusicPlayScreen
import com.norririx.skits.shortplay.ui.theme.ShortPlayTheme
import unnamed.GradientBottomColor
import unnamed.GradientTopColor

/**
 * Hosts the music player. The queue comes from the preferences the folder page or the Music tab
 * wrote; it is also MusicPlayerService's session activity.
 */
class LocalMusicPlayActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before setContent, so the gradient box can fill the area behind
        // the system bars.
        enableEdgeToEdge()
        setContent {
            ShortPlayTheme {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.verticalGradient(listOf(GradientTopColor, GradientBottomColor)))
                ) {
                    // finish() ends only this activity; whatever launched it, such as the music
                    // folder page, is left underneath.
                    LocalMusicPlayScreen(onBack = { finish() })
                }
            }
        }
    }
}
