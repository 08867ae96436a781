/*
 * Turns a saved 16 kHz mono WAV clip and a JSON caption into a portrait MP4 and publishes it to
 * the shared Movies collection. save reads and validates the audio, then draws an animated card on
 * one reused bitmap for every frame and converts each frame into the AVC encoder's YUV planes. It
 * encodes the PCM to AAC through the same synchronous encode loop, then muxes both packet lists by
 * timestamp into a temporary cache file that is copied to MediaStore and always deleted.
 * FrameSource, toBitmap and drawOverlay form a second path: a bundled clip is decoded in a loop
 * into bitmaps, and a caption layout is drawn for a canvas 1280 units wide.
 */
package app.torsarix.sleepengine

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject

internal object HighlightVideo {
    /**
     * Both dimensions are even, which writeFrame needs because every 2x2 pixel block shares one
     * chroma sample.
     */
    private const val WIDTH = 720
    private const val HEIGHT = 1280
    /**
     * Used for the frame count, the presentation timestamps and the breathing animation phase, so
     * changing it changes all three together.
     */
    private const val FRAME_RATE = 24
    /**
     * 180 seconds, measured separately by each call to encode; if the stage outruns it, encode
     * fails with HIGHLIGHT_SAVE_FAILED.
     */
    private const val STAGE_TIMEOUT_NANOS = 180_000_000_000L

    /**
     * The order is fixed: validate the audio, parse the caption, encode video then audio fully
     * into memory, mux, publish, and delete the temporary file in every case. Failed checks throw
     * IllegalStateException; only missing audio throws a coded error here.
     */
    fun save(
        context: Context,
        clipId: String,
        captionJson: String,
    ) {
        val wavFile = HighlightAudio.file(context, clipId)
        if (wavFile == null || !wavFile.isFile) {
            throw CodedException("HIGHLIGHT_AUDIO_MISSING")
        }
        val pcm = wavFile.readWav()
        // 16 kHz mono 16-bit PCM is 32,000 bytes per second
        val durationUs = pcm.size.toLong() * 1_000_000L / 32_000L
        // readWav allows at most 960,000 sample bytes (30 s) and at least 2 bytes (62 µs), so this
        // range always holds after a successful read.
        check(durationUs in 1L..30_100_000L)
        val caption = captionJson.caption()
        // A random name lets concurrent saves write separate files; the outer finally removes the
        // file whether publishing succeeds or not.
        val output = File(context.cacheDir, "torsarix-highlight-${UUID.randomUUID()}.mp4")
        try {
            val video = pcm.encodeVideo(context, caption, durationUs)
            val audio = encodeAudio(pcm)
            val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                // Tracks must be added before start, using the encoders' output formats, which
                // carry the codec configuration that encode drops from the packet list.
                val videoTrack = muxer.addTrack(video.format)
                val audioTrack = muxer.addTrack(audio.format)
                muxer.start()
                (video.packets.map { videoTrack to it } + audio.packets.map { audioTrack to it })
                    .sortedBy { (_, packet) -> packet.timeUs }
                    .forEach { (track, packet) ->
                        val info = MediaCodec.BufferInfo().apply {
                            set(0, packet.data.size, packet.timeUs, packet.flags)
                        }
                        // Each packet owns its own array, so the buffer is wrapped with offset 0
                        // and the full packet length.
                        muxer.writeSampleData(track, ByteBuffer.wrap(packet.data), info)
                    }
                // stop finishes the MP4 container; release still runs in finally if stop or a
                // write throws.
                muxer.stop()
            } finally {
                muxer.release()
            }
            // The copy into shared storage must finish here, before the outer finally deletes the
            // source file.
            context.publish(output)
        } finally {
            output.delete()
        }
    }

    /**
     * Removes the temporary torsarix-highlight-*.mp4 files that save writes in cacheDir.
     */
    fun clearTempOutputs(context: Context) {
        context.cacheDir.listFiles().orEmpty()
            .filter { it.name.startsWith("torsarix-highlight-") && it.name.endsWith(".mp4") }
            .forEach { it.delete() }
    }

    /**
     * Invalid JSON throws JSONException out of save. The avatar is restricted to "peach" or "kai",
     * and any other value, including a missing one, becomes "kai".
     */
    private fun String.caption(): Caption {
        val json = JSONObject(this)
        return Caption(
            name = json.field("name"),
            title = json.field("title"),
            accent = json.field("accent"),
            time = json.field("time"),
            date = json.field("date"),
            duration = json.field("duration"),
            avatar = when (json.field("avatar")) {
                "peach" -> "peach"
                else -> "kai"
            },
        )
    }

    /**
     * Missing keys give an empty string, which drawShareCard treats as "skip this row" for name
     * and date. Values are trimmed first and then cut to 48 characters.
     */
    private fun JSONObject.field(key: String): String =
        optString(key).trim().take(48)

    // Accepts only 16 kHz mono 16-bit PCM with a plain 44-byte header
    private fun File.readWav(): ByteArray {
        // 46 bytes is the 44-byte header plus one 16-bit sample; 960,044 is the header plus 30
        // seconds at 32,000 bytes per second. The size is checked before the file is read into
        // memory.
        check(length() in 46L..960_044L)
        val bytes = readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        check(
            String(bytes, 0, 4, Charsets.UTF_8) == "RIFF" &&
                String(bytes, 8, 4, Charsets.UTF_8) == "WAVE",
        )
        // Offsets 20 and 22 of the standard WAV header hold the audio format code (1 for PCM) and
        // the channel count.
        check(header.getShort(20).toInt() == 1 && header.getShort(22).toInt() == 1)
        check(header.getInt(24) == 16_000 && header.getShort(34).toInt() == 16)
        // The "data" chunk must sit directly after the format fields, and its declared size must
        // equal the remaining bytes exactly, so a file with any extra chunk is rejected.
        check(String(bytes, 36, 4, Charsets.UTF_8) == "data" && header.getInt(40) == bytes.size - 44)
        // An even byte count means the data holds only whole 16-bit samples.
        check((bytes.size - 44) % 2 == 0)
        // Returns a new array holding only the samples, without the header.
        return bytes.copyOfRange(44, bytes.size)
    }

    /**
     * Each input buffer the encoder hands out gets one rendered frame, until totalFrames have been
     * queued and the next buffer carries end of stream. The bitmaps are recycled only after encode
     * has returned or thrown, because encode runs synchronously.
     */
    private fun ByteArray.encodeVideo(
        context: Context,
        caption: Caption,
        durationUs: Long,
    ): Encoded {
        // One bitmap is redrawn for every frame; drawShareCard starts with a full-canvas fill, so
        // nothing from the previous frame remains.
        val source = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(source)
        // A missing or undecodable asset gives null, and that layer is simply left out of the
        // card.
        val room = context.assetBitmap("night-room.png")
        val buddy = context.assetBitmap(
            if (caption.avatar == "peach") "peach-sleeping.png" else "kai-sleeping.png",
        )
        try {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT).apply {
                // The flexible YUV format lets getInputImage expose Y, U and V planes, which
                // writeFrame requires.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                setInteger(MediaFormat.KEY_BIT_RATE, 2_500_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
                // A one-second key-frame interval puts a sync frame every 24 frames.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                // The declared standard and range match the limited-range BT.601 coefficients that
                // writeFrame uses.
                setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_NTSC)
                setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED)
            }
            // Rounds up so the last partial frame period is still covered. Example: 10,010,000 µs
            // × 24 = 240,240,000, which rounds up to 241 frames, while exactly 10 s gives 240.
            val totalFrames = (((durationUs * FRAME_RATE + 999_999L) / 1_000_000L).toInt())
                .coerceAtLeast(1)
            var rendered = 0
            return format.encode { codec, index ->
                if (rendered == totalFrames) {
                    // The end-of-stream buffer carries no data and is stamped at the clip
                    // duration.
                    codec.queueInputBuffer(index, 0, 0, durationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    return@encode true
                }
                canvas.drawShareCard(caption, room, buddy, rendered)
                // The Image writes into the same input buffer, so the whole capacity is queued as
                // the frame size.
                val size = checkNotNull(codec.getInputBuffer(index)).capacity()
                checkNotNull(codec.getInputImage(index)).writeFrame(source)
                // Frame n is stamped at n × 1,000,000 / 24 µs. Example: frame 1 is 41,666 µs and
                // frame 24 is exactly 1,000,000 µs.
                codec.queueInputBuffer(index, 0, size, rendered * 1_000_000L / FRAME_RATE, 0)
                rendered += 1
                false
            }
        } finally {
            source.recycle()
            room?.recycle()
            buddy?.recycle()
        }
    }

    /**
     * Any exception while opening or decoding becomes null, so callers must handle a missing
     * bitmap.
     */
    private fun Context.assetBitmap(assetName: String): Bitmap? =
        runCatching {
            assets.open(assetName).use(BitmapFactory::decodeStream)
        }.getOrNull()

    /**
     * Lays the card out in units of a 390-wide reference, scaled by 720 / 390 (about 1.846). The
     * room and the animated sprite fill the top 62%, a gradient fades them into navy, and the
     * caption text sits below. Only the sprite changes from frame to frame.
     */
    private fun Canvas.drawShareCard(
        caption: Caption,
        room: Bitmap?,
        buddy: Bitmap?,
        frame: Int,
    ) {
        val text = Paint(Paint.ANTI_ALIAS_FLAG)
        val navy = Color.rgb(36, 28, 62)
        val softWhite = Color.rgb(228, 216, 255)
        val scale = WIDTH / 390f
        drawColor(navy)
        // 1280 × 0.62 = 793.6 px, the bottom of the picture area.
        val coverBottom = HEIGHT * .62f
        // The clip keeps the cover image and sprite inside the picture area; restore removes it
        // before the text is drawn.
        save()
        clipRect(0f, 0f, WIDTH.toFloat(), coverBottom)
        room?.let { drawCover(it, RectF(0f, 0f, WIDTH.toFloat(), coverBottom), text) }
        // The sprite is fitted horizontally between 19% and 81% of the width (136.8 to 583.2 px)
        // and vertically between 52 units from the top and 36 units above the cover bottom.
        buddy?.let { sprite ->
            drawSprite(
                sprite,
                RectF(
                    WIDTH * .19f,
                    52f * scale,
                    WIDTH * .81f,
                    coverBottom - 36f * scale,
                ),
                frame,
                text,
            )
        }
        // Over the last 48 units (about 88.6 px) of the cover, the gradient fades from transparent
        // to the navy background so the image has no hard edge.
        text.shader = LinearGradient(
            0f,
            coverBottom - 48f * scale,
            0f,
            coverBottom,
            Color.TRANSPARENT,
            navy,
            Shader.TileMode.CLAMP,
        )
        drawRect(0f, coverBottom - 48f * scale, WIDTH.toFloat(), coverBottom, text)
        // The shader must be cleared, or every later fill and text would use the gradient.
        text.shader = null
        restore()

        text.color = Color.WHITE
        text.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        text.textSize = 28f * scale
        drawText("Torsarix", 22f * scale, 48f * scale, text)
        text.color = Color.rgb(255, 214, 89)
        drawCircle(WIDTH - 35f * scale, 29f * scale, 11f * scale, text)
        // The name and date rows each move y down only when they are present, so the lower block
        // moves up when they are empty.
        var y = coverBottom + 36f * scale
        text.color = Color.WHITE
        text.textSize = 22f * scale
        if (caption.name.isNotEmpty()) {
            drawText(caption.name, 22f * scale, y, text)
            y += 30f * scale
        }
        text.color = softWhite
        text.textSize = 16f * scale
        if (caption.date.isNotEmpty()) {
            drawText(caption.date, 22f * scale, y, text)
            y += 36f * scale
        }

        // Second column starts after half of the width left by three margins
        val rightX = (WIDTH - 3 * 22f * scale) / 2 + 22f * scale + 22f * scale
        // With scale about 1.846, one margin is about 40.6 px, so rightX comes to about 380 px,
        // just past the middle of the canvas.
        text.color = Color.WHITE
        text.textSize = 36f * scale
        // The title and duration share one baseline 28 units below y, and the accent and time
        // share another 30 units further down.
        drawText(caption.title, 22f * scale, y + 28f * scale, text)
        drawText(caption.duration, rightX, y + 28f * scale, text)
        text.color = softWhite
        text.textSize = 16f * scale
        drawText(caption.accent, 22f * scale, y + 58f * scale, text)
        drawText(caption.time, rightX, y + 58f * scale, text)
    }

    /**
     * Scales the source so it covers the target while keeping its aspect ratio, centered on the
     * target's middle. Example: a 1000 × 1000 source on a 720 × 793.6 target gives ratio 1 >
     * 0.907, so it is drawn 793.6 wide from −36.8 to 756.8 px. The overhang is removed by the
     * caller's clip.
     */
    private fun Canvas.drawCover(source: Bitmap, target: RectF, paint: Paint) {
        // coerceAtLeast prevents division by zero for a zero-height source or target.
        val sourceRatio = source.width / source.height.coerceAtLeast(1).toFloat()
        val targetRatio = target.width() / target.height().coerceAtLeast(1f)
        val crop = if (sourceRatio > targetRatio) {
            val width = target.height() * sourceRatio
            RectF(target.centerX() - width / 2f, target.top, target.centerX() + width / 2f, target.bottom)
        } else {
            val height = target.width() / sourceRatio
            RectF(target.left, target.centerY() - height / 2f, target.right, target.centerY() + height / 2f)
        }
        drawBitmap(source, null, crop, paint)
    }

    /**
     * Fits the sprite inside the area while keeping its aspect ratio, then centers it horizontally
     * and rests it on the area's bottom edge before applying the breathing transform.
     */
    private fun Canvas.drawSprite(
        sprite: Bitmap,
        area: RectF,
        frame: Int,
        paint: Paint,
    ) {
        val ratio = sprite.width / sprite.height.coerceAtLeast(1).toFloat()
        var width = area.width()
        var height = width / ratio
        if (height > area.height()) {
            height = area.height()
            width = height * ratio
        }
        val destination = RectF(
            area.centerX() - width / 2f,
            area.bottom - height,
            area.centerX() + width / 2f,
            area.bottom,
        )
        // Slow breathing cycle of 3.2 seconds
        val pulse = ((sin(frame.toDouble() / FRAME_RATE / 3.2 * 2.0 * PI) + 1.0) / 2.0).toFloat()
        save()
        // Translating to the bottom center, scaling, and translating back scales around that
        // point, so the sprite grows upward. It is raised by up to 8 units (about 14.8 px) and
        // stretched by up to 2% in width and 4.5% in height.
        translate(destination.centerX(), destination.bottom - 8f * (WIDTH / 390f) * pulse)
        scale(1f + .02f * pulse, 1f + .045f * pulse)
        translate(-destination.centerX(), -destination.bottom)
        drawBitmap(sprite, null, destination, paint)
        restore()
    }

    // Converts ARGB pixels to limited-range BT.601 YUV 4:2:0 in the codec's planes
    private fun Image.writeFrame(source: Bitmap) {
        val argb = IntArray(source.width * source.height)
        source.getPixels(argb, 0, source.width, 0, 0, source.width, source.height)
        check(planes.size == 3)
        val luma = planes[0]
        val blue = planes[1]
        val red = planes[2]
        // Indices are offset from each plane buffer's current position, and absolute puts leave
        // that position unchanged.
        val lumaBase = luma.buffer.position()
        val blueBase = blue.buffer.position()
        val redBase = red.buffer.position()
        for (y in 0 until source.height) {
            for (x in 0 until source.width) {
                val color = argb[y * source.width + x]
                // The alpha byte is ignored, so transparent pixels are encoded by their RGB values
                // alone.
                val r = color shr 16 and 255
                val g = color shr 8 and 255
                val b = color and 255
                // Example: white (255, 255, 255) gives (56,100 + 128) >> 8 = 219, plus 16 = 235;
                // black gives 16. Luma stays in the limited 16..235 range.
                val y8 = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).coerceIn(0, 255)
                luma.buffer.put(
                    lumaBase + y * luma.rowStride + x * luma.pixelStride,
                    y8.toByte(),
                )
                // Chroma is written only at even rows and columns, once per 2x2 block.
                if (y % 2 == 0 && x % 2 == 0) {
                    // Any grey, such as white, gives u = v = 128, because the coefficients on each
                    // line add up to zero.
                    val u = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).coerceIn(0, 255)
                    val v = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).coerceIn(0, 255)
                    blue.buffer.put(
                        blueBase + y / 2 * blue.rowStride + x / 2 * blue.pixelStride,
                        u.toByte(),
                    )
                    red.buffer.put(
                        redBase + y / 2 * red.rowStride + x / 2 * red.pixelStride,
                        v.toByte(),
                    )
                }
            }
        }
    }

    /**
     * The asset is read into memory once and decoded twice: first for bounds only, then with a
     * power-of-two sample size. Any failure gives null.
     */
    private fun Context.avatarBitmap(name: String): Bitmap? =
        runCatching {
            val bytes = assets.open("$name.png").use { it.readBytes() }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val options = BitmapFactory.Options().apply {
                inSampleSize = avatarSampleSize(maxOf(bounds.outWidth, bounds.outHeight))
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        }.getOrNull()

    // Doubles the sample size while the decoded longest side stays at least 384 px
    private fun avatarSampleSize(longest: Int): Int {
        // Example: a longest side of 2000 gives sample 2 (1000 ≥ 384), then 4 (500 ≥ 384), then
        // stops because 250 < 384, so 4 is returned. A side under 768 gives 1.
        var sample = 1
        while (longest / (sample * 2) >= 384) {
            sample *= 2
        }
        return sample
    }

    /**
     * Lays out a caption for a canvas 1280 units wide. A round avatar sits bottom-left, the name,
     * title, accent and a speaker mark are clipped to the space left of a translucent capsule, and
     * the capsule on the right holds the date, a clock icon, the time, a divider, a play triangle
     * and the duration. One Paint is reused, so its style, color and size are reset before each
     * part.
     */
    private fun Canvas.drawOverlay(
        caption: Caption,
        buddy: Bitmap?,
    ) {
        val scale = width / 1280f
        val text = Paint(Paint.ANTI_ALIAS_FLAG)
        val yellow = Color.rgb(255, 214, 89)
        val shadow = Color.argb(140, 0, 0, 0)
        text.color = Color.WHITE
        text.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        text.textSize = 64f * scale
        drawText("Torsarix", 40f * scale, 78f * scale, text)
        text.color = yellow
        drawCircle(264f * scale, 42f * scale, 14f * scale, text)

        val autoAvatarSize = 124f * scale
        val autoAvatarLeft = 32f * scale
        // The avatar's bottom edge sits 26 units above the canvas bottom.
        val autoAvatarTop = height - 26f * scale - autoAvatarSize
        val avatarRect = RectF(
            autoAvatarLeft,
            autoAvatarTop,
            autoAvatarLeft + autoAvatarSize,
            height - 26f * scale,
        )
        save()
        val clip = Path().apply {
            addCircle(avatarRect.centerX(), avatarRect.centerY(), autoAvatarSize / 2f, Path.Direction.CW)
        }
        // The circular clip makes both the avatar bitmap and its pale fallback oval round; restore
        // comes before the ring, so the ring is not clipped.
        clipPath(clip)
        if (buddy != null) {
            drawBitmap(buddy, null, avatarRect, text)
        } else {
            text.color = Color.rgb(255, 235, 140)
            drawOval(avatarRect, text)
        }
        restore()
        text.style = Paint.Style.STROKE
        text.strokeWidth = 4f * scale
        text.color = Color.argb(230, 255, 255, 255)
        // The radius is reduced by half the 4-unit stroke, so the ring's outer edge lines up with
        // the clipped avatar.
        drawCircle(avatarRect.centerX(), avatarRect.centerY(), autoAvatarSize / 2f - 2f * scale, text)
        text.style = Paint.Style.FILL

        val textSize = 26f * scale
        val dayGap = 12f * scale
        val iconGap = 16f * scale
        val sectionGap = 24f * scale
        val leftPadding = sectionGap
        val rightPadding = sectionGap
        text.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        text.textSize = textSize
        // An empty date contributes no width, matching the drawing pass that skips it.
        val dayWidth = if (caption.date.isEmpty()) 0f else text.measureText(caption.date) + dayGap
        val timeWidth = text.measureText(caption.time)
        val contentWidth = dayWidth + leftPadding + sectionGap + dayGap + timeWidth +
            iconGap + 1f * scale + iconGap + iconGap +
            dayGap + text.measureText(caption.duration) + rightPadding
        val capsuleHeight = 68f * scale
        // The capsule's right edge keeps the same 32-unit margin as the avatar's left edge, and it
        // is centered vertically on the avatar. Its width grows leftward with contentWidth.
        val capsule = RectF(
            width - autoAvatarLeft - contentWidth,
            avatarRect.centerY() - capsuleHeight / 2f,
            width - autoAvatarLeft,
            avatarRect.centerY() + capsuleHeight / 2f,
        )
        // A fill at alpha 51 (about 20%) is followed by an outline at alpha 115 on the same
        // rounded rectangle.
        text.color = Color.argb(51, 255, 255, 255)
        drawRoundRect(capsule, capsuleHeight / 2f, capsuleHeight / 2f, text)
        text.style = Paint.Style.STROKE
        text.strokeWidth = 1.5f * scale
        text.color = Color.argb(115, 255, 255, 255)
        drawRoundRect(capsule, capsuleHeight / 2f, capsuleHeight / 2f, text)
        text.style = Paint.Style.FILL

        val titleX = autoAvatarLeft + autoAvatarSize + 18f * scale
        val titleY = autoAvatarTop + autoAvatarSize * .38f
        val metaY = autoAvatarTop + autoAvatarSize * .8f
        val numberSize = 56f * scale
        // The text area ends 20 units before the capsule. coerceAtLeast keeps the clip from
        // inverting, so when the capsule reaches past titleX the clip is empty and the text is
        // hidden.
        val availableTitleRight = capsule.left - 20f * scale
        save()
        clipRect(
            titleX,
            autoAvatarTop - 8f * scale,
            availableTitleRight.coerceAtLeast(titleX),
            autoAvatarTop + autoAvatarSize + dayGap,
        )
        // Any shadow layer is cleared; instead, each text item is drawn first in translucent black
        // one unit right and two units down, and then in its real color.
        text.setShadowLayer(0f, 0f, 0f, 0)
        text.typeface = Typeface.DEFAULT
        text.textSize = 28f * scale
        text.color = shadow
        drawText(caption.name, titleX + scale, titleY + 2f * scale, text)
        text.color = Color.WHITE
        drawText(caption.name, titleX, titleY, text)
        text.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        text.textSize = numberSize
        text.color = shadow
        drawText(caption.title, titleX + scale, metaY + 2f * scale, text)
        text.color = Color.WHITE
        drawText(caption.title, titleX, metaY, text)
        // The accent begins 14 units after the title, measured at the large number size, and the
        // speaker mark begins 10 units after the accent.
        val accentX = titleX + text.measureText(caption.title) + 14f * scale
        text.color = shadow
        drawText(caption.accent, accentX + scale, metaY + 2f * scale, text)
        text.color = yellow
        drawText(caption.accent, accentX, metaY, text)
        val speakerX = accentX + text.measureText(caption.accent) + 10f * scale
        text.color = shadow
        drawText(")))", speakerX + scale, metaY + 2f * scale, text)
        text.color = yellow
        drawText(")))", speakerX, metaY, text)
        restore()

        var x = capsule.left + leftPadding
        // Setting the baseline 0.32 × textSize below the capsule center places the text roughly in
        // the vertical middle.
        val pillY = capsule.centerY() + textSize * .32f
        text.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        text.textSize = textSize
        text.color = Color.WHITE
        if (caption.date.isNotEmpty()) {
            drawText(caption.date, x, pillY, text)
            x += text.measureText(caption.date) + dayGap
        }

        text.style = Paint.Style.STROKE
        text.strokeWidth = 2f * scale
        text.color = Color.WHITE
        text.strokeCap = Paint.Cap.ROUND
        val iconRadius = 12f * scale
        // The clock icon is a circle of radius 12 units with two hands, 0.28 × sectionGap upward
        // and 0.21 × sectionGap to the right.
        drawCircle(x + iconRadius, capsule.centerY(), iconRadius, text)
        drawLine(x + iconRadius, capsule.centerY(), x + iconRadius, capsule.centerY() - .28f * sectionGap, text)
        drawLine(x + iconRadius, capsule.centerY(), x + iconRadius + .21f * sectionGap, capsule.centerY(), text)
        text.style = Paint.Style.FILL
        x += iconRadius * 2f + dayGap
        text.color = Color.WHITE
        drawText(caption.time, x, pillY, text)
        x += text.measureText(caption.time) + iconGap
        text.color = Color.argb(178, 255, 255, 255)
        // The divider is at least 1 px wide, so it stays visible at small scales.
        drawRect(
            x,
            capsule.centerY() - 14f * scale,
            x + maxOf(1f, 1.5f * scale),
            capsule.centerY() + 14f * scale,
            text,
        )
        x += iconGap
        text.color = Color.WHITE
        // The play triangle is 14 units wide and 16 tall, and the duration starts dayGap after its
        // tip.
        val play = Path().apply {
            moveTo(x, capsule.centerY() - 8f * scale)
            lineTo(x, capsule.centerY() + 8f * scale)
            lineTo(x + 14f * scale, capsule.centerY())
            close()
        }
        drawPath(play, text)
        drawText(caption.duration, x + (14f * scale + dayGap), pillY, text)
    }

    /**
     * Copies each plane once and converts every pixel inside cropRect to ARGB with
     * HighlightYuvColor. If the format gives no color range, limited range is assumed; if it gives
     * no color standard, BT.601 is assumed. Any standard other than BT.709 or BT.2020 also uses
     * BT.601.
     */
    private fun Image.toBitmap(format: MediaFormat): Bitmap {
        val cropWidth = cropRect.width()
        val cropHeight = cropRect.height()
        val yPlane = planes[0]
        val uPlane = planes[1]
        val vPlane = planes[2]
        val y = yPlane.buffer.bytes()
        val u = uPlane.buffer.bytes()
        val v = vPlane.buffer.bytes()
        val color = HighlightYuvColor(
            (if (format.containsKey(MediaFormat.KEY_COLOR_RANGE)) format.getInteger(MediaFormat.KEY_COLOR_RANGE) else MediaFormat.COLOR_RANGE_LIMITED) == MediaFormat.COLOR_RANGE_FULL,
            when (
                if (format.containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
                    format.getInteger(MediaFormat.KEY_COLOR_STANDARD)
                } else {
                    MediaFormat.COLOR_STANDARD_BT601_NTSC
                }
            ) {
                MediaFormat.COLOR_STANDARD_BT709 -> HighlightYuvColor.Matrix.BT709
                MediaFormat.COLOR_STANDARD_BT2020 -> HighlightYuvColor.Matrix.BT2020
                else -> HighlightYuvColor.Matrix.BT601
            },
        )

        val pixels = IntArray(cropWidth * cropHeight)
        for (row in 0 until cropHeight) for (column in 0 until cropWidth) {
            val luma = yPlane.sampleAt(y, cropRect.top + row, cropRect.left + column)
            // Halving the row and column maps each pixel onto the shared sample of its 2x2 chroma
            // block.
            val blue = uPlane.sampleAt(u, (cropRect.top + row) / 2, (cropRect.left + column) / 2)
            val red = vPlane.sampleAt(v, (cropRect.top + row) / 2, (cropRect.left + column) / 2)
            pixels[row * cropWidth + column] = color.argb(luma, blue, red)
        }
        return Bitmap.createBitmap(pixels, cropWidth, cropHeight, Bitmap.Config.ARGB_8888)
    }

    private fun java.nio.ByteBuffer.bytes(): ByteArray {
        // A duplicate is read so the plane buffer's own position and limit, which sampleAt still
        // relies on, stay untouched.
        val copy = duplicate()
        copy.position(0)
        return ByteArray(copy.remaining()).also { copy.get(it) }
    }

    /**
     * Offsets by the plane buffer's position, then by the row and pixel strides, and masks with
     * 255 so bytes above 127 read as 128..255 rather than negative.
     */
    private fun Image.Plane.sampleAt(
        bytes: ByteArray,
        row: Int,
        column: Int,
    ): Int =
        bytes[buffer.position() + row * rowStride + column * pixelStride].toInt() and 255

    /**
     * The PCM is fed to an AAC-LC encoder in chunks of at most 2048 bytes, each stamped from its
     * byte offset, followed by an empty end-of-stream buffer. Example: 320,000 bytes gives 156
     * full chunks and a final 512-byte chunk; the chunk at offset 2048 is stamped 64,000 µs.
     */
    private fun encodeAudio(pcm: ByteArray): Encoded {
        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            16_000,
            1,
        ).apply {
            setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC,
            )
            setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2048)
        }
        var offset = 0
        return format.encode { codec, index ->
            val input = checkNotNull(codec.getInputBuffer(index))
            input.clear()
            // Dividing by 2 and multiplying by 2 rounds down to an even count, so a 16-bit sample
            // is never split across buffers.
            val bytes = minOf(input.remaining(), 2048, pcm.size - offset) / 2 * 2
            if (bytes > 0) {
                input.put(pcm, offset, bytes)
            }
            codec.queueInputBuffer(
                index,
                0,
                bytes,
                offset * 1_000_000L / 32_000L,
                if (bytes == 0) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0,
            )
            offset += bytes
            // true tells encode to stop requesting input once end of stream has been queued.
            bytes == 0
        }
    }

    /**
     * Drives one encoder synchronously. Each pass feeds at most one input buffer through the
     * callback, until the callback returns true, and drains at most one output buffer, with 10 ms
     * waits. The output format is kept from the format-changed signal. Codec-config, empty and
     * negative-time buffers are not stored. The loop returns on end of stream, which needs at
     * least one packet and a known format; if the deadline passes first, it errors. The codec is
     * released on every path.
     */
    private fun MediaFormat.encode(
        input: (MediaCodec, Int) -> Boolean,
    ): Encoded {
        val codec = MediaCodec.createEncoderByType(checkNotNull(getString(MediaFormat.KEY_MIME)))
        val packets = ArrayList<Packet>()
        // The deadline also covers configure and start, which run after it is set.
        val deadline = System.nanoTime() + STAGE_TIMEOUT_NANOS
        try {
            var outputFormat: MediaFormat? = null
            codec.configure(this, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputFinished = false
            while (System.nanoTime() < deadline) {
                if (!inputFinished) {
                    val index = codec.dequeueInputBuffer(10_000)
                    if (index >= 0) inputFinished = input(codec, index)
                }
                val output = codec.dequeueOutputBuffer(info, 10_000)
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = codec.outputFormat
                }
                if (output >= 0) {
                    try {
                        if (
                            info.size > 0 &&
                            info.presentationTimeUs >= 0 &&
                            info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                        ) {
                            // The bytes are copied out, because the output buffer is given back to
                            // the codec right after.
                            packets += Packet(
                                data = checkNotNull(codec.getOutputBuffer(output)).run {
                                    position(info.offset)
                                    limit(info.offset + info.size)
                                    ByteArray(info.size).also { get(it) }
                                },
                                timeUs = info.presentationTimeUs,
                                flags = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM.inv(),
                            )
                        }
                    } finally {
                        codec.releaseOutputBuffer(output, false)
                    }
                    // End of stream is checked even when its buffer held no data and so added no
                    // packet.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        check(packets.isNotEmpty())
                        return Encoded(checkNotNull(outputFormat), packets)
                    }
                }
            }
            error("HIGHLIGHT_SAVE_FAILED")
        } finally {
            codec.release()
        }
    }

    /**
     * On API 29 and later, a pending MediaStore row is inserted under Movies, the file is copied
     * through the content resolver, and the row is then marked ready; on failure the row is
     * deleted. Earlier versions copy into the public Movies folder and register its path, deleting
     * the copy on failure. Both paths rethrow the original exception.
     */
    private fun Context.publish(source: File) {
        val resolver = contentResolver
        val name = "Torsarix-${UUID.randomUUID()}.mp4"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        }
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_MOVIES + "/Torsarix",
            )
            // IS_PENDING keeps other apps from seeing the entry until the copy has finished and
            // the flag is cleared.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
            val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("HIGHLIGHT_SAVE_FAILED")
            try {
                checkNotNull(resolver.openOutputStream(uri)).use { output ->
                    source.inputStream().use { input -> input.copyTo(output) }
                }
                val ready = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                // The update must change exactly one row, or the check throws and the catch
                // removes the entry.
                check(resolver.update(uri, ready, null, null) == 1)
            } catch (error: Exception) {
                resolver.delete(uri, null, null)
                throw error
            }
            return
        }

        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            "Torsarix",
        )
        // If the folder is missing and cannot be created, the check throws before any copy starts.
        check(directory.isDirectory || directory.mkdirs())
        val target = File(directory, name)
        try {
            // File.copyTo throws instead of overwriting if the target already exists.
            source.copyTo(target)
            values.put(MediaStore.MediaColumns.DATA, target.path)
            checkNotNull(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values))
        } catch (error: Exception) {
            target.delete()
            throw error
        }
    }

    /**
     * Decodes the first video track of a bundled clip into bitmaps, one per nextBitmap call, and
     * restarts from the beginning whenever the clip ends, so it never runs out of frames. It holds
     * a decoder and an extractor, which close releases.
     */
    private class FrameSource(context: Context) : AutoCloseable {
        private val extractor = MediaExtractor()
        private val decoder: MediaCodec
        private val info = MediaCodec.BufferInfo()
        val width: Int
        val height: Int
        val fps: Int
        private var inputDone = false

        init {
            context.assets.openFd("highlightbase.mp4").use { fd ->
                extractor.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            val index = (0 until extractor.trackCount).firstOrNull { item ->
                extractor.getTrackFormat(item).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("video/") == true
            } ?: throw CodedException("HIGHLIGHT_SAVE_UNAVAILABLE")
            extractor.selectTrack(index)
            val format = extractor.getTrackFormat(index)
            // Clearing the lowest bit rounds down to an even size, e.g. 1081 becomes 1080, for
            // 4:2:0 chroma.
            width = format.getInteger(MediaFormat.KEY_WIDTH) and 1.inv()
            height = format.getInteger(MediaFormat.KEY_HEIGHT) and 1.inv()
            check(width >= 16 && height >= 16)
            val rate = if (format.containsKey(MediaFormat.KEY_FRAME_RATE))
                format.getInteger(MediaFormat.KEY_FRAME_RATE) else FRAME_RATE
            // A missing frame rate, or one outside 2..60, falls back to 24.
            fps = if (rate in 2..60) rate else FRAME_RATE
            decoder = MediaCodec.createDecoderByType(checkNotNull(format.getString(MediaFormat.KEY_MIME)))
            // No output surface is given, so decoded frames are read back through getOutputImage.
            decoder.configure(format, null, null, 0)
            decoder.start()
        }

        /**
         * Each pass queues input if the stream is still open and waits 10 ms for output. Buffers
         * without data or without an image produce no bitmap but are still released. If no frame
         * appears within 15 seconds, it throws HIGHLIGHT_VIDEO_FRAME_FAILED.
         */
        fun nextBitmap(): Bitmap {
            val deadline = System.nanoTime() + 15_000_000_000L
            while (System.nanoTime() < deadline) {
                if (!inputDone) queueInput()
                val output = decoder.dequeueOutputBuffer(info, 10_000)
                // Negative results include timeouts and format-change signals, which are retried
                // until the deadline.
                if (output < 0) continue
                val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                var bitmap: Bitmap? = null
                try {
                    if (info.size > 0) {
                        decoder.getOutputImage(output)?.use { image ->
                            bitmap = image.toBitmap(decoder.getOutputFormat(output))
                        }
                    }
                } finally {
                    decoder.releaseOutputBuffer(output, false)
                }
                // Loop the base clip from the start once it ends
                if (end) restart()
                // A frame that arrives together with end of stream is still returned, after the
                // restart has been prepared.
                bitmap?.let { return it }
            }
            throw CodedException("HIGHLIGHT_VIDEO_FRAME_FAILED")
        }

        /**
         * When readSampleData returns a negative size, the extractor is exhausted, so an empty
         * end-of-stream buffer is queued and input stops until restart.
         */
        private fun queueInput() {
            val input = decoder.dequeueInputBuffer(10_000)
            if (input < 0) return
            val buffer = decoder.getInputBuffer(input) ?: return
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) {
                decoder.queueInputBuffer(
                    input,
                    0,
                    0,
                    0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                )
                inputDone = true
            } else {
                decoder.queueInputBuffer(
                    input,
                    0,
                    size,
                    extractor.sampleTime.coerceAtLeast(0),
                    0,
                )
                extractor.advance()
            }
        }

        /**
         * flush drops every buffer queued in the decoder. The extractor then seeks to the first
         * sync sample, and input resumes on the next pass.
         */
        private fun restart() {
            decoder.flush()
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            inputDone = false
        }

        override fun close() {
            // The decoder is released first, then the extractor that supplied its data.
            decoder.release()
            extractor.release()
        }
    }

    /**
     * Every text field is trimmed and at most 48 characters, and may be empty; avatar is always
     * "peach" or "kai".
     */
    private data class Caption(
        val name: String,
        val title: String,
        val accent: String,
        val time: String,
        val date: String,
        val duration: String,
        val avatar: String,
    )

    /**
     * data is a private copy of one encoded access unit; flags never include end of stream.
     */
    private data class Packet(val data: ByteArray, val timeUs: Long, val flags: Int)
    /**
     * format is the encoder's output format, passed to MediaMuxer.addTrack; packets are in the
     * order the encoder produced them.
     */
    private data class Encoded(val format: MediaFormat, val packets: List<Packet>)
}
