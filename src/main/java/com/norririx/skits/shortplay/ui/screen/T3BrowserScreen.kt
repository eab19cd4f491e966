/*
 * Builds the browser start screen in Compose: a search bar, two rows of four shortcut tiles, a
 * scrolling list of recent browser history and an optional native view at the bottom. Every tap in
 * the shown code turns into a route string built from StpWebBrowserPage and is handed to
 * onUrlClick, so the caller decides how to navigate. History is kept in a remembered state list.
 * It is filled once from StpRoomHelp.database when the screen enters composition. A row's close
 * button removes the entry from that list first and then deletes it from the database.
 */
package com.norririx.skits.shortplay.ui.screen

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.model.d.BrowserHistoryData
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import com.norririx.skits.shortplay.ui.nav.StpWebBrowserPage
import kotlinx.coroutines.launch
import unnamed.AppConfig
import com.blankj.utilcode.util.ImageUtils
import unnamed.ColorTokens
import unnamed.CryptoUtil
import com.norririx.skits.shortplay.R.drawable as DrawableIds

/**
 * onUrlClick defaults to a no-op, so the screen can be composed without a navigation host; taps
 * then do nothing visible beyond the search bar's logEvent call.
 */
@Composable
fun T3BrowserScreen(onUrlClick: (String) -> Unit = {}) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Because clickable comes after padding(16.dp), only the inner content area reacts to
            // taps and shows the ripple; the 16dp ring of the rounded background around it does
            // not.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF494455), RoundedCornerShape(50))
                    .padding(16.dp)
                    .clickable {
                        // The bare route is used here rather than buildRoute(url), so no address is
                        // passed to the browser page. The event is logged after the navigation
                        // callback returns.
                        onUrlClick(StpWebBrowserPage.route)
                        AppConfig.logEvent("browser_search")
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // The Box layers its children, so the label is centred across the whole bar while
                // the icon sits at the start edge; the icon is drawn after the text and lands on
                // top if they ever overlap.
                Text(
                    "Search",
                    color = ColorTokens.onPrimary(),
                    fontSize = 16.sp,
                    modifier = Modifier.align(alignment = Alignment.Center)
                )
                Image(
                    painterResource(DrawableIds.ic_search),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 16.dp)
                )
            }

        }

        Spacer(modifier = Modifier.height(30.dp))
        // Each tile gets weight(1f), so the four tiles split the row into equal quarters; with the
        // weights taking all the width, SpaceBetween has no gap left to distribute.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Unlike the search bar, each tile passes a full address through buildRoute, so the
            // browser page opens directly at that site.
            T3TopItem(
                Modifier.weight(1f), "Messenger", DrawableIds.icon_b_messenger,
                clickCallback = {
                    onUrlClick(StpWebBrowserPage.buildRoute("https://www.messenger.com/"))
                }
            )
            T3TopItem(
                Modifier.weight(1f), "Snapchat", DrawableIds.icon_b_snapchat,
                clickCallback = {
                    onUrlClick(StpWebBrowserPage.buildRoute("https://www.snapchat.com/discover"))
                }
            )
            T3TopItem(
                Modifier.weight(1f), "Discord", DrawableIds.icon_b_discord,
                clickCallback = {
                    onUrlClick(StpWebBrowserPage.buildRoute("https://discord.com/"))
                }
            )
            T3TopItem(
                Modifier.weight(1f), "Youtube", DrawableIds.icon_b_ytb,
                clickCallback = {
                    onUrlClick(StpWebBrowserPage.buildRoute("https://m.youtube.com/shorts"))
                }
            )
        }
        Spacer(modifier = Modifier.height(20.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            T3TopItem(
                Modifier.weight(1f), "TikTok", DrawableIds.icon_b_tiktok,
                clickCallback = {
                    onUrlClick(StpWebBrowserPage.buildRoute("https://www.tiktok.com/foryou"))
                }
            )
            T3TopItem(
                Modifier.weight(1f), "Facebook", DrawableIds.icon_b_facebook,
                clickCallback = {
                    onUrlClick(StpWebBrowserPage.buildRoute("https://m.facebook.com/watch"))
                }
            )
            T3TopItem(
                Modifier.weight(1f), "Instagram", DrawableIds.icon_b_instagram,
                clickCallback = {
                    onUrlClick(StpWebBrowserPage.buildRoute("https://www.instagram.com/reels"))
                }
            )
            T3TopItem(
                Modifier.weight(1f), "Disney+", DrawableIds.icon_b_disney,
                clickCallback = {
                    onUrlClick(StpWebBrowserPage.buildRoute("https://www.disneyplus.com"))
                }
            )
        }

        Spacer(modifier = Modifier.height(20.dp))


        // remember keeps the list across recompositions only; if the screen leaves composition, a
        // fresh empty list is created and the effect below fills it again.
        val historyRecords = remember {
            mutableStateListOf<BrowserHistoryData>()
        }

        // The Unit key makes this run once per entry into composition. addAll appends to the list,
        // which starts empty here, and an empty query result simply leaves the history area blank.
        LaunchedEffect(Unit) {
            historyRecords.addAll(StpRoomHelp.database.getRecentBrowserHistory())
        }

        val ctx = LocalContext.current

        val coroutineScope = rememberCoroutineScope()
        // weight(1f) gives the list whatever height is left after the header rows and the bottom
        // view, so the list scrolls inside that space and the bottom view stays below it.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(historyRecords) { data ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(68.dp)
                        .background(
                            Color(0xFF494455),
                            RoundedCornerShape(20.dp)
                        )
                        .padding(horizontal = 12.dp)
                        .clickable {
                            // The stored URL is routed as-is, so reopening a history entry goes
                            // back to the exact address that was saved.
                            onUrlClick(
                                StpWebBrowserPage.buildRoute(data.url)
                            )
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {

                    // A cached icon file wins when CryptoUtil.iconPath returns a path and
                    // ImageUtils.getBitmap decodes it; if either step gives null, a bundled icon is
                    // picked from the URL instead.
                    val iconPath = CryptoUtil.iconPath(data.url, ctx)
                    val imageBitmap = iconPath?.let { ImageUtils.getBitmap(it) } ?: run {
                        val id = when {
                            data.url.contains("messenger.com") -> DrawableIds.icon_b_messenger
                            data.url.contains("snapchat.com") -> DrawableIds.icon_b_snapchat
                            data.url.contains("discord.com") -> DrawableIds.icon_b_discord
                            data.url.contains("youtube.com") -> DrawableIds.icon_b_ytb
                            data.url.contains("tiktok.com") -> DrawableIds.icon_b_tiktok
                            data.url.contains("facebook.com") -> DrawableIds.icon_b_facebook
                            data.url.contains("instagram.com") -> DrawableIds.icon_b_instagram
                            data.url.contains("disneyplus.com") -> DrawableIds.icon_b_disney
                            else -> DrawableIds.logo_app
                        }
                        ImageUtils.getBitmap(id)
                    }
                    // If both lookups produced null, no icon card is drawn, and the text column
                    // starts at the row's left padding instead of after the 40dp icon.
                    imageBitmap?.let {
                        Card(
                            modifier = Modifier.size(40.dp),
                        ) {
                            Image(
                                bitmap = it.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                    // weight(1f) lets the title and URL take the remaining width, which keeps the
                    // close button pinned to the end. maxLines = 1 keeps both lines inside the
                    // fixed 68dp row height.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 12.dp)
                    ) {
                        Text(
                            data.urlTitle,
                            color = Color.White,
                            fontSize = 16.sp,
                            maxLines = 1
                        )
                        Text(
                            data.url,
                            color = Color.White,
                            fontSize = 12.sp,
                            maxLines = 1
                        )
                    }
                    // The state list is updated before the database call, so the row disappears as
                    // soon as the coroutine starts. remove drops the first element equal to data
                    // by BrowserHistoryData's equals.
                    IconButton(onClick = {
                        coroutineScope.launch {
                            historyRecords.remove(data)
                            StpRoomHelp.database.deleteBrowserHistory(data)
                        }

                    }) {
                        Image(
                            painterResource(DrawableIds.ic_close),
                            contentDescription = null
                        )
                    }
                }
            }
        }

        // The check is read each time this part recomposes, so the native view is shown only while
        // AppConfig.isBrowserHidden() returns false.
        if (!AppConfig.isBrowserHidden())
            StpNativeView(
                Modifier.padding(horizontal = 10.dp, vertical = 15.dp),
                StpMobEnum.NT_BROWSER
            )


    }
}

/**
 * The caller's modifier is applied before clickable, so a weight passed from the Row scope sizes
 * the whole tile, and the full column (icon and label) is the tap target. icon must be a drawable
 * resource id accepted by painterResource.
 */
@Composable
fun T3TopItem(
    modifier: Modifier = Modifier,
    name: String,
    icon: Int,
    clickCallback: () -> Unit
) {
    Column(
        modifier = modifier.clickable(onClick = clickCallback),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(icon), contentDescription = null)
        Text(name, color = Color.White, fontSize = 12.sp)
    }
}
