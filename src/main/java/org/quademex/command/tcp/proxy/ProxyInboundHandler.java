/*
 * Relays raw bytes between an accepted client channel and a new outbound connection to a fixed
 * remote address. Client reads stay paused until the outbound connect succeeds. The first thing
 * sent outbound is a frame carrying the client's IP, and client messages wait up to ten seconds
 * for that frame. After that, trafficLock serializes the writes and readability changes in both
 * directions, and each side stops reading while the other is saturated.
 */
package org.quademex.command.tcp.proxy;

import com.google.common.base.Charsets;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyInboundHandler extends SimpleChannelUpstreamHandler {

	private static final Logger logger = LoggerFactory
			.getLogger(ProxyInboundHandler.class);

	private final ClientSocketChannelFactory cf;
	/**
	 * A new handler is built for each connection because this state belongs to one client
	 * connection.
	 */
	private InetSocketAddress remote;

	private volatile Channel outboundChannel;
	private final Lock trafficLock = new ReentrantLock();
	/**
	 * Set once the source-IP frame has been written. ipForwardCondition wakes client messages that
	 * are waiting for it.
	 */
	private boolean ipForward = false;
	private final Lock ipForwardLock = new ReentrantLock();
	private final Condition ipForwardCondition = ipForwardLock.newCondition();

	public ProxyInboundHandler(ClientSocketChannelFactory cf,
			InetSocketAddress remote) {
		this.cf = cf;
		this.remote = remote;
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		// Suspend incoming traffic until connected to the remote host.
		final Channel inboundChannel = e.getChannel();
		// Paused so no client data arrives before there is an outbound channel to write it to.
		inboundChannel.setReadable(false);

		ClientBootstrap cb = new ClientBootstrap(cf);
		cb.getPipeline().addLast("handler", new OutboundHandler(e.getChannel()));

		ChannelFuture f = cb.connect(remote);
		// Taken from the future before the connect finishes, so the listener and the close and
		// error paths can refer to it.
		outboundChannel = f.getChannel();

		f.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					// Connection attempt succeeded:
					// Begin to accept incoming traffic.
					inboundChannel.setReadable(true);

					Object[] args = { inboundChannel.getRemoteAddress(),
							inboundChannel.getLocalAddress(),
							outboundChannel.getLocalAddress(),
							outboundChannel.getRemoteAddress() };
					logger.info("start proxy for: {} => {} => {} => {}", args);

					// Runs only after the connect succeeds, so the IP frame goes out before any
					// relayed client data.
					forwardSourceIP(inboundChannel);
				} else {
					// Close the connection if the connection attempt has failed.
					inboundChannel.close();
				}
			}
		});
	}

	private void forwardSourceIP(Channel inboundChannel) {
		if (ipForward) {
			return;
		}

		SocketAddress address = inboundChannel.getRemoteAddress();
		// Addresses that are not InetSocketAddress send no frame, and ipForward stays false.
		if (address instanceof InetSocketAddress) {
			String ip = ((InetSocketAddress) address).getAddress()
					.getHostAddress();
			logger.info("forward source IP:  {}", ip);

			ChannelBuffer sourceIp = createBuffer(ip);
			doForwardInMessage(sourceIp, inboundChannel);
			// Set after the write and before the signal, so a waiter that wakes sees true.
			ipForward = true;

			// signal forward
			ipForwardLock.lock();
			try {
				ipForwardCondition.signalAll();
			} finally {
				ipForwardLock.unlock();
			}
		}
	}

	private ChannelBuffer createBuffer(String ip) {
		byte[] data = ip.getBytes(Charsets.UTF_8);
		int len = data.length;
		ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(len + 8);
		buffer.writeInt(len + 4);
		// This is the command code that SourceIPBindHandler checks for.
		buffer.writeInt(110000);
		buffer.writeBytes(data);
		return buffer;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		ChannelBuffer msg = (ChannelBuffer) e.getMessage();
		forwardInMessage(msg, e.getChannel());
	}

	private void checkForwardSourceIp(Channel inboundChannel) {
		if (ipForward) {
			return;
		}

		ipForwardLock.lock();
		try {
			// The timed wait's result is ignored, so after ten seconds the message is forwarded
			// even without the IP frame.
			if (!ipForward) ipForwardCondition.await(10L, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.error("wait forward source ip failed");
			// After an interrupt or other error the caller still goes on to forward the message.
			return;
		} finally {
			ipForwardLock.unlock();
		}
	}

	private void forwardInMessage(ChannelBuffer msg, Channel inboundChannel) {
		checkForwardSourceIp(inboundChannel);

		trafficLock.lock();
		try {
			doForwardInMessage(msg, inboundChannel);
		} finally {
			trafficLock.unlock();
		}
	}

	private void doForwardInMessage(ChannelBuffer msg, Channel inboundChannel) {
		outboundChannel.write(msg);
		// If outboundChannel is saturated, do not read until
		// notified in OutboundHandler.channelInterestChanged().
		if (!outboundChannel.isWritable()) {
			inboundChannel.setReadable(false);
		}
		// readableBytes is read after the write call, so its value depends on when Netty consumes
		// the buffer.
		Object[] args = { msg.readableBytes(), inboundChannel.getRemoteAddress(),
				inboundChannel.getLocalAddress(),
				outboundChannel.getLocalAddress(),
				outboundChannel.getRemoteAddress() };
		logger.info("proxy data: {},  {} => {} => {} => {}", args);
	}

	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx,
			ChannelStateEvent e) throws Exception {
		trafficLock.lock();
		try {
			// If inboundChannel is not saturated anymore, continue
			// accepting the incoming traffic from the outboundChannel.
			if (e.getChannel().isWritable() && outboundChannel != null) {
				outboundChannel.setReadable(true);
			}
		} finally {
			trafficLock.unlock();
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		if (outboundChannel != null) {
			closeOnFlush(outboundChannel);
		}

		Object[] args = { outboundChannel.getLocalAddress(),
				outboundChannel.getRemoteAddress() };
		logger.info("stop proxy for {} => {}", args);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
			throws Exception {
		logger.error("ERROR", e.getCause());
		closeOnFlush(e.getChannel());
		e.getChannel().close();
		outboundChannel.close();
	}

	/**
	 * Writes an empty buffer and closes the channel when that write completes, so data already
	 * queued is flushed first. A channel that is not connected is left alone.
	 */
	static void closeOnFlush(Channel ch) {
		if (ch.isConnected()) {
			ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(
					ChannelFutureListener.CLOSE);
		}
	}

	/**
	 * Relays the remote's replies back to the client channel, with the same backpressure in the
	 * opposite direction.
	 */
	private class OutboundHandler extends SimpleChannelUpstreamHandler {

		private final Channel inboundChannel;

		OutboundHandler(Channel inboundChannel) {
			this.inboundChannel = inboundChannel;
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
				throws Exception {
			ChannelBuffer msg = (ChannelBuffer) e.getMessage();
			trafficLock.lock();
			try {
				inboundChannel.write(msg);
				// If inboundChannel is saturated, do not read until notified in
				// ProxyInboundHandler.channelInterestChanged().
				if (!inboundChannel.isWritable()) {
					e.getChannel().setReadable(false);
				}
			} finally {
				trafficLock.unlock();
			}
		}

		@Override
		public void channelInterestChanged(ChannelHandlerContext ctx,
				ChannelStateEvent e) throws Exception {
			trafficLock.lock();
			try {
				// If outboundChannel is not saturated anymore, continue
				// accepting
				// the incoming traffic from the inboundChannel.
				if (e.getChannel().isWritable()) {
					inboundChannel.setReadable(true);
				}
			} finally {
				trafficLock.unlock();
			}
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx,
				ChannelStateEvent e) throws Exception {
			// When the remote side closes, the client channel is closed after its pending writes
			// flush.
			closeOnFlush(inboundChannel);

			Object[] args = { inboundChannel.getRemoteAddress(),
					inboundChannel.getLocalAddress(),
					outboundChannel.getLocalAddress(),
					outboundChannel.getRemoteAddress() };
			logger.info("stop proxy for {} => {} => {} => {}", args);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
				throws Exception {
			logger.error("ERROR", e.getCause());
			// Closes both channels: e.getChannel() is the remote side here, and outboundChannel is
			// that same channel.
			closeOnFlush(e.getChannel());
			e.getChannel().close();
			outboundChannel.close();
		}
	}
}
