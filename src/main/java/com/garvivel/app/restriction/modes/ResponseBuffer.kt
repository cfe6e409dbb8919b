/*
 * Gathers an HTTP response's body chunks into one composite buffer. Its reference count is the
 * composite's own, so releasing the ResponseBuffer releases every added chunk buffer.
 */
package com.garvivel.app.restriction.modes

import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.CompositeByteBuf
import io.netty.handler.codec.http.HttpContent
import io.netty.handler.codec.http.HttpResponse
import io.netty.util.ReferenceCounted

class ResponseBuffer(val response: HttpResponse, alloc: ByteBufAllocator) : ReferenceCounted {

    private val _buffers: CompositeByteBuf = alloc.compositeBuffer()

    init {
        if (response is HttpContent) {
            addChunk(response)
        }
    }

    val buffers: ByteBuf get() = _buffers

    val size: Int get() = _buffers.readableBytes()

    /**
     * Empty or null content is skipped. Returns false once 256KB or more is held: for example,
     * 200KB plus a 100KB chunk gives 300KB and false.
     */
    fun addChunk(chunk: HttpContent): Boolean {
        val buf = chunk.content()
        if (buf != null && buf.readableBytes() > 0) {
            _buffers.addComponent(buf)
            // addComponent without the increase flag leaves writerIndex unchanged, so it is
            // advanced by hand. Without this, size would stay 0; two 100-byte chunks give size
            // 200.
            _buffers.writerIndex(_buffers.writerIndex() + buf.readableBytes())
        }
        // Once the buffered content reaches 256KB, it should be flushed
        return _buffers.readableBytes() < (256 * 1024)
    }

    override fun refCnt(): Int = _buffers.refCnt()

    override fun touch(): ReferenceCounted {
        _buffers.touch()
        return this
    }

    override fun touch(hint: Any): ReferenceCounted {
        _buffers.touch(hint)
        return this
    }

    override fun release(): Boolean = _buffers.release()

    override fun release(decrement: Int): Boolean = _buffers.release(decrement)

    override fun retain(): ReferenceCounted {
        _buffers.retain()
        return this
    }

    override fun retain(increment: Int): ReferenceCounted {
        _buffers.retain(increment)
        return this
    }

}
