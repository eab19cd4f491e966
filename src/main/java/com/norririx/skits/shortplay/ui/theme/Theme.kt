/*
 * Builds the app's Material 3 theme. It picks a colour scheme, matches the status bar icon colour
 * to the dark or light choice, and wraps the content in MaterialTheme. The two static schemes
 * below are the fallback when dynamic colour is off or the device does not support it.
 */
package com.norririx.skits.shortplay.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import unnamed.ColorTokens

/**
 * Uses the same primary, secondary and tertiary as the light scheme, so only the remaining
 * darkColorScheme defaults differ between the two.
 */
val darkColorScheme: ColorScheme = darkColorScheme(
    primary = ColorTokens.primaryColor(),
    secondary = ColorTokens.secondaryColor(),
    tertiary = ColorTokens.tertiaryColor()
)

val lightColorScheme: ColorScheme = lightColorScheme(
    primary = ColorTokens.primaryColor(),
    secondary = ColorTokens.secondaryColor(),
    tertiary = ColorTokens.tertiaryColor()
)

@Composable
fun ShortPlayTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic colour needs API 31 (S) or later. On older devices this branch is skipped even
        // when dynamicColor is true, and the static schemes are used instead.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> darkColorScheme
        else -> lightColorScheme
    }
    val view = LocalView.current
    // isInEditMode is true in layout previews, where the context is not an Activity, so the cast
    // below would fail there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the status bar follows later
        // changes to darkTheme.
        SideEffect {
            val window = (view.context as Activity).window
            // Light status bar appearance means dark icons, so it is enabled only for a light
            // theme; with the default darkTheme = true the icons stay light.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography(),
        content = {
            ProvideTextStyle(
                LocalTextStyle.current,
                content
            )
        }
    )
}
