// Replacement for compose-video (io.sanghun:compose-video) written for this project over media3.
package io.sanghun.compose.video

import androidx.media3.common.Player

enum class RepeatMode(internal val value: Int) {
    NONE(Player.REPEAT_MODE_OFF),
    ONE(Player.REPEAT_MODE_ONE),
}
