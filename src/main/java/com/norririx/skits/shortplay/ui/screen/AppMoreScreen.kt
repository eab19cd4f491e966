/*
 * Builds the "more" screen: a header with a back button, the user's UID, a tappable coin balance
 * card, and a scrolling list of cards for history, a native view, two notification switches, the
 * privacy policy and about. User data comes from StpUserViewModel.userInfoFlow, collected as state
 * and refreshed once by getUserInfo on entry. The screen never navigates itself; it passes route
 * strings from CoinsPage, HistoryPage and AboutPage to onNavigate. Each switch toggles a model
 * flag, then subscribes to or unsubscribes from a Firebase Messaging topic based on the flag read
 * afterwards.
 */
package com.norririx.skits.shortplay.ui.screen

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.viewmodel.StpUserViewModel
import kotlinx.coroutines.launch
import com.blankj.utilcode.util.ActivityUtils
import unnamed.AboutPage
import unnamed.AppConfig
import unnamed.ColorTokens
import unnamed.CoinsPage
import com.norririx.skits.shortplay.R.drawable as DrawableIds
import com.google.firebase.messaging.FirebaseMessaging
import unnamed.HistoryPage
import com.norririx.skits.shortplay.R.layout as LayoutIds
import com.norririx.skits.shortplay.R.string as StringIds

/**
 * All three parameters can be omitted: the callbacks default to no-ops, and the model defaults to
 * the ViewModel scoped to the current ViewModelStoreOwner, so screens under the same owner receive
 * the same instance.
 */
@Composable
fun AppMoreScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    model: StpUserViewModel = viewModel(),
) {
    // Intercepts the system back press while this screen is composed and routes it to the same
    // onBack as the header icon; with the default no-op onBack the press is consumed and nothing
    // happens.
    BackHandler { onBack() }

    // 获取个人信息
    val state = model.userInfoFlow.collectAsStateWithLifecycle()
    // Keyed on Unit, so the fetch runs once when the screen enters composition and not on the
    // recompositions that new flow values trigger. It runs again only if the screen leaves and
    // re-enters composition. Until then the UI shows whatever userInfoFlow already holds.
    LaunchedEffect(Unit) {
        model.getUserInfo()
    }

    // Captured during composition because the click handlers and the Firebase completion listeners
    // run outside it and still need a Context for getString and Toast.
    val context = LocalContext.current
    // Coroutines launched from the switch and privacy clicks belong to this composition and are
    // cancelled if the screen leaves it; Task listeners already registered with Firebase are not
    // coroutines and are not cancelled with it.
    val coroutineScope = rememberCoroutineScope()

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 20.dp)
                .statusBarsPadding(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ){
            // back
            Image(
                painter = painterResource(DrawableIds.btn_return),
                contentDescription = stringResource(StringIds.des_back),
                modifier = Modifier.clickable {
                    onBack()
                }
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = stringResource(StringIds.more),
                color = Color.White,
                fontSize = 20.sp,
                textAlign = TextAlign.Center,
            )
        }

        // 用户信息行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Always the default avatar; no field of the user info state is used for an image.
            Image(
                painter = painterResource(DrawableIds.icon_def_user),
                contentDescription = null,
            )
            Column(
                modifier = Modifier.padding(start = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The name line always shows the guest string whatever the fetched user info
                // holds; only the UID line below reads state.
                Text(
                    text = stringResource(StringIds.guest),
                    color = Color.White,
                    fontSize = 24.sp
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Recomposes with the new value whenever userInfoFlow emits, including after
                // getUserInfo completes.
                Text(
                    text = "UID:${state.value.userId}",
                    color = ColorTokens.subtitle(),
                    fontSize = 14.sp
                )
            }
        }

        // 金币部分
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
                .paint(
                    painter = painterResource(id = DrawableIds.bg_coins),
                    contentScale = ContentScale.FillWidth
                )
                .padding(
                    horizontal = 24.dp,
                    vertical = 20.dp
                )
                .clickable {
                    // Modifier order matters in this chain: the outer 20dp padding keeps the
                    // bg_coins image off the screen edges, paint scales it to the width left, and
                    // the second padding insets the text inside the image. A tap hands the coins
                    // route to the caller, then logs coins_profile.
                    onNavigate(CoinsPage.route)
                    AppConfig.logEvent("coins_profile")
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween puts the label at the start and the detail text at the end of the card.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(StringIds.my_coins),
                    color = Color.White,
                    fontSize = 14.sp
                )

                // Only a label; the click belongs to the whole coin card, not to this text.
                Text(
                    text = stringResource(StringIds.detail),
                    color = Color.White,
                    fontSize = 12.sp
                )
            }
            // A plain string template, so the balance appears exactly as its toString gives, with
            // no grouping or formatting.
            Text(
                text = "${state.value.userCoins}",
                color = Color.White,
                fontSize = 40.sp
            )
        }
        // fillMaxSize takes the height left below the header, user row and coin card, and
        // verticalScroll lets the cards inside scroll within it while the upper part stays fixed.
        // spacedBy(12.dp) puts 12dp between each pair of children.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 播放历史
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        ColorTokens.cardBackground(),
                        RoundedCornerShape(16.dp)
                    )
                    .padding(20.dp)
                    .clickable {
                        // Same pattern as the coin card: the route goes to the caller first, then
                        // the history event is logged.
                        onNavigate(HistoryPage.route)
                        AppConfig.logEvent("history")
                    },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(StringIds.history),
                    color = Color.White,
                    fontSize = 14.sp
                )

                Image(
                    painter = painterResource(DrawableIds.btn_next),
                    contentDescription = null
                )
            }

            // Native ad
            StpNativeView(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
                StpMobEnum.NT_BROWSER,
                LayoutIds.layout_native_b
            )

            // message
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        ColorTokens.cardBackground(),
                        RoundedCornerShape(16.dp)
                    )
                    .padding(20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Unlike the navigation rows, this row has no click handler; only the switch image
                // reacts to taps.
                Text(
                    text = stringResource(StringIds.message),
                    fontSize = 14.sp,
                    color = Color.White
                )
                // The icon follows state.value.msgNotice, sw_turn_on for true and sw_turn_off for
                // false, and redraws whenever the model emits a changed flag.
                Image(
                    painter = painterResource(
                        id = if (state.value.msgNotice){
                            DrawableIds.sw_turn_on
                        }else{
                            DrawableIds.sw_turn_off
                        }
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .clickable {
                            // Launched in the composition scope, so the work is dropped if the
                            // screen leaves composition before it runs.
                            coroutineScope.launch {
                            model.changeMsgNotice()
                            // The branch uses state.value as read after changeMsgNotice returns:
                            // true leads to unsubscribing from NormalMessage, false to
                            // subscribing.
                            if (state.value.msgNotice) {
                                val topicMessaging = FirebaseMessaging.getInstance()
                                // The unsubscribe result is not observed, so no toast appears and
                                // the flag keeps its toggled value whatever the outcome.
                                topicMessaging.unsubscribeFromTopic("NormalMessage")
                            } else {
                                // Only subscribing reports back. The listener runs when the Task
                                // finishes, on the main thread by default, which lets it show a
                                // Toast directly; it uses context.getString because stringResource
                                // works only inside composition.
                                FirebaseMessaging.getInstance().subscribeToTopic("NormalMessage")
                                    .addOnCompleteListener { task ->
                                        var msg = context.getString(StringIds.msg_subscribed)
                                        // When the task is not successful the failure text replaces the
                                        // success text and the flag is toggled back, so the switch
                                        // returns to its earlier position.
                                        if (!task.isSuccessful) {
                                            msg =
                                                context.getString(StringIds.msg_subscribe_failed)
                                            model.changeMsgNotice()
                                        }
                                        // Exactly one toast per subscribe attempt, carrying either
                                        // the success or the failure text.
                                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                                    }
                            }
                        }
                    }
                )
            }

            // new_book
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ColorTokens.cardBackground(), RoundedCornerShape(16.dp))
                    .padding(20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(StringIds.new_book),
                    fontSize = 14.sp,
                    color = Color.White
                )
                // Same icon mapping as the message switch, driven by newBookNotice instead.
                Image(
                    painter = painterResource(
                        id = if (state.value.newBookNotice) {
                            DrawableIds.sw_turn_on
                        } else {
                            DrawableIds.sw_turn_off
                        }
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .clickable {
                            coroutineScope.launch {
                                model.changeNewBookNotice()
                                // Same decision as the message switch, made after
                                // changeNewBookNotice: true unsubscribes from NewBookMessage,
                                // false subscribes and waits for the result.
                                if (state.value.newBookNotice) {
                                    FirebaseMessaging.getInstance()
                                        .unsubscribeFromTopic("NewBookMessage")
                                } else {
                                    FirebaseMessaging.getInstance().subscribeToTopic("NewBookMessage")
                                        .addOnCompleteListener { task ->
                                            var msg = context.getString(StringIds.msg_subscribed)
                                            // When the task is not successful the flag is toggled back and
                                            // the failure toast is shown instead of the success
                                            // one.
                                            if (!task.isSuccessful) {
                                                msg =
                                                    context.getString(StringIds.msg_subscribe_failed)
                                                model.changeNewBookNotice()
                                            }
                                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                                        }
                                }
                            }
                        }
                )
            }
            // privacy_policy
            val privacy_policy_link = stringResource(StringIds.privacy_policy_link)
            // The link is read with stringResource just above this Row because that call is
            // composable and cannot run inside the click lambda, which only captures the resulting
            // string.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ColorTokens.cardBackground(), RoundedCornerShape(16.dp))
                    .padding(20.dp)
                    .clickable {
                        coroutineScope.launch {
                            try {
                                // The skip-hot-start flag is set before the intent is built and is
                                // not reset here, so it stays set whether or not the activity
                                // starts.
                                AppConfig.setSkipHotStart(true)
                                // ACTION_VIEW with the parsed URI lets the system resolve an app
                                // for the link's scheme.
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(privacy_policy_link))
                                // Any exception thrown while building or starting the intent is
                                // caught below and turned into a short toast.
                                ActivityUtils.startActivity(intent)
                            } catch (e: Exception) {
                                // A fixed English text, unlike the other messages on this screen,
                                // which come from string resources.
                                Toast.makeText(context, "Unknown error", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(StringIds.privacy_policy),
                    fontSize = 14.sp,
                    color = Color.White
                )

                Image(
                    painter = painterResource(
                        id = DrawableIds.btn_next
                    ),
                    contentDescription = null
                )
            }

            // about_us
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ColorTokens.cardBackground(), RoundedCornerShape(16.dp))
                    .padding(20.dp)
                    .clickable {
                        // Navigation only; unlike the coin and history cards, no analytics event
                        // is logged here.
                        onNavigate(AboutPage.route)
                    },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(StringIds.about_us),
                    fontSize = 14.sp,
                    color = Color.White
                )

                Image(
                    painter = painterResource(
                        id = DrawableIds.btn_next
                    ),
                    contentDescription = null
                )
            }

            // Adds 12dp after the last card on top of the 12dp spacedBy gap, so 24dp of space sits
            // below About us when the list is scrolled to its end.
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}
