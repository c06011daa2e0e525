/*
 * Renders profile GIFs and stickers in Compose on Android through Coil, switching to a Lottie view
 * for sticker animations. A lazily built loader with network fetching and animated decoders serves
 * requests only while play is true; otherwise the app-wide singleton loader is used.
 * PlatformSticker remembers a failure flag for each animation URL, so a Lottie load error falls
 * back to the static preview on the next recomposition.
 */
package ru.obvato.nativeapp

import android.os.Build
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import coil3.gif.AnimatedImageDecoder
import coil3.gif.GifDecoder
import coil3.network.ktor3.KtorNetworkFetcherFactory
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import java.io.File

private val stickerLoader by lazy {
    ImageLoader.Builder(getAppContext())
        .components {
            add(KtorNetworkFetcherFactory())
            // API 28 and above use the platform animated decoder; older versions fall back to
            // GifDecoder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(AnimatedImageDecoder.Factory())
            else add(GifDecoder.Factory())
        }
        .build()
}

@Composable
actual fun ProfileGif(path: String, play: Boolean, modifier: androidx.compose.ui.Modifier) {
    // https-ссылка грузится как есть, иначе — локальный файл
    val model: Any = if (path.startsWith("https://")) path else File(path)
    AsyncImage(
        model = model,
        contentDescription = null,
        imageLoader = if (play) stickerLoader else SingletonImageLoader.get(getAppContext()),
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

/** Стикер: превью + анимация через Lottie. */
@Composable
actual fun PlatformSticker(
    url: String?, animationUrl: String?, play: Boolean, modifier: androidx.compose.ui.Modifier,
) {
    // берём только https-ссылки
    val preview = url?.takeIf { it.startsWith("https://", true) }
    val animation = animationUrl?.takeIf { it.startsWith("https://", true) }
    // при ошибке загрузки Lottie откатываемся на превью
    var animBroken by remember(animation) { mutableStateOf(false) }
    if (animation != null && play && !animBroken) {
        // The factory runs once per view, so this key rebuilds the view when the URL changes.
        key(animation) {
            AndroidView(
                factory = { ctx ->
                    LottieAnimationView(ctx).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        contentDescription = "Стикер"
                        repeatCount = LottieDrawable.INFINITE
                        // Setting the flag recomposes into the else branch, which swaps the view
                        // for the preview.
                        setFailureListener { animBroken = true }
                        setAnimationFromUrl(animation)
                        playAnimation()
                    }
                },
                modifier = modifier,
                onRelease = { it.cancelAnimation() },
            )
        }
    } else {
        AsyncImage(
            model = preview,
            contentDescription = "Стикер",
            imageLoader = if (play) stickerLoader else SingletonImageLoader.get(getAppContext()),
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    }
}
