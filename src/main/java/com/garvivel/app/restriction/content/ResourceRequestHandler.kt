/*
 * Serves built-in pages and images for requests sent to one fixed resource host, and passes all
 * other traffic down the pipeline. The path must have the form /category/name, where category is
 * pages or images (matched case-insensitively) and name is a single segment. Pages come from the
 * proxy server's locale bundle and images from the webroot file bundle. Anything that cannot be
 * found or read is answered with 404 through the exchange multiplexer.
 */
package com.garvivel.app.restriction.content

import com.google.common.net.MediaType
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.restriction.HttpProxyServer
import com.garvivel.clock.Payload.Companion.readBytes
import com.garvivel.database.DatabaseUtil
import com.garvivel.resources.FileMapBundle
import com.garvivel.server.http.HttpExchange
import com.garvivel.server.http.HttpUtils
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.util.ReferenceCountUtil
import java.io.IOException
import java.net.URL
import java.util.Locale

@ChannelHandler.Sharable
class ResourceRequestHandler : SimpleChannelInboundHandler<HttpRequest>(false) {

   override fun channelRead0(ctx: ChannelHandlerContext, msg: HttpRequest) {
      val request = msg as HttpRequest
      var response: FullHttpResponse? = null
      val mdl = DatabaseUtil.multiplexerOf(ctx)
      val ctxt = mdl.current
      // CONNECT tunnels and requests for other hosts are passed to the next handler untouched; it
      // releases them, since this handler does not release automatically.
      if (ctxt.isConnect || !"resources.acme.example".equals(ctxt.host, ignoreCase = true)) {
         ctx.fireChannelRead(request)
         return
      }
      val path = ctxt.uri?.path
      if (!path.isNullOrEmpty()) {
         // Drops the leading slash. For "/images/logo.png", rem is "images/logo.png", p is 6, the
         // category is "images" and the name is "logo.png".
         val rem = path.substring(1)
         val p = rem.indexOf('/')
         // p > 0 rejects an empty category, and p + 1 < length rejects a trailing slash that has
         // no name after it.
         if (p > 0 && p + 1 < rem.length) {
            var type: ResourceType? = null
            val cat = rem.substring(0, p)
            if ("pages".equals(cat, ignoreCase = true)) type = ResourceType.PAGE else if ("images".equals(cat, ignoreCase = true)) {
               type = ResourceType.IMAGE
            }
            if (type != null) {
               val name = rem.substring(p + 1)
               // Names that contain another slash or a double quote are refused, so the lookup key
               // is always a single path segment.
               if (name.isNotEmpty() && !name.contains("/") && !name.contains("\"")) {
                  when (type) {
                     ResourceType.PAGE -> {
                        // Pages always use the default locale, not one taken from the request.
                        val locale = HttpExchange.getDefaultLocale()
                        val bndl = HttpProxyServer.getBundle(locale)
                        val page = bndl.findPage(name)
                        // A missing page leaves response null, which becomes a 404 below.
                        response = page?.toHttpResponse(HttpVersion.HTTP_1_1, ctxt.uri)
                     }
                     ResourceType.IMAGE -> {
                        val bundle = FileMapBundle.loadBundle("webroot")
                        (bundle.getObject(name) as URL?)?.let { url ->
                           try {
                              val src = url.openStream()
                              val bytes = readBytes(src, true)
                              var contentType: String? = null
                              val urlPath = url.getPath()
                              // For "/web/logo.PNG", ext points at the dot and the lowercased
                              // extension "png" selects image/png. Unknown extensions get
                              // application/octet-stream, and a path without a usable dot leaves
                              // the content type null.
                              val ext = urlPath.lastIndexOf('.')
                              if (ext > 0 && ext + 1 < urlPath.length) {
                                 val extension = urlPath.substring(ext + 1).lowercase(Locale.getDefault())
                                 contentType = when (extension) {
                                    "png" -> MediaType.PNG.toString()
                                    "gif" -> MediaType.GIF.toString()
                                    "jpeg", "jpg" -> MediaType.JPEG.toString()
                                    else -> MediaType.OCTET_STREAM.toString()
                                 }
                              }
                              response = HttpUtils.newResponseWithContentType(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(bytes), contentType)
                           } catch (e: IOException) {
                              // A read failure is only logged; response stays null, so the client
                              // gets a 404.
                              ServiceLogger.log.error("failed to read input image", e)
                           }
                        }
                     }
                     else -> {}
                  }
               }
            }
         }
      }
      if (response != null) {
         mdl.respond(ctx.channel(), request, response, false)
      } else {
         val status = HttpResponseStatus.NOT_FOUND
         mdl.respondWithStatus(ctx.channel(), ctxt, status)
      }
      // The request is released here on both the found and the not-found paths. Forwarded requests
      // returned earlier and never reach this release.
      ReferenceCountUtil.release(request)
   }

}
