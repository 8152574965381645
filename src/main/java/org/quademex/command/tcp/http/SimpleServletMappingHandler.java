/*
 * Routes each aggregated HttpRequest to an HttpHandler looked up by its normalized path. It writes
 * one response if the channel is still open and closes the connection after the write.
 * messageReceived normalizes the URI with HttpUtils.getUri, picks a handler from mappings, and
 * calls service. service installs a CommandContext holding the client IP, the channel and the Http
 * protocol for the length of the handler call. The handler is @Sharable, so one instance serves
 * every pipeline.
 */
package org.quademex.command.tcp.http;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.quademex.command.CommandContext;
import org.quademex.command.tcp.ChannelProtocols;
import org.quademex.core.util.StringUtils;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**http简单服务请求管道处理器,不支持chunked数据, 请结合{@link org.jboss.netty.handler.codec.http.HttpChunkAggregator}使用
 */
@Sharable
public class SimpleServletMappingHandler extends SimpleChannelUpstreamHandler {

	private static final Logger logger = LoggerFactory.getLogger(SimpleServletMappingHandler.class);
	
	/**
	 * Until setMappings is called, every path except the root gets 404.
	 */
	private Map<String, HttpHandler> mappings = Collections.emptyMap();
	
	/**
	 * @see org.jboss.netty.channel.SimpleChannelUpstreamHandler#messageReceived(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.MessageEvent)
	 */
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object message = e.getMessage();
		// Other message types are dropped and not passed further upstream.
		if (!(message instanceof HttpRequest)) {
			return;
		}
		HttpRequest request = (HttpRequest)e.getMessage();
		Channel channel = e.getChannel();
		SocketAddress address = channel.getRemoteAddress();
		HttpResponse response = null;
		try {
			String uri = HttpUtils.getUri(request.getUri());
			logger.trace("hanlder http request for {} from {}", uri, address);
			HttpHandler handler = this.findHttpHandler(uri);
			if (handler == null) {
				// Both "/" and the empty string mean root, because getUri turns "/" into "". Root
				// answers 200 with no body even without a mapping; any other unmapped path gets
				// 404.
				if (HttpUtils.PATHS_SEPARATOR.equals(uri) || StringUtils.isEmpty(uri)) {
					response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
				} else {
					logger.warn("request URI not found: {} from {}", uri, address);
					response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
				}
			} else {
				/**处理请求
				 */
				response = this.service(handler, request, channel);
			}
			logger.trace("process http request for {} from {} finished.", uri, address);
		} catch (Exception ex)	{
			// Any exception from the lookup or the handler becomes a 500 response instead of
			// reaching exceptionCaught.
			response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
			logger.error("process error!", ex);
		}
		if (channel.isOpen()) {
			// The channel is closed after every response, so connections are never kept alive.
			channel.write(response).addListener(ChannelFutureListener.CLOSE);
		} else {
			logger.warn("channel closed, write skip. {}", address);
		}
	}
	
	
	protected HttpResponse service(HttpHandler handler, HttpRequest request, Channel channel) throws Exception {
		try {
			String ip = HttpUtils.getRemoteAddr(request, channel.getRemoteAddress());
			Map<String, Object> ctx = new HashMap<String, Object>();
			ctx.put("org.quademex.command.CommandContext.RemoteAddress", ip);
			ctx.put("org.quademex.command.CommandContext.Channel", channel);
			ctx.put("org.quademex.command.CommandContext.ChannelProtocol", ChannelProtocols.Http);
			CommandContext context = new CommandContext(ctx); 
			// The context is cleared with null in the finally block, even when invoke throws, so
			// it does not outlive this request.
			CommandContext.setContext(context);
			return handler.invoke(request);
		} finally {
			CommandContext.setContext(null);
		}
	}
	
	/**
	 * @see org.jboss.netty.channel.SimpleChannelUpstreamHandler#exceptionCaught(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.ExceptionEvent)
	 */
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		logger.error("Unexpected exception occured.", e.getCause());
		e.getChannel().close();
	}



	/**
	 * Lookup is an exact match on the normalized path, so the key "/status" also serves
	 * "/status/?a=1".
	 */
	private HttpHandler findHttpHandler(String uri) {
		return this.mappings.get(uri);
	}



	/**
	 * @param mappings the mappings to set
	 */
	public void setMappings(Map<String, HttpHandler> mappings) {
		this.mappings = mappings;
	}

}
