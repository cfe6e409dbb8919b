package com.garvivel.app.restriction.modes

import com.garvivel.analyzer.AnalysisContext
import com.garvivel.analyzer.Analyzer
import com.garvivel.analyzer.CategorySet
import com.garvivel.analyzer.Document
import com.garvivel.analyzer.VerdictResult
import com.garvivel.engine.filter.EncodingType
import com.garvivel.engine.filter.ResponseContent
import com.garvivel.app.profile.ProfileMigrator as ResponsePage
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.restriction.FilterAction
import com.garvivel.app.restriction.FilterContext
import com.garvivel.app.restriction.RequestFilterHandler
import com.garvivel.app.restriction.getFilterContext
import com.garvivel.app.restriction.filterContext
import com.garvivel.database.multiplexerOf
import com.garvivel.clock.MediaTypes
import com.garvivel.data.model.WebFilterMode
import com.garvivel.server.http.HttpExchange
import com.garvivel.server.http.HttpPipelineHandler
import com.garvivel.engine.filter.EncodingResolver
import com.garvivel.server.http.HttpUtils
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import io.netty.handler.codec.http.DefaultHttpContent
import io.netty.handler.codec.http.DefaultLastHttpContent
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpContent
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.LastHttpContent
import io.netty.util.concurrent.Future

/**
 * Holds back responses marked blocked, analyzes the buffered body, then forwards it or sends a
 * block page instead. It keeps at most one pending response per handler.
 */
class FilteringHttpHandler : ChannelDuplexHandler() {

    companion object {
        /**
         * Callback logging error operations
         */
        private val errorLogger : (Future<*>) -> Unit = { future ->
            if (!future.isSuccess && !future.isCancelled) {
                // Cancelled writes are not logged; a failed channel write also closes the
                // connection.
                ServiceLogger.log.warn("Response handling error", future.cause())
                if (future is ChannelFuture) {
                    future.channel().close()
                }
            }
        }

        private fun isSupportedEncoding(str: String) : Boolean {
            // Matching is by prefix, so a value that only begins with a supported encoding is
            // kept.
            EncodingType.values().forEach { enc ->
                if (str.startsWith(enc.prefix())) {
                    return true
                }
            }

            return false
        }
    }

    private var pending: ResponseBuffer? = null
    /**
     * Reused across responses and only grown, so it may be longer than the current body.
     */
    private var bufferedBody: ByteArray? = null

    /**
     * Release resources held by the handler.
     */
    private fun releaseBuffer() {
        pending?.release()
        pending = null
        bufferedBody = null
    }

    /**
     * Frees a response still buffered when the handler leaves the pipeline.
     */
    override fun handlerRemoved(ctx: ChannelHandlerContext?) {
        releaseBuffer()
    }

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        if (msg is HttpRequest) {
            val pipe = HttpPipelineHandler.get(ctx)
            val exch = pipe.current
            val filterContext = exch.filterContext
            // CONNECT tunnels are never analyzed.
            val analysis = if (exch.isConnect) {
                false
            } else when(filterContext.handler) {
                FilterAction.DISABLED -> false
                else -> {
                    // Response analysis only applies to the Teenager and Seventeen modes
                    val mode = filterContext.mode
                    mode == WebFilterMode.Teenager || mode == WebFilterMode.Seventeen
                }
            }

            if (analysis) { // perform response analysis
                // This flag makes write() hold the response back until it has been analyzed.
                filterContext.isBlocked = true

                // check which kind of encoding the request handles
                val req = exch.getRequest()
                // Only encodings the analyzer can decode are left, so the buffered body can be
                // read.
                // A header may list several, e.g. "gzip, deflate, br": each is checked alone.
                val encodings = ArrayList(req.headers().getAll(HttpHeaderNames.ACCEPT_ENCODING).flatMap { it.split(',') }.map { it.trim() })

                // filter out unsupported encodings
                var modified = false
                // Walks backwards so removeAt does not shift entries not yet checked.
                for (i in encodings.size downTo 1) {
                    val prefix = encodings[i - 1]
                    if (!isSupportedEncoding(prefix)) {
                        ServiceLogger.log.trace("discarding unsupported encoding: {}", prefix)
                        encodings.removeAt(i - 1)
                        modified = true
                    }
                }

                if (modified) { // update the list, if necessary
                    req.headers().set(HttpHeaderNames.ACCEPT_ENCODING, encodings)
                }
            }
        }

        // The request is always forwarded, analyzed or not.
        ctx.fireChannelRead(msg)
    }

    override fun write(ctx: ChannelHandlerContext, msg: Any, promise: ChannelPromise) {
        // add error logging listener
        promise.addListener(errorLogger)

        val filterHandler = ctx.multiplexerOf()
        val exch = filterHandler.peekPending()
        val context = exch?.filterContext

        if (context != null && context.isBlocked) {
            if (msg is HttpResponse) {
                // release previously cached response data
                releaseBuffer()

                // check if the content type is supported by the analysis
                val type = HttpUtils.parseContentType(msg, MediaTypes.htmlType)
                // For types the analyzer cannot handle, clearing the flag lets the rest of the
                // response pass through.
                if (Analyzer.isSupportedType(type)) {
                    // content type is supported, buffer it
                    pending = ResponseBuffer(msg, ctx.alloc())

                    // if this is the last content to process, handle it right now
                    if (msg is LastHttpContent) {
                        // The headers and the whole body came in one message, so there is nothing
                        // left to wait for.
                        processResponse(ctx, promise, filterHandler, exch, context, true)
                        return
                    }

                    // complete the promise, we will process the body later
                    promise.setSuccess()
                } else {
                    context.isBlocked = false
                    ctx.write(msg, promise)
                }
            } else if (pending != null && msg is HttpContent) {
                val buf = pending!!

                // After a partial flush, pending is null, so later chunks take the pass-through
                // branch.
                if (!buf.addChunk(msg)) {
                    // the buffer is full with this chunk: process the pending content, with an end
                    // only if this chunk was the last
                    processResponse(ctx, promise, filterHandler, exch, context, msg is LastHttpContent)
                } else if (msg is LastHttpContent) {
                    // process content
                    processResponse(ctx, promise, filterHandler, exch, context, true)
                } else {
                    // complete the promise, we will process the body later
                    promise.setSuccess()
                }
            } else {
                ctx.write(msg, promise)
            }
        } else {
            if (context != null && msg is HttpResponse) {
                // Responses that are not analyzed still get checkMapsReferer, with false.
                context.checkMapsReferer(false, msg)
            }
            ctx.write(msg, promise)
        }
    }

    /**
     * Process the pending response with the given options. If the response is a forwarded one, therefore it does not
     * report a valid end of content, then the complete-flag `isEnd`  must be set to false. In all the other cases
     * it should be set to `true`.
     *
     *
     * If the analysis determines that the response shall be blocked, then a block page is emitted instead.
     */
    private fun processResponse(ctx: ChannelHandlerContext,
                                promise: ChannelPromise,
                                filterHandler : RequestFilterHandler,
                                exch: HttpExchange,
                                context: FilterContext,
                                isEnd: Boolean) {
        // Callers only reach this point with a response buffered.
        val buf = pending!!
        val resp = buf.response
        val body = buf.buffers

        if (buf.size > 0) {
            // analyze buffered content
            val encoding = resp.headers().get(HttpHeaderNames.CONTENT_ENCODING)
            // Mark and reset leave the buffer readable, so the same bytes can be forwarded
            // afterwards.
            body.markReaderIndex()

            val length = body.readableBytes()
            if (bufferedBody == null || bufferedBody!!.size < length) {
                // allocate byte array for document contents
                bufferedBody = ByteArray(length)
            }
            // The array may be larger than the body, so length is passed along with it.
            body.readBytes(bufferedBody!!, 0, length)
            body.resetReaderIndex()

            val type = HttpUtils.parseContentType(resp, MediaTypes.htmlType)

            // check whether document should be blocked or not
            val library = context.library
            val mode = context.mode

            // channelRead enables analysis only for Teenager and Seventeen.
            assert(mode != WebFilterMode.Child)
            // document
            val document = Document(
                ResponseContent(
                    type, EncodingResolver.findEncoding(encoding), bufferedBody!!, length
                ),
                exch.getUri()!!
            )
            val verdict = Analyzer.analyze(
                document,
                // analysis context
                 AnalysisContext(
                     library,
                     if (context.handler == FilterAction.WHITELIST) CategorySet()
                     else context.categories
                 )
            )
            // Only a VerdictResult with a disallowed category blocks; any other result lets the
            // response through.
            if (verdict is VerdictResult && !verdict.value.category().isAllowed()) {
                context.checkMapsReferer(true, resp)
                ServiceLogger.log.debug("Request contains filtered category")

                // Script responses get a different block page key.
                val key = if (document.content.isText) "filtered.js" else "filtered"

                // send the filtered page to the client, and close the connection after it
                promise.setSuccess()
                filterHandler.sendResponse(ctx.channel(), exch, ResponsePage(key), true)

                // reset the filtering flag
                context.isBlocked = false

                // release the buffered response
                releaseBuffer()
                return
            } else {
                // allow response
                context.checkMapsReferer(false, pending!!.response)
            }
        } // else -> skip content analysis

        // duplicate buffer for forwarding, when needed
        val out = if (body.readableBytes() > 0) body.duplicate().retain() else Unpooled.EMPTY_BUFFER
        // The whole body is buffered here, so it goes out at a fixed length, e.g. three 100-byte
        // chunks give Content-Length 300 with no chunked encoding.
        if (isEnd) {
            // turn response into complete
            resp.headers().run {
                this[HttpHeaderNames.CONTENT_LENGTH] = out.readableBytes()
                remove(HttpHeaderNames.TRANSFER_ENCODING)
            }

            // forward headers, content and finish the message
            if (resp is LastHttpContent) {
                // Here the response message itself carries the complete body, now held by out.
                ctx.writeAndFlush((resp as FullHttpResponse).replace(out), promise)
            } else {
                ctx.write(resp)
                ctx.writeAndFlush(DefaultLastHttpContent(out), promise)
            }
        } else {
            // forward headers and content
            if (resp is LastHttpContent) {
                ctx.writeAndFlush(resp, promise)
            } else {
                ctx.write(resp)
                // No end was seen, so the message stays open and later chunks complete it.
                ctx.writeAndFlush(DefaultHttpContent(out), promise)
            }
        }

        // out holds its own retain, so the buffer can be freed after forwarding.
        releaseBuffer()
    }
}
