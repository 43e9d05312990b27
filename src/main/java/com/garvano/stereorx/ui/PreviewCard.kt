/*
 * Renders the receiver preview card: a TextureView whose Surface is handed to the caller for
 * native video, with a decoded JPEG image drawn over it and a scrim, progress bar, message and
 * buttons on top. PreviewCard picks the frame to offer from the UI state, decodes JPEG frames on a
 * background dispatcher, and reports each result through onFramePresented or onFrameDecodeFailed.
 * previewPresentation turns the state and the decode-failure flag into a PreviewPresentation that
 * drives the overlay, and loadingMessage supplies the text for each loading stage.
 * NativePreviewSurface owns the Surface it creates: it reports null to the callback and then
 * releases the Surface when the texture is destroyed or the composable is disposed.
 */
package com.garvano.stereorx.ui

import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.garvano.stereorx.preview.PREVIEW_PROGRESS_MILESTONES
import com.garvano.stereorx.preview.PreviewFrame
import com.garvano.stereorx.preview.PreviewProgressStage
import com.garvano.stereorx.preview.PreviewUiState
import com.garvano.stereorx.protocol.PreviewTransport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 640/180 is about 3.56, the same ratio as the 3840x1080 buffer below, so the box matches the
 * native frame shape.
 */
private const val PREVIEW_ASPECT_RATIO = 640f / 180f
private const val NATIVE_PREVIEW_WIDTH = 3840
private const val NATIVE_PREVIEW_HEIGHT = 1080

@Composable
fun PreviewCard(
    state: PreviewUiState,
    onRetry: () -> Unit,
    onRequestNearbyAccess: () -> Unit,
    onFramePresented: (PreviewFrame) -> Unit,
    onFrameDecodeFailed: (PreviewFrame) -> Unit,
    onVideoSurface: (Surface?) -> Unit,
) {
    // Unsupported draws nothing, and this return comes before any remembered state is created.
    if (state is PreviewUiState.Unsupported) return
    // Takes the first non-null frame: the Live frame, otherwise the frame kept by Loading or
    // NeedsNearbyAccess. Unavailable and any other state give null.
    val offeredFrame = (state as? PreviewUiState.Live)?.frame
        ?: (state as? PreviewUiState.Loading)?.lastFrame
        ?: (state as? PreviewUiState.NeedsNearbyAccess)?.lastFrame
    // Holds the last successful decode across frames, so while a new frame decodes or after a
    // decode fails, the previous image stays on screen.
    var decoded by remember { mutableStateOf<DecodedFrame?>(null) }
    // Sequence of the JPEG frame whose decode returned null. It is compared against the current
    // frame so a failure only counts for that frame.
    var failedSequence by remember { mutableStateOf<Long?>(null) }
    // Only JPEG frames are decoded. Any other transport gives null, which restarts the effect but
    // returns at once.
    val offeredJpeg = offeredFrame?.takeIf { it.transport == PreviewTransport.JPEG }
    // A change of offeredJpeg cancels a decode still running for the previous frame, so a late
    // result never overwrites a newer one.
    LaunchedEffect(offeredJpeg) {
        val frame = offeredJpeg ?: return@LaunchedEffect
        // Clears any earlier failure so its overlay does not stay up while this frame decodes.
        failedSequence = null
        val bitmap = decodeOffMain(frame)
        if (bitmap == null) {
            failedSequence = frame.sequence
            onFrameDecodeFailed(frame)
        } else {
            decoded = DecodedFrame(frame.sequence, bitmap)
            failedSequence = null
            onFramePresented(frame)
        }
    }
    Column(Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
        Text("Preview", Modifier.padding(bottom = 10.dp), fontWeight = FontWeight.Bold, fontSize = 16.sp, color = Ink)
        Card(
            Modifier.fillMaxWidth(),
            RoundedCornerShape(0.dp),
            CardDefaults.cardColors(containerColor = Color.Black),
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(PREVIEW_ASPECT_RATIO)
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                // The native surface is always present underneath, so video can render even while
                // a JPEG image or an overlay covers it.
                NativePreviewSurface(
                    onVideoSurface = onVideoSurface,
                    modifier = Modifier.matchParentSize(),
                )
                // The retained bitmap is hidden while the offered frame is H265, so it does not
                // cover the video on the surface. With no offered frame it still shows beneath the
                // scrim.
                decoded?.bitmap?.takeIf { offeredFrame?.transport != PreviewTransport.H265 }?.let {
                    Image(
                        bitmap = it,
                        contentDescription = "Live receiver preview",
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Fit,
                    )
                }
                val presentation = previewPresentation(
                    state = state,
                    decodeFailed = hasDecodeFailure(failedSequence, offeredJpeg),
                )
                if (presentation.showScrim) {
                    Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.58f)))
                }
                // Live with no decode failure gives a null message, which hides the whole overlay
                // column.
                presentation.message?.let { message ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        presentation.completedMilestones?.let { completed ->
                            PreviewMilestoneBar(completed, Modifier.padding(bottom = 12.dp))
                        }
                        Text(
                            message,
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (presentation.canRetry) {
                            TextButton(onClick = onRetry) { Text("RETRY") }
                        }
                        if (presentation.canRequestNearbyAccess) {
                            TextButton(onClick = onRequestNearbyAccess) { Text("ALLOW ACCESS") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NativePreviewSurface(
    onVideoSurface: (Surface?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The listener is built once in factory, so it reads this updated state to call the latest
    // callback, not the one from the first composition.
    val currentCallback by rememberUpdatedState(onVideoSurface)
    var ownedSurface by remember { mutableStateOf<Surface?>(null) }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            TextureView(context).apply {
                isOpaque = true
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(
                        texture: SurfaceTexture,
                        width: Int,
                        height: Int,
                    ) {
                        // The buffer is fixed to the native size and ignores the view's width and
                        // height. The view scales the buffer to fit the box.
                        texture.setDefaultBufferSize(NATIVE_PREVIEW_WIDTH, NATIVE_PREVIEW_HEIGHT)
                        // Releases any Surface left from an earlier texture before wrapping the
                        // new one, so only one is owned at a time.
                        ownedSurface?.release()
                        ownedSurface = Surface(texture)
                        currentCallback(ownedSurface)
                    }

                    override fun onSurfaceTextureSizeChanged(
                        texture: SurfaceTexture,
                        width: Int,
                        height: Int,
                    ) = Unit

                    // The callback gets null before release, so the consumer stops drawing before
                    // the Surface goes away. Returning true lets the TextureView release the
                    // SurfaceTexture itself.
                    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                        currentCallback(null)
                        ownedSurface?.release()
                        ownedSurface = null
                        return true
                    }

                    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
                }
            }
        },
    )
    // Also clears the surface when the card leaves composition. If the texture was already
    // destroyed, ownedSurface is null and only the null callback repeats.
    DisposableEffect(Unit) {
        onDispose {
            currentCallback(null)
            ownedSurface?.release()
            ownedSurface = null
        }
    }
}

/**
 * Example: failedSequence 7 with an offered JPEG of sequence 7 gives true. A new frame with
 * sequence 8 gives false until its own decode fails. A non-JPEG or missing frame always gives
 * false.
 */
internal fun hasDecodeFailure(failedSequence: Long?, offeredJpeg: PreviewFrame?): Boolean {
    val frame = offeredJpeg ?: return false
    return failedSequence == frame.sequence
}

/**
 * A decode failure takes precedence over every state and shows the FIRST_FRAME progress with a
 * scrim and no retry.
 */
internal fun previewPresentation(
    state: PreviewUiState,
    decodeFailed: Boolean,
): PreviewPresentation {
    if (decodeFailed) {
        // Only a Loading state with a kept frame counts as retained. NeedsNearbyAccess with a last
        // frame still shows "Waiting for first image…".
        val hasRetained = (state as? PreviewUiState.Loading)?.lastFrame != null
        return PreviewPresentation(
            message = if (hasRetained) "Restoring live image…" else "Waiting for first image…",
            completedMilestones = PreviewProgressStage.FIRST_FRAME.completedMilestones,
            canRetry = false,
            showScrim = true,
        )
    }
    // Live, and any state not listed, falls to the last branch: no message, no milestones, no
    // scrim.
    return when (state) {
        is PreviewUiState.Loading -> {
            PreviewPresentation(loadingMessage(state), state.stage.completedMilestones, canRetry = false, showScrim = true)
        }
        is PreviewUiState.NeedsNearbyAccess -> PreviewPresentation(
            message = "Allow nearby access to view preview",
            completedMilestones = null,
            canRetry = false,
            showScrim = true,
            canRequestNearbyAccess = true,
        )
        is PreviewUiState.Unavailable -> PreviewPresentation(
            message = "Preview unavailable",
            completedMilestones = null,
            canRetry = true,
            showScrim = true,
        )
        else -> PreviewPresentation(null, null, canRetry = false, showScrim = false)
    }
}

internal fun loadingMessage(state: PreviewUiState.Loading): String = when (state.stage) {
    PreviewProgressStage.RECEIVER_CONNECTION -> "Connecting to receiver…"
    // retryAttempt counts restarts, so the attempt shown is one higher. For example, retryAttempt
    // 2 displays "attempt 3".
    PreviewProgressStage.PREVIEW_SESSION -> if (state.retryAttempt > 0) {
        "Restarting preview — attempt ${state.retryAttempt + 1}"
    } else {
        "Starting preview…"
    }
    PreviewProgressStage.VIDEO_CONNECTION -> "Finding video connection…"
    PreviewProgressStage.PREPARING_DIRECT_CONNECTION -> "Preparing direct connection…"
    PreviewProgressStage.DIRECT_CONNECTION -> "Connecting directly to receiver…"
    PreviewProgressStage.FIRST_FRAME -> if (state.lastFrame == null) {
        "Waiting for first image…"
    } else {
        "Restoring live image…"
    }
}

@Composable
private fun PreviewMilestoneBar(completed: Int, modifier: Modifier = Modifier) {
    // Clamping keeps a negative or oversized count from breaking the comparisons below.
    val safeCompleted = completed.coerceIn(0, PREVIEW_PROGRESS_MILESTONES)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Segments before the completed count are solid white, the one at that index is the stage
        // in progress, and later ones are faint. With 2 completed, indexes 0 and 1 are white,
        // index 2 is at 0.68 alpha, and the rest are at 0.22. When the count equals the total,
        // every segment is white.
        repeat(PREVIEW_PROGRESS_MILESTONES) { index ->
            val color = when {
                index < safeCompleted -> Color.White
                index == safeCompleted -> Color.White.copy(alpha = 0.68f)
                else -> Color.White.copy(alpha = 0.22f)
            }
            Box(
                Modifier
                    .width(40.dp)
                    .height(4.dp)
                    .background(color, RoundedCornerShape(2.dp)),
            )
        }
    }
}

/**
 * Decodes on Dispatchers.Default to keep JPEG work off the main thread. It returns null when
 * BitmapFactory cannot decode the bytes, and the caller treats that as a failure.
 */
private suspend fun decodeOffMain(frame: PreviewFrame): ImageBitmap? = withContext(Dispatchers.Default) {
    BitmapFactory.decodeByteArray(frame.jpeg, 0, frame.jpeg.size)?.asImageBitmap()
}
