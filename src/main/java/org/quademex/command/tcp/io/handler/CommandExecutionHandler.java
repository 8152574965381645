/*
 * Last inbound handler for command connections. Each decoded Transport is routed by its config's
 * namespace and command to the MessageDispatcher, its payload is replaced with the Response, and
 * the same Transport is written back out. The connection lifecycle is mirrored into
 * ConnectionManager: channels are registered on connect and closed on disconnect or on any
 * unhandled exception. Because the instance is sharable, nothing per request is kept in fields;
 * request data lives in the thread-local CommandContext set around each dispatch.
 */
package org.quademex.command.tcp.io.handler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.quademex.command.CommandConfig;
import org.quademex.command.CommandContext;
import org.quademex.command.MessageDispatcher;
import org.quademex.command.Request;
import org.quademex.command.Response;
import org.quademex.command.tcp.Transport;
import org.quademex.command.tcp.proxy.ProxyIPLocal;
import org.quademex.command.tcp.support.ConnectionManager;
import org.quademex.core.util.ClassUtils;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handle the client request, and set response to transport.
 */
@Sharable
public class CommandExecutionHandler extends SimpleChannelUpstreamHandler {
	private static final Logger logger = LoggerFactory.getLogger(CommandExecutionHandler.class);
	private MessageDispatcher dispatcher = MessageDispatcher.getInstance();
	private ConnectionManager connManager = ConnectionManager.getInstance();
	private final String channelProtocol;

	/**
	 * When true, sourceIp tries ProxyIPLocal before falling back to the socket's own remote
	 * address.
	 */
	private boolean proxy = false;

	public void setProxy(boolean proxy) {
		this.proxy = proxy;
	}

	public CommandExecutionHandler(String channelProtocol) {
		this.channelProtocol = channelProtocol;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object msg = e.getMessage();
		if (msg instanceof Transport) {
			Channel channel = e.getChannel();

			Transport transport = (Transport) msg;
			this.service(transport, channel);

			// A client that disconnected while the command ran gets no reply; the response is
			// dropped with a warning.
			if (channel.isOpen())
				channel.write(transport);
			else {
				logger.warn("channel closed, write skip. {}", channel.getRemoteAddress());
			}
		} else {
			// Other messages are only logged, not forwarded or answered.
			logger.error("unsuport message for command process. {} ", msg);
		}
	}

	public void service(Transport transport, Channel channel) throws Exception {
		CommandConfig cfg = transport.getCfg();
		Response response = null;
		try {
			String namespace = cfg.getNamespace();
			String method = cfg.getCommand();
			Request request = (Request) transport.getPayload();

			// initialize command context and then set context to thread local.
			CommandContext ctx = this.initializeContext(channel);
			// Set before dispatching so command code can read the caller's address, channel and
			// protocol; it is cleared in finally so a reused thread never carries it into the next
			// request.
			CommandContext.setContext(ctx);

			response = this.dispatcher.service(namespace, method, request);
		} catch (Exception e) {
			// throw exception out will interrupt socket channel
			logger.error("service error!", e);
			// Errors become a fresh instance of the configured response class with code 1, so the
			// client still receives a reply.
			response = (Response) ClassUtils.newInstance(cfg.getResponseClass());
			response.setCode(1);
		} finally {
			CommandContext.setContext(null);
		}
		transport.setPayload(response);
	}

	protected CommandContext initializeContext(Channel channel) {
		String ip = this.sourceIp(channel);
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("org.quademex.command.CommandContext.RemoteAddress", ip);
		ctx.put("org.quademex.command.CommandContext.Channel", channel);
		ctx.put("org.quademex.command.CommandContext.ChannelProtocol", this.channelProtocol);
		return new CommandContext(ctx);
	}

	protected String sourceIp(Channel channel) {
		SocketAddress address = channel.getRemoteAddress();
		String ip = null;
		if (this.proxy && (ip = ProxyIPLocal.sourceIP(channel)) != null) {
			logger.trace("detected proxy {}, source IP: {}", address, ip);
		}
		// Falls back to the socket's remote address when proxy detection is off or finds nothing;
		// the result is null if that address is not an InetSocketAddress.
		if (ip == null && address instanceof InetSocketAddress) {
			ip = ((InetSocketAddress) address).getAddress().getHostAddress();
		}
		return ip;
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		Channel channel = e.getChannel();
		this.connManager.addChannel(channel);
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		Channel channel = e.getChannel();
		this.connManager.closeChannel(channel, "channelDisconnected");
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		logger.error("Unexpected exception occured.", e.getCause());
		Channel channel = e.getChannel();
		this.connManager.closeChannel(channel, "Unexpected exception occured.");
	}
}
