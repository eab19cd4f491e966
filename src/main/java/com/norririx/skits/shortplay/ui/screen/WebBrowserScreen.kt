/*
 * Shows an in-app browser with an address bar on top and, below it, either a start page or a web
 * page, chosen by whether loadUrlState is empty. Typing, tapping a history entry or tapping a
 * shortcut writes a URL into loadUrlState and inputUrlState together. That makes the next
 * composition drop the start page and show the WebView instead. Each page the WebView reports is
 * written back into the address field and stored as a browser history row through
 * StpRoomHelp.database. The start page reads those rows back to build its two-column history grid.
 */
package com.norririx.skits.shortplay.ui.screen

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.model.d.BrowserHistoryData
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import kotlinx.coroutines.launch
import com.blankj.utilcode.util.ImageUtils
import unnamed.CryptoUtil
import com.norririx.skits.shortplay.R.drawable as DrawableIds
import unnamed.ColorTokens
import com.norririx.skits.shortplay.R.string as StringIds

/**
 * Start page when loadUrlState is empty (history grid, "Recommend" shortcuts and the
 * StpMobEnum.NT_BROWSER_SEARCH view), otherwise a WebView showing loadUrlState.
 */
@Composable
fun WebBrowserScreen(
    loadUrl: String,
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    // Created here, outside the branch that shows the WebView, so it is kept across recompositions
    // and passed to that WebView.
    val navigator = rememberWebViewNavigator()
    val scope = rememberCoroutineScope()

    // remember has no key, so the loadUrl argument only seeds these two states on first
    // composition; later values of the parameter are ignored. loadUrlState decides what is shown,
    // and inputUrlState is only the editable text in the field.
    val loadUrlState = remember { mutableStateOf(loadUrl) }
    // Kept apart from loadUrlState so that typing does not navigate; only onDone, the history
    // grid, the shortcuts or a page change update the loaded address.
    val inputUrlState = remember { mutableStateOf(loadUrl) }

    // System back always leaves the screen through onBack, whichever branch is shown; it does not
    // step back through pages inside the WebView.
    BackHandler {
        onBack()
    }

    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(DrawableIds.btn_return),
                    contentDescription = stringResource(StringIds.des_back),
                    modifier = Modifier
                        .clickable {
                            onBack()
                        }
                )

                Spacer(modifier = Modifier.width(12.dp))

                // Stacks the text field with the search and clear images drawn on top of it; the
                // rounded background draws the pill behind the transparent field.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF494455), RoundedCornerShape(50))
                ) {

                    // The empty leadingIcon and trailingIcon lambdas still make Material3 reserve
                    // an icon-sized slot at each end, so typed text stays clear of the images
                    // overlaid at the start and end of the Box.
                    OutlinedTextField(
                        value = inputUrlState.value,
                        onValueChange = {
                            inputUrlState.value = it
                        },
                        textStyle = TextStyle(color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Start),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(50),
                        leadingIcon = {
                        },
                        trailingIcon = {
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                val text = inputUrlState.value
                                // Anything that is not an https address is sent to a web search
                                val url = if (text.startsWith("https://")) {
                                    text
                                } else {
                                    "https://www.google.com/search?q=${Uri.encode(text)}"
                                }
                                if (text.isNotEmpty()) {
                                    // Blank input changes nothing, so an empty field never
                                    // switches the screen away from the start page.
                                    loadUrlState.value = url
                                    // Copies the final URL back into the field, so a search shows
                                    // the full search address rather than the words typed.
                                    inputUrlState.value = loadUrlState.value
                                }
                            }
                        ),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            cursorColor = Color(0xFF7C7A80),
                            focusedBorderColor = Color.Transparent,
                            unfocusedBorderColor = Color.Transparent
                        )
                    )

                    // Placed at CenterStart with 16dp padding so it sits inside the slot reserved
                    // by the empty leadingIcon.
                    Image(
                        painter = painterResource(DrawableIds.ic_search),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 16.dp)
                    )

                    // The clear button appears only while there is text. Tapping it empties only
                    // inputUrlState, so the page in loadUrlState stays loaded.
                    if (inputUrlState.value.isNotEmpty()) {
                        Image(
                            painter = painterResource(DrawableIds.ic_web_clear),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(end = 16.dp)
                                .clickable {
                                    inputUrlState.value = ""
                                }
                        )
                    }
                }
            }

            // The StpNativeView block is part of the start page only and leaves the layout as soon
            // as a URL is loaded.
            if (loadUrlState.value.isEmpty()) {
                StpNativeView(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
                    mobEnum = StpMobEnum.NT_BROWSER_SEARCH
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
        ) {
            if (loadUrlState.value.isEmpty()) {
                // Remembered inside this branch, so the list is created fresh each time the start
                // page enters composition, for example when loadUrlState is set back to empty.
                val webList = remember { mutableStateListOf<BrowserHistoryData>() }

                // Keyed on Unit, so it runs once each time this branch enters composition. It
                // appends the rows from getLatestBrowserHistory to the empty list, and the grid
                // appears once they arrive.
                LaunchedEffect(Unit) {
                    val value = StpRoomHelp.database.getLatestBrowserHistory()
                    webList.addAll(value)
                }

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    // With no stored history the header and grid are skipped entirely, and the
                    // Recommend section moves to the top.
                    if (webList.isNotEmpty()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "History",
                                color = ColorTokens.sectionTitle(),
                                fontSize = 16.sp
                            )

                            Image(
                                painter = painterResource(DrawableIds.ic_web_delete),
                                contentDescription = null,
                                modifier = Modifier
                                    .clickable {
                                        // The list is cleared before the database call, so the
                                        // grid disappears at once. If clearBrowserHistory throws, the
                                        // rows stay stored and show again on the next load.
                                        scope.launch {
                                            webList.clear()
                                            StpRoomHelp.database.clearBrowserHistory()
                                        }
                                    }
                            )
                        }

                        // Two fixed columns, so entries fill left then right. Example: five
                        // entries give three rows, with the last row holding one.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 14.dp, bottom = 20.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Items are read by index from the state list, so clearing webList
                            // empties the grid on the next recomposition.
                            items(webList.size) { i ->
                                val item = webList[i]
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(Color(0xFF302C38), RoundedCornerShape(50))
                                        .padding(6.dp)
                                        .clickable {
                                            // The stored URL is loaded as is, without the https
                                            // check applied to typed text, because it came from a
                                            // page the WebView already reported.
                                            loadUrlState.value = item.url
                                            inputUrlState.value = loadUrlState.value
                                        },
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // A null result means there is no icon path for this URL, and
                                    // the domain fallback below is used.
                                    val iconPath = CryptoUtil.iconPath(item.url, context)
                                    // Declared var so the fallback can replace it when the path is
                                    // null or no bitmap could be read from it.
                                    var bitmap = if (iconPath != null) {
                                        ImageUtils.getBitmap(iconPath)
                                    } else null
                                    // Fall back to a bundled icon picked by the site's domain
                                    if (bitmap == null) {
                                        bitmap = ImageUtils.getBitmap(
                                            when {
                                                item.url.contains("messenger.com") -> {
                                                    DrawableIds.icon_b_messenger
                                                }

                                                item.url.contains("snapchat.com") -> {
                                                    DrawableIds.icon_b_snapchat
                                                }

                                                item.url.contains("discord.com") -> {
                                                    DrawableIds.icon_b_discord
                                                }

                                                item.url.contains("youtube.com") -> {
                                                    DrawableIds.icon_b_ytb
                                                }

                                                item.url.contains("tiktok.com") -> {
                                                    DrawableIds.icon_b_tiktok
                                                }

                                                item.url.contains("facebook.com") -> {
                                                    DrawableIds.icon_b_facebook
                                                }

                                                item.url.contains("instagram.com") -> {
                                                    DrawableIds.icon_b_instagram
                                                }

                                                item.url.contains("disneyplus.com") -> {
                                                    DrawableIds.icon_b_disney
                                                }

                                                else -> DrawableIds.logo_app
                                            }
                                        )
                                    }

                                    // getBitmap can still yield null here, for example if the
                                    // drawable cannot be turned into a bitmap. In that case the
                                    // icon and its 4dp spacer are both skipped and only the URL
                                    // text is shown.
                                    if (bitmap != null) {
                                        Image(
                                            bitmap = bitmap.asImageBitmap(),
                                            contentDescription = null,
                                            modifier = Modifier
                                                .size(18.dp)
                                                .clip(CircleShape),
                                            contentScale = ContentScale.Crop
                                        )
                                        Spacer(modifier = Modifier.width(4.dp))
                                    }
                                    // maxLines = 1 keeps each grid cell to one line, so long URLs
                                    // are cut rather than making rows uneven.
                                    Text(
                                        text = item.url,
                                        color = Color.White,
                                        fontSize = 12.sp,
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    }

                    // Shown whether or not there is any history, so the start page always offers
                    // the four shortcuts.
                    Text(
                        text = "Recommend",
                        color = ColorTokens.sectionTitle(),
                        fontSize = 16.sp
                    )

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 20.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each shortcut gets weight(1f), so the four share the row width equally.
                        // Like the history grid, each one sets both states to the same fixed
                        // address, which switches the screen to the WebView.
                        T3TopItem(Modifier.weight(1f), "TikTok", DrawableIds.icon_b_tiktok) {
                            loadUrlState.value = "https://newsroom.tiktok.com/"
                            inputUrlState.value = loadUrlState.value
                        }

                        T3TopItem(Modifier.weight(1f), "Facebook", DrawableIds.icon_b_facebook) {
                            loadUrlState.value = "https://m.facebook.com/"
                            inputUrlState.value = loadUrlState.value
                        }

                        T3TopItem(Modifier.weight(1f), "Instagram", DrawableIds.icon_b_instagram) {
                            loadUrlState.value = "https://www.instagram.com/"
                            inputUrlState.value = loadUrlState.value
                        }

                        T3TopItem(Modifier.weight(1f), "Disney+", DrawableIds.icon_b_disney) {
                            loadUrlState.value = "https://www.disneyplus.com/"
                            inputUrlState.value = loadUrlState.value
                        }
                    }
                }
            } else {
                // The onPageChanged callback keeps the address field in step with the page the WebView
                // reports, including pages reached by links inside it.
                WebView(
                    url = loadUrlState.value,
                    navigator = navigator,
                    onClose = onBack,
                    onPageChanged = { url, title ->
                        inputUrlState.value = url

                        scope.launch {
                            // Runs in scope rather than in the callback, so the database write
                            // does not block the WebView's page-change callback. Each reported
                            // page produces one row: historyId from CryptoUtil.urlId, the page
                            // title, and saveTime as epoch milliseconds from
                            // System.currentTimeMillis.
                            StpRoomHelp.database.insertBrowserHistory(
                                BrowserHistoryData(
                                    historyId = CryptoUtil.urlId(url),
                                    url = url,
                                    urlTitle = title,
                                    saveTime = System.currentTimeMillis()
                                )
                            )
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
