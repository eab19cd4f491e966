/*
 * Plays audio from the device through a media controller bound to MusicPlayerService, and draws a
 * player screen with a spinning disc, a seek bar, time labels and previous, play/pause and next
 * buttons. LocalMusicPlayScreen connects the controller asynchronously. Storing the connected
 * controller in state starts the effect that builds the playlist and begins playback. Player
 * listeners write the index, current media, playing flag, progress and duration into shared state
 * holders, and the UI reads them back. The slider and buttons send seek, pause and play commands
 * to the controller, and each change of the current media runs saveCurrentMediaHistory.
 */
package com.norririx.skits.shortplay.ui.screen

import android.content.ComponentName
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.norririx.skits.shortplay.common.ext.queryAudios
import com.norririx.skits.shortplay.model.d.Media
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import com.norririx.skits.shortplay.service.MusicPlayerService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import unnamed.PrefStore
import com.norririx.skits.shortplay.R
import unnamed.DateUtils
import unnamed.toTitle

/**
 * Returns an Animatable whose value climbs 360 degrees every duration milliseconds while enabled.
 * When disabled, it freezes at the current angle, folded into 0 until 360.
 */
@Composable
fun infiniteRotation(enabled: Boolean,duration: Int = 15000): Animatable<Float, AnimationVector1D> {
    // The Animatable sits inside a MutableState so that replacing it on stop makes the caller
    // recompose and read the new instance.
    val rotationAnimatable = remember { mutableStateOf(Animatable(0f)) }

    // Keyed on enabled, so each flip cancels the running animateTo coroutine and runs the other
    // branch.
    LaunchedEffect(enabled) {
        if (enabled) {
            rotationAnimatable.value.apply {

                // The target is always exactly 360 above the current value. Resuming from 90
                // animates 90 to 450, and Restart jumps back to 90, which looks the same as 450,
                // so the spin continues smoothly at one turn per duration.
                animateTo(
                    targetValue = 360f+value% 360f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(duration, easing = LinearEasing),
                        repeatMode = RepeatMode.Restart
                    )
                )
            }
        } else {
           // stop halts the animation in place. A fresh Animatable then starts from the folded
           // angle, so 400 becomes 40, and the next resume does not climb from a large number.
           rotationAnimatable.value.apply {
               stop()
               rotationAnimatable.value = Animatable(rotationAnimatable.value.value% 360f)
           }
        }
    }

    // Callers should read value in a draw or layer block, so the frame updates without recomposing
    // the whole caller.
    return rotationAnimatable.value
}

/**
 * A custom seek bar. height is both the height of the touch area and the diameter of the thumb,
 * and the visible track is 6dp tall. The fill is drawn to the thumb's centre, since its width is
 * thumbOffset plus half the thumb.
 */
@Composable
fun AppSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    onDragStart: () -> Unit = {},
    onDragEnd: () -> Unit = {},
    modifier: Modifier = Modifier,
    height: Dp = 12.dp, // 滑块宽度
    thumbColor: Color = Color(0xFFDD224B), // 滑块颜色
    activeColor: Color = Color(0xFFDD224B), // 左侧填充颜色
    inactiveColor: Color = Color.White, // 右侧背景
) {
    BoxWithConstraints(modifier) {
        // 当前位置计算
        val offsetRatio = (value - valueRange.start) / (valueRange.endInclusive - valueRange.start)
        // The thumb can only travel the width minus its own diameter, so it never leaves the
        // track. For example, with a 300px track, a 36px thumb and a ratio of 0.5, the offset is
        // 0.5 × 264 = 132px.
        val trackWidth = constraints.maxWidth.toFloat()
        val density = LocalDensity.current
        val thumbOffset = offsetRatio * (trackWidth - with(density) { height.toPx() })

        Box(
            modifier = Modifier
                .height(height)
                .pointerInput(valueRange, constraints) {
                    // Only horizontal drags change the value; a tap alone does not. On each move,
                    // x is divided by the full width, clamped to 0..1 and mapped linearly into the
                    // range. For example, x = 150 of 300 in a range of 0..200000 gives 100000, and
                    // onValueChange fires on every move.
                    detectHorizontalDragGestures(
                        onDragStart = { onDragStart() },
                        // 拖动结束事件
                        onDragEnd = { onDragEnd() },
                    ) { change, _ ->
                        val fraction = (change.position.x / constraints.maxWidth).coerceIn(0f, 1f)
                        onValueChange(valueRange.start + fraction * (valueRange.endInclusive - valueRange.start))
                    }
                },
            contentAlignment = Alignment.CenterStart
        ) {
            // 背景＋填充
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .background(inactiveColor, RoundedCornerShape(50))
                    .clip(RoundedCornerShape(50))
                    .clipToBounds()
            ) {
                // 左侧填充
                Spacer(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(with(LocalDensity.current) { thumbOffset.toInt().toDp() } + height / 2)
                        .background(activeColor)
                )
            }

            // 滑块
            Card(
                modifier = Modifier
                    .size(height)
                    .offset { IntOffset(x = (thumbOffset).toInt(), y = 0) },
                shape = RoundedCornerShape(50),
                colors = CardDefaults.cardColors(containerColor = thumbColor)
            ) {}
        }
    }
}

/**
 * Full-screen local music player. All playback goes through the connected controller, and the
 * screen only mirrors the controller's state.
 */
@Composable
fun LocalMusicPlayScreen( onBack: () -> Unit = {}) {
    // System back calls the same onBack as the top-left return button.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The controller's media items are built from this list in the same order, so listener indices
    // and mediaIds map straight back to its entries.
    val musicPlayList = remember { mutableStateListOf<Media>() }
    // The State holders are kept alongside the delegated vars because LocalMusicPlayListener and
    // saveCurrentMediaHistory receive the holders themselves.
    val playIndexState = remember { mutableIntStateOf(0) }
    var playIndex by playIndexState

    // Stays null until the controller connects. Every command uses ?. so it does nothing before
    // that.
    var exoPlayer by remember { mutableStateOf<Player?>( null) }
    val playMusicMediaState = remember { mutableStateOf<Media?>(null) }
    var playMusicMedia by playMusicMediaState
    val isPlayingState = remember { mutableStateOf(false) }
    var isPlaying by isPlayingState
    val playProgressState = remember { mutableLongStateOf(0L) }
    var playProgress by playProgressState
    val playDurationState = remember { mutableLongStateOf(0L) }
    var playDuration by playDurationState
    var positionUpdateJob: Job? = null
    // A mutable Job box handed to LocalMusicPlayListener together with the same scope.
    val playbackJob = Ref.ObjectRef<Job?>()
    // Keyed on Unit, so the controller is built once per entry into composition and released when
    // the screen leaves.
    DisposableEffect(Unit) {
        // The token names MusicPlayerService, so the controller drives that service's session.
        val sessionToken = SessionToken(context, ComponentName(context, MusicPlayerService::class.java))
        val controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
        // Runs on the main executor after the future completes, so get() returns without waiting
        // and state writes happen on the main thread. A future released before it connected, or
        // one that failed, throws from get() and leaves the screen without a controller.
        val listener = Runnable {
            val controller = runCatching { controllerFuture.get() }.getOrNull() ?: return@Runnable

            // Setting exoPlayer triggers the LaunchedEffect below, which loads the playlist.
            exoPlayer = controller
            exoPlayer?.addListener(object : Player.Listener {

                /** 媒体项切换时触发 */
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    // mediaId holds Media.id as a string, set when the items are built. A null
                    // item or an unknown id leaves the index and current media unchanged.
                    val index = musicPlayList.indexOfFirst { it.id.toString() == mediaItem?.mediaId }
                    if (index >= 0) {
                        playIndex = index
                        playMusicMedia = musicPlayList[index]
                    }
                }

                override fun onEvents(player: Player, events: Player.Events) {
                    // Only playback state changes are handled here. READY starts polling,
                    // BUFFERING and ENDED stop it, and IDLE is ignored.
                    if (!events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) return
                    when (player.playbackState) {
                        Player.STATE_READY -> {
                            // The duration is read on READY, once the player knows it.
                            playDuration = player.duration
                            isPlaying = player.isPlaying
                            // Writes currentPosition into playProgress every 500ms for the slider
                            // and the time label. It runs in the screen's scope, so it ends at the
                            // latest when the screen leaves composition.
                            positionUpdateJob = scope.launch {
                                while (isActive) {
                                    playProgress = player.currentPosition
                                    delay(500)
                                }
                            }
                        }

                        Player.STATE_BUFFERING -> {
                            positionUpdateJob?.cancel()
                            isPlaying = false
                        }

                        Player.STATE_ENDED -> {
                            positionUpdateJob?.cancel()
                            isPlaying = false
                        }
                    }
                }

              // This catches play and pause changes that do not change the playback state, such as
              // pausing while READY.
              override  fun onIsPlayingChanged(isPlay: Boolean) {
                  isPlaying =isPlay
                }
            })
            // Keeps the index, play state, progress and duration in step on every event.
            exoPlayer?.addListener(LocalMusicPlayListener(musicPlayList, playbackJob, scope, playIndexState, playMusicMediaState, isPlayingState, playProgressState, playDurationState))
        }
        // The main executor runs the listener on the main thread after the future completes.
        controllerFuture.addListener(
            listener,
            ContextCompat.getMainExecutor(context)
        )
        // releaseFuture releases a connected controller or cancels a pending connection, and
        // polling stops with it.
        onDispose {
            positionUpdateJob?.cancel()
            MediaController.releaseFuture(controllerFuture)
        }
    }

    // The first run sees null and returns. The real work runs once, after the controller is set.
    LaunchedEffect(exoPlayer) {
        if (exoPlayer==null) return@LaunchedEffect
        // The saved index is applied after the list is built, if it still fits.
        // Held apart from playIndex, which the listeners reset when the items are added.
        val savedIndex = PrefStore.getInstance().getInt("sp_music_play_index", 0)
        // The queried audio is filtered in one of three ways, chosen by the saved preferences.
        val queryList = context.queryAudios()
        val isPlayHistory = PrefStore.getInstance().getBoolean("sp_music_play_history", false)
        if (!isPlayHistory) {
            val queryName = PrefStore.getInstance().getString("sp_music_play_album","")!!
            // An empty album name keeps every item. Otherwise, only items whose parentDir equals
            // the name exactly are kept.
            if (queryName.isEmpty()) {
                musicPlayList.addAll(queryList)
            } else {
                queryList.forEach {
                    if (it.parentDir == queryName) {
                        musicPlayList.add(it)
                    }
                }
            }
        } else {
            // The list follows the order of the history entries, each matched by URI string
            // against the query. History entries with no match are dropped.
            var history = StpRoomHelp.database.getAudioHistory()
            history.forEach { data->
                queryList.forEach {
                    if (it.uri.toString() == data.uri) {
                        musicPlayList.add(it)
                    }
                }
            }
        }
        // Each Media becomes a music item that carries its id, its URI and a title made from its
        // name.
        val list = musicPlayList.map {
            MediaItem.Builder()
                .setMediaId(it.id.toString())
                .setUri(it.uri)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .setTitle(it.name.toTitle())
                        .build()
                )
                .build()
        }
        // Clearing first stops a repeated run from appending a second copy of the playlist.
        exoPlayer?.clearMediaItems()
        exoPlayer?.addMediaItems(list)
        // A saved index of 5 with only 3 items skips the seek, so playback starts at item 0.
        if (savedIndex<musicPlayList.size) {
            exoPlayer?.seekTo(savedIndex, 0)
        }
        exoPlayer?.prepare()
        exoPlayer?.play()
    }

    // Runs on each change of the current media, including the first null. It launches in the
    // screen's scope, so a quick later change does not cancel an earlier save.
    LaunchedEffect(playMusicMedia) {
        scope.launch {
            saveCurrentMediaHistory(playMusicMediaState)
        }
    }

    Box(modifier = Modifier
        .fillMaxSize()) {
        // content
        Column(modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // Shows an empty title until a current media is known.
            Text(text = playMusicMedia?.name?:"", modifier = Modifier.padding(horizontal = 50.dp), color = Color.White, fontSize = 16.sp, maxLines = 2)
            // The disc spins while playing and holds its angle while paused.
            val rotationValue = infiniteRotation(enabled =isPlaying )
            Box(modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .padding(50.dp)
            ) {
                Image(modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Reading the value inside graphicsLayer updates only the layer on each
                        // animation frame.
                        rotationZ = rotationValue.value
                    },painter = painterResource(R.drawable.logo_music), contentDescription = null)
            }
            // Values are in milliseconds over 0 to the duration. A drag pauses, each move seeks,
            // and release always calls play, even if playback was paused before the drag.
            AppSlider(modifier =  Modifier
                .fillMaxWidth()
                .padding(horizontal = 46.dp), value = playProgress.toFloat(), onValueChange = {
                exoPlayer?.seekTo(it.toLong())
            }, valueRange = 0f..playDuration.toFloat(), onDragStart = {
                exoPlayer?.pause()
            }, onDragEnd = {
                exoPlayer?.play()
            })
        Row (modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 46.dp), horizontalArrangement = Arrangement.Absolute.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Both labels use the same milliseconds as the slider.
            Text(text = DateUtils.formatTime(playProgress), color = Color.White, fontSize = 12.sp)
            Text(text = DateUtils.formatTime(playDuration), color = Color.White, fontSize = 12.sp)
        }
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 50.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // Index size - 1 is valid for the controller because its items mirror
                // musicPlayList one for one.
                Image(modifier = Modifier
                    .size(48.dp)
                    .clickable {
                        exoPlayer?.let {
                            // Previous wraps from the first item to the last; an empty list has none.
                            if (it.hasPreviousMediaItem()==true) {
                                it.seekToPreviousMediaItem()
                            } else if (musicPlayList.isNotEmpty()) {
                                val size = musicPlayList.size
                                it.seekTo(size - 1, 0)
                            }
                        }

                    }, painter = painterResource(R.drawable.icon_m_pre), contentDescription = null, contentScale = ContentScale.FillWidth)
                // The toggle follows isPlaying, which both listeners keep in step, and the icon
                // shows pause while playing.
                Image(modifier = Modifier
                    .padding(horizontal = 28.dp)
                    .size(78.dp)
                    .clickable {
                        if (isPlaying) {
                            exoPlayer?.pause()
                        } else {
                            exoPlayer?.play()
                        }

                    }, painter = painterResource(if(isPlaying ==true)R.drawable.icon_m_pause else R.drawable.icon_m_play), contentDescription = null, contentScale = ContentScale.FillWidth)
                // Next wraps from the last item back to index 0.
                Image(modifier = Modifier
                    .size(48.dp)
                    .clickable {
                        exoPlayer?.let {
                            if (it.hasNextMediaItem()==true) {
                                it.seekToNextMediaItem()
                            } else {
                                it.seekTo(0, 0)
                            }
                        }
                    }, painter = painterResource(R.drawable.icon_m_next), contentDescription = null, contentScale = ContentScale.FillWidth)

            }
        }

        // 自定义的顶部应用栏
        Row(
            modifier = Modifier
                .padding(20.dp)
                .statusBarsPadding(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same back action as the system back gesture.
            Image(
                painter = painterResource(id = R.drawable.btn_return), contentDescription = stringResource(R.string.des_back),
                modifier = Modifier.clickable(onClick = {onBack.invoke()})
            )
        }
    }
}
