/*
 * Holds the two composable lambdas that make up the main screen. navHostContent locks the screen
 * to portrait, remembers a nav controller and draws the nav host over a top-to-bottom gradient.
 * themeContent wraps navHostContent in ShortPlayTheme.
 */
package com.norririx.skits.shortplay.ui

import android.content.pm.ActivityInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.navigation.compose.rememberNavController
import com.norririx.skits.shortplay.ui.nav.StpNavHost
import com.norririx.skits.shortplay.ui.screen.LockScreenOrientation
import com.norririx.skits.shortplay.ui.theme.ShortPlayTheme
import unnamed.GradientBottomColor
import unnamed.GradientTopColor

object MainActivityKt {
    /**
     * rememberNavController keeps the same controller across recompositions. Each place that
     * composes this lambda gets its own controller.
     */
    val navHostContent: @Composable () -> Unit = {
        LockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        val navController = rememberNavController()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            GradientTopColor,
                            GradientBottomColor,
                        )
                    )
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // StpNavHost fills the whole Box, so the TopStart alignment only matters for a
            // destination that draws smaller than the screen. The gradient behind it runs from
            // GradientTopColor down to GradientBottomColor.
            StpNavHost(
                modifier = Modifier.fillMaxSize(),
                navController = navController
            )
        }
    }

    /**
     * Wrapping navHostContent here lets LockScreenOrientation and every nav destination read
     * ShortPlayTheme values.
     */
    val themeContent: @Composable () -> Unit = {
        ShortPlayTheme(content = navHostContent)
    }
}
