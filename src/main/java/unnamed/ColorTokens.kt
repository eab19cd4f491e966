/*
 * Fixed ARGB colours for the Compose UI: two top-level gradient colours and an object of named
 * colour functions. Each function returns the same constant on every call.
 */
package unnamed

import androidx.compose.ui.graphics.Color

/** Top and bottom of the gradient behind the nav host. */
val GradientTopColor = Color(0xFF2A1F33)
val GradientBottomColor = Color(0xFF121018)

/** The app's colours (a dark theme with a pink accent). */
object ColorTokens {
    // primaryColor and accent return equal values, so changing one does not change the other.
    fun primaryColor(): Color = Color(0xFFFF3D7F)

    fun secondaryColor(): Color = Color(0xFF9C6BFF)

    // tertiaryColor and highlightColor share this value, and checkedColor shares its value with
    // tabUnselected.
    fun tertiaryColor(): Color = Color(0xFFFFC83D)

    fun accent(): Color = Color(0xFFFF3D7F)

    fun onPrimary(): Color = Color.White

    fun titleColor(): Color = Color.White

    fun sectionTitle(): Color = Color(0xFFEDEDF2)

    fun subtitle(): Color = Color(0xFFB8B6C2)

    fun secondaryText(): Color = Color(0xFF9A98A6)

    fun textPurple(): Color = Color(0xFFB79CFF)

    fun highlightColor(): Color = Color(0xFFFFC83D)

    fun checkedColor(): Color = Color(0xFF8E8C99)

    fun defaultColor(): Color = Color(0xFFFFD66B)

    fun cardBackground(): Color = Color(0xFF2A2733)

    fun dialogBackground(): Color = Color(0xFF23202B)

    fun gradientStart(): Color = Color(0xFFFF5B8E)

    fun gradientEnd(): Color = Color(0xFFB34DFF)

    fun tabSelected(): Color = Color.White

    fun tabUnselected(): Color = Color(0xFF8E8C99)
}
