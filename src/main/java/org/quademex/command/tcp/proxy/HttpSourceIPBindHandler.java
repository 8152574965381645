/*
 * Reads the client IP that an HTTP proxy wrote into the request headers and binds it to the
 * channel through ProxyIPLocal, then passes every event on unchanged.
 */
package org.quademex.command.tcp.proxy;

import org.quademex.command.tcp.http.HttpUtils;
import org.quademex.core.util.IpAddressUtils;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Bind the source IP that an http proxy forwards in the request headers to the channel.
 */
@Sharable
public class HttpSourceIPBindHandler extends SimpleChannelUpstreamHandler {

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		if (e.getMessage() instanceof HttpRequest) {
			String ip = HttpUtils.realIPFromProxy((HttpRequest) e.getMessage());
			// An empty value or an "unknown" value binds nothing.
			if (!IpAddressUtils.isEmpty(ip)) {
				ProxyIPLocal.bind(e.getChannel(), ip);
			}
		}
		// Runs for non-HTTP messages as well, so every event continues up the pipeline.
		ctx.sendUpstream(e);
	}
}
