/*
 * Renders the app's About page in Jetpack Compose: a return icon, the logo, name image and
 * installed version, a share button, a privacy policy button, an optional Privacy Setting link,
 * and a native view pinned at the bottom. State lives in remembered holders that launched effects
 * fill in after the first frame. The version text is overwritten once with the real version name,
 * and the privacy link appears only after the consent manager is loaded and reports that privacy
 * options are required. The system back press and the return icon both call the same onBack
 * callback.
 */
package com.norririx.skits.shortplay.ui.screen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.blankj.utilcode.util.AppUtils
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.blankj.utilcode.util.ActivityUtils
import unnamed.AppConfig
import unnamed.ConsentManager
import com.norririx.skits.shortplay.R.drawable as DrawableIds
import com.google.android.ump.FormError
import com.blankj.utilcode.util.IntentUtils
import com.norririx.skits.shortplay.R.layout as LayoutRes
import com.norririx.skits.shortplay.R.string as StringIds

@Composable
fun AboutScreen(onBack: () -> Unit = {}) {
    // BackHandler consumes the system back press and calls onBack, so with the default empty
    // lambda, back does nothing on this screen.
    BackHandler(onBack = onBack)

    // Starts false so the Privacy Setting link stays hidden until the consent check below sets it.
    val privacyRequired = remember { mutableStateOf(false) }

    // "v1.0" is shown only until the effect below runs; a Unit key makes that effect run once each
    // time the screen enters composition.
    val versionName = remember { mutableStateOf("v1.0") }
    LaunchedEffect(Unit) {
        versionName.value = AppUtils.getAppVersionName()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Because clickable follows both paddings, only the image itself responds to taps, not the
        // 20dp margin or the safe-content inset around it.
        Image(
            modifier = Modifier
                .padding(20.dp)
                .safeContentPadding()
                .clickable {
                    onBack()
                },
            painter = painterResource(id = DrawableIds.btn_return),
            contentDescription = stringResource(StringIds.des_back)
        )

        // Takes 40% of the parent's height for the branding block, and centres the logo, name and
        // version inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.4f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = DrawableIds.logo_app),
                contentDescription = null
            )

            Spacer(modifier = Modifier.height(15.dp))
            Image(
                painter = painterResource(id = DrawableIds.text_app_name_splash),
                contentDescription = null
            )

            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = versionName.value,
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // weight(1f) gives this column whatever height is left after the header block and the
        // bottom native view are measured.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {

            // Resolved here because stringResource is only callable from composable scope, not
            // from the clickListener lambda.
            val playLink = stringResource(StringIds.gp_play_link)
            // Shares the store link as plain text through a chooser built by the share-text intent
            // helper.
            StpButtonBase(
                stringResource(StringIds.share),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 40.dp),
                clickListener = {
                    ActivityUtils.startActivity(
                        IntentUtils.getShareTextIntent(playLink)
                    )
                })


            Spacer(modifier = Modifier.height(20.dp))
            // Resolved in composable scope so the click lambda below can use the string and the
            // context.
            val privacyPolicyLink = stringResource(StringIds.privacy_policy_link)
            val context = LocalContext.current
            // The skip-hot-start flag is set before leaving for the browser, and reset when the
            // launch throws, so it stays set only when startActivity succeeded.
            StpButtonBase(
                stringResource(StringIds.privacy_policy),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 40.dp),
                clickListener = {
                    AppConfig.setSkipHotStart(true)
                    try {
                        ActivityUtils.startActivity(
                            Intent(
                                Intent.ACTION_VIEW, Uri.parse(privacyPolicyLink)
                            )
                        )
                    } catch (e: Exception) {
                        // Any exception from the launch lands here, including the case where no
                        // app handles the view intent; the user then gets a short toast instead of
                        // a crash.
                        e.printStackTrace()
                        AppConfig.setSkipHotStart(false)
                        Toast.makeText(
                            context,
                            "No browser found. Please install one.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })

            // Kept across recompositions so the click handler sees the instance loaded below
            val consentManager = remember { mutableStateOf<ConsentManager?>(null) }

            // The constant key makes this run once per entry into composition. A null manager
            // leaves privacyRequired false, so the link stays hidden.
            LaunchedEffect(1) {
                // Passes the application context rather than the composable's context to the
                // singleton getter.
                consentManager.value = ConsentManager.getInstance(context.applicationContext)
                privacyRequired.value = consentManager.value?.isPrivacyOptionsRequired() ?: false
            }

            //Privacy Setting Button
            if (privacyRequired.value) {
                Text(
                    text = "Privacy Setting",
                    modifier = Modifier
                        .wrapContentSize()
                        .padding(10.dp)
                        .align(Alignment.CenterHorizontally)
                        .clickable {
                            // The cast requires LocalContext to be an Activity; any other context
                            // type throws here. Errors passed to the dismiss listener are not
                            // acted on.
                            consentManager.value?.showPrivacyOptionsForm(
                                context as Activity,
                                onConsentFormDismissedListener = { formError: FormError? -> })
                        },
                    color = Color.White,
                    textDecoration = TextDecoration.Underline, fontSize = 14.sp,
                )
            }
        }
        // Placed last in the outer column, so it sits below the weighted column at the bottom of
        // the screen. It uses the NT_BROWSER slot with the layout_native_b layout.
        StpNativeView(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 10.dp)
                .navigationBarsPadding(),
            mobEnum = StpMobEnum.NT_BROWSER,
            layoutId = LayoutRes.layout_native_b
        )
    }
}
