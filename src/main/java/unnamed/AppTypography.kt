package unnamed

import androidx.compose.material3.Typography

object AppTypography {
    fun typography(): Typography = Typography()
}
