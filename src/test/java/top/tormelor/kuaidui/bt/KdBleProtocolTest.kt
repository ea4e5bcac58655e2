/*
 * Checks that chunkPayload splits a payload into frames that join back into it. readBack parses
 * each frame's big-endian header, checks type, index, frame count and length, and concatenates the
 * payloads. An empty payload still gives one frame of length zero.
 */
package top.tormelor.kuaidui.bt

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KdBleProtocolTest {

    /** Reads the frames back by their headers (type u8, seq u16, total u16, len u16) and joins the payloads. */
    private fun readBack(frames: List<ByteArray>, type: Byte): ByteArray {
        val out = ByteArrayOutputStream()
        frames.forEachIndexed { i, f ->
            val b = ByteBuffer.wrap(f)
            assertEquals(type, b.get())
            // Shorts are masked with 0xFFFF so they read as unsigned; a seq of 40000 would
            // otherwise come back as -25536.
            assertEquals(i, b.short.toInt() and 0xFFFF)
            assertEquals(frames.size, b.short.toInt() and 0xFFFF)
            val len = b.short.toInt() and 0xFFFF
            // The declared length must cover exactly the rest of the frame, with no trailing
            // bytes.
            assertEquals(len, b.remaining())
            out.write(f, b.position(), len)
        }
        return out.toByteArray()
    }

    @Test
    fun framesReadBackGiveThePayloadAgain() {
        val payload = "快对 hello frames, several of them".toByteArray()
        val frames = KdBleProtocol.chunkPayload(2, payload)
        // The payload is long enough to need more than one frame, so the index and count checks
        // are exercised.
        assertTrue(frames.size > 1)
        assertArrayEquals(payload, readBack(frames, 2))

        val empty = KdBleProtocol.chunkPayload(2, ByteArray(0))
        assertEquals(1, empty.size)
        assertArrayEquals(ByteArray(0), readBack(empty, 2))
    }
}
