/*
 * Runs the media tools on Robolectric with native graphics. PhotoTools re-encodes a generated PNG
 * into JPEG and WebP, GifEncoder writes a two-frame animated GIF, and AudioTools.extractWav copies
 * PCM through a shadow codec into a WAV file. Outputs are checked both by their raw bytes and by
 * independent decoders: BitmapFactory for photo and GIF bounds, the JDK's ImageIO GIF reader for
 * frames, and the Java Sound API for the WAV format.
 */
package com.raldarel.app.core.media.tools

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaFormat
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaToolsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** Smooth colour gradient with some texture, so lossy formats compress well below PNG. */
    private fun pixels(w: Int, h: Int, seed: Int = 0) = IntArray(w * h) { i ->
        val x = i % w; val y = i / w
        // Red grows with x, green with y and blue follows x xor y; the seed shifts red and blue so
        // that a second frame differs.
        val r = (x * 255 / w + seed) and 0xFF; val g = (y * 255 / h) and 0xFF; val b = ((x xor y) * 3 + seed) and 0xFF
        (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    @Test
    fun photoIsReencodedSmallerAndCappedAtMaxDimension() = runBlocking {
        val png = File(context.cacheDir, "in.png")
        // PNG is lossless, so the input stays large enough for the lossy outputs to come in
        // smaller.
        Bitmap.createBitmap(pixels(400, 300), 400, 300, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        for (format in listOf(PhotoFormat.JPEG, PhotoFormat.WEBP)) {
            val out = File(context.cacheDir, "out.${format.ext}")
            // Quality 80 with a 200-pixel cap: the 400x300 input scales to 200x150, keeping the
            // 4:3 ratio.
            val r = PhotoTools.process(context, PhotoJob(Uri.fromFile(png), out, format, 80, 200, keepMetadata = false, removeLocation = true))
            assertEquals(png.length(), r.inBytes)
            // outBytes must be at least 1 and below inBytes.
            assertTrue("$format ${r.outBytes} < ${r.inBytes}", r.outBytes in 1 until r.inBytes)
            assertEquals(200 to 150, r.width to r.height)
            // inJustDecodeBounds reads only the header, which is enough for outMimeType without
            // decoding pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(out.path, bounds)
            assertEquals(format.mime, bounds.outMimeType)
        }
    }

    @Test
    fun gifEncoderWritesAGifThatDecodesAtItsSizeWithEveryFrame() {
        val (w, h) = 120 to 90
        val bytes = ByteArrayOutputStream().also { out ->
            GifEncoder(out, w, h).apply {
                // Frame delays are given in milliseconds.
                addFrame(pixels(w, h), 100)
                addFrame(pixels(w, h, seed = 77), 250)
                finish()
            }
        }.toByteArray()
        assertEquals("GIF89a", String(bytes, 0, 6, Charsets.US_ASCII))
        val text = String(bytes, Charsets.ISO_8859_1)
        // NETSCAPE2.0 application extension asking for an endless loop.
        assertTrue(text.contains("\u0021\u00FF\u000BNETSCAPE2.0\u0003\u0001\u0000\u0000\u0000"))
        // Graphic control extensions carry each frame's delay in 1/100 s (10 and 25).
        assertTrue(text.contains("\u0021\u00F9\u0004\u0000\u000A\u0000\u0000\u0000"))
        assertTrue(text.contains("\u0021\u00F9\u0004\u0000\u0019\u0000\u0000\u0000"))

        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!
        assertEquals(w to h, bmp.width to bmp.height)
        // The JDK's GIF reader checks every frame's LZW stream.
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(bytes.inputStream())
        // getNumImages(true) scans the whole stream, so it fails on any malformed frame.
        assertEquals(2, reader.getNumImages(true))
        val second = reader.read(1)
        // Samples the second frame at (w/3, h/2) = (40, 45); each channel may be off by up to 16
        // because a GIF palette holds at most 256 colours.
        val expected = pixels(w, h, seed = 77)[h / 2 * w + w / 3]
        val got = second.getRGB(w / 3, h / 2)
        for (shift in listOf(0, 8, 16)) {
            assertTrue(Math.abs(((expected shr shift) and 0xFF) - ((got shr shift) and 0xFF)) <= 16)
        }
    }

    @Test
    fun audioExtractWritesAValidWavHeader() = runBlocking {
        // Robolectric has no real decoder: the registered "decoder" passes PCM bytes through, so
        // the run covers extractWav's codec loop and its header writer.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(4096, 4096) { inp, out -> out.put(inp) })
        // 8,000 bytes of mono 16-bit PCM at 8 kHz make half a second of audio.
        val pcm = ByteArray(8000) { (it * 7).toByte() }
        val input = Uri.parse("content://test/audio.raw")
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1)
        // The extractor's track is keyed by the same Uri that extractWav receives.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, input, null), format, pcm)
        val out = File(context.cacheDir, "a.wav")
        AudioTools.extractWav(context, input, out) {}

        val wav = out.readBytes()
        val bb = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4, Charsets.US_ASCII))
        // The RIFF size counts everything after the first 8 bytes; the data size at offset 40
        // counts everything after the 44-byte header.
        assertEquals(wav.size - 8, bb.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8, Charsets.US_ASCII))
        assertEquals("data", String(wav, 36, 4, Charsets.US_ASCII))
        assertEquals(wav.size - 44, bb.getInt(40))
        val stream = AudioSystem.getAudioInputStream(out)
        assertEquals(8000f, stream.format.sampleRate)
        assertEquals(1, stream.format.channels)
        assertEquals(16, stream.format.sampleSizeInBits)
        // copyOf sizes the input to the written data length, so the payload must equal the input
        // bytes in order.
        assertArrayEquals(pcm.copyOf(wav.size - 44), wav.copyOfRange(44, wav.size))
    }
}
