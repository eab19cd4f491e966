/*
 * Draws a permission prompt as one lazy-list item and runs onClick when the user taps its allow
 * control. invoke enters the LazyItemScope, and renderPermissionPrompt picks one of two layouts
 * from AppConfig.settings.isNewLayoutEnabled() each time it composes. Both layouts show the
 * permissions_tips string; they differ in arrangement, colours and the kind of control that
 * carries the click.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import unnamed.AppConfig
import unnamed.ColorTokens
import com.norririx.skits.shortplay.R.drawable as DrawableIds
import com.norririx.skits.shortplay.R.string as StringIds

/**
 * Holds only the click callback and no other state, so one instance can be invoked on every
 * composition of the item.
 */
class PermissionPromptItem(private val onClick: () -> Unit) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            renderPermissionPrompt()
        }
    }

    @Composable
    fun LazyItemScope.renderPermissionPrompt() {
        // The flag is read on each composition of this item, so the branch shown follows its value
        // at that moment. When false, a Row is drawn instead, with the tip text weighted to take
        // the leftover width and a Material Button whose content is
        // T2VideoScreenLambdas.allowButtonContent; that branch takes its card colour from
        // ColorTokens, while the new layout uses the fixed 0xFF302E3A.
        if (AppConfig.settings.isNewLayoutEnabled()
        ) {
            // 新布局设计（垂直排列）
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF302E3A), RoundedCornerShape(16.dp))
                    .padding(horizontal = 40.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 图标
                Image(
                    painter = painterResource(DrawableIds.logo_video_p),
                    contentDescription = null,
                )
                // 提示文本
                Text(
                    text = stringResource(StringIds.permissions_tips),
                    modifier = Modifier.padding(vertical = 16.dp),
                    color = Color.White,
                    fontSize = 14.sp
                )

                // 按钮（占满宽度，内容居中）
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = arrayOf(
                                    ColorTokens.gradientStart(),
                                    ColorTokens.gradientEnd()
                                ).toList(),
                                tileMode = TileMode.Clamp,
                            ),
                            shape = RoundedCornerShape(50)
                        )
                        .padding(10.dp)
                        .clickable(onClick = onClick),
                    contentAlignment = Alignment.Center
                ) {
                    // The surrounding Box acts as the button here: RoundedCornerShape(50) means 50
                    // percent corners, giving pill-shaped ends. Because clickable comes after
                    // padding(10.dp), only the area inside that 10 dp inset reacts to taps, while
                    // the gradient from ColorTokens fills the whole box.
                    Text(
                        text = stringResource(StringIds.allow),
                        color = Color.White,
                        fontSize = 20.sp,
                    )
                }
            }
        } else {
            // 原布局设计（水平排列）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        ColorTokens.cardBackground(),
                        RoundedCornerShape(16.dp)
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 提示文本（占满剩余空间）
                Text(
                    text = stringResource(StringIds.permissions_tips),
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 10.sp
                )

                // 按钮
                Button(
                    onClick = onClick,
                    content = T2VideoScreenLambdas.allowButtonContent
                )
            }
        }
    }
}
