/*
 * Builds the byte frames for one transfer over a BLE data characteristic. chunkPayload splits a
 * payload into numbered slices and hands each slice to buildFrame, which prepends the big-endian
 * header.
 */
package top.tormelor.kuaidui.bt

import java.nio.ByteBuffer
import java.util.UUID

/**
 * 快对 BLE 直传帧协议（手环 fd00 服务，数据特征 fd01）。
 *
 * 帧布局（大端）：type u8 | seq u16 | total u16 | len u16 | payload[len]，头 7 字节。
 * BandBleManager 不请求 MTU，按默认 ATT MTU 23 每帧最多 20 字节，即每帧 13 字节负载；
 * 一次传输的帧 seq 为 0..total-1，接收方按序拼接 payload 即得原数据。
 */
object KdBleProtocol {
    val SERVICE: UUID = UUID.fromString("0000fd00-0000-1000-8000-00805f9b34fb")
    val CHAR_DATA: UUID = UUID.fromString("0000fd01-0000-1000-8000-00805f9b34fb")

    private const val HEADER_SIZE = 7
    private const val FRAME_SIZE = 20
    private const val CHUNK_SIZE = FRAME_SIZE - HEADER_SIZE

    /** 单帧：负载原样放入，不拆分（握手帧超过 20 字节，由系统按长写入发送） */
    fun buildFrame(type: Byte, seq: Int, total: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(HEADER_SIZE + payload.size)
            .put(type)
            .putShort(seq.toShort())
            .putShort(total.toShort())
            .putShort(payload.size.toShort())
            .put(payload)
            .array()

    /** 按每帧负载上限切分为一次传输的全部帧；空负载也得到一帧 */
    fun chunkPayload(type: Byte, payload: ByteArray): List<ByteArray> {
        // This is ceiling division with a floor of one. A 30-byte payload gives (30 + 12) / 13 = 3
        // frames carrying 13, 13 and 4 bytes, and an empty payload still yields one frame with len
        // 0.
        val total = maxOf(1, (payload.size + CHUNK_SIZE - 1) / CHUNK_SIZE)
        return List(total) { i ->
            val from = i * CHUNK_SIZE
            buildFrame(type, i, total, payload.copyOfRange(from, minOf(from + CHUNK_SIZE, payload.size)))
        }
    }
}
