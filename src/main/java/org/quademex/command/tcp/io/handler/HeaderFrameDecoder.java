package org.quademex.command.tcp.io.handler;

import com.google.common.base.Charsets;

import org.quademex.command.tcp.flash.FlashSecurityUtils;
import org.quademex.command.tcp.support.ConnectionManager;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remove the 4 bytes header and forward the data frame to next channel handler.
 * 
 * <ul>
 * <li>If the message's data size is larger than the max data size (10k by default), close channel.</li>
 * <li>If the probe is check channel status, just return 200 and close channel.</li>
 * <li>If the probe is flash policy request, answer the policy and close channel.</li>
 * </ul>
 * 
 * Client can send a check status request, {@link ChannelBuffer} begin with "GET ..."
 */
public class HeaderFrameDecoder extends FrameDecoder {
	private static final Logger logger = LoggerFactory.getLogger(HeaderFrameDecoder.class);
	/**
	 * The bytes "GET " read as a big-endian int (0x47455420, 1195725856). This is far above any
	 * allowed length, so a plain HTTP GET lands in the oversize branch.
	 */
	private static final int CheckStatusHeader = ChannelBuffers.copiedBuffer("GET ", Charsets.UTF_8).readInt();
	/**
	 * Static, so setMaxDataSize changes the limit for every channel in the process.
	 */
	private static int maxDataSize = 10 * 1024;
	private static final ConnectionManager connManager = ConnectionManager.getInstance();

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		// Frames are a 4-byte big-endian length followed by that many bytes, e.g. 00 00 00 05 plus
		// 5 bytes gives one 5-byte frame.
		if (buffer.readableBytes() < 4)
			return null;

		buffer.markReaderIndex();
		int length = buffer.readInt();
		if (length > maxDataSize || length < 0) {
			// Rewound so the probe checks below see the first bytes again.
			buffer.resetReaderIndex();
			if (length == CheckStatusHeader) {
				// All pending bytes are consumed so no further frames are decoded before the
				// close.
				ChannelBuffer data = buffer.readBytes(buffer.readableBytes());
				logger.debug("check status: {}, {}", data.toString(Charsets.UTF_8), channel.getRemoteAddress());
				writeAndClose(ctx, ChannelBuffers.copiedBuffer("200", Charsets.UTF_8));
				return null;
			}
			if (FlashSecurityUtils.isPolicyRequest(buffer)) {
				logger.debug("send flash policy to client. {}", channel.getRemoteAddress());
				writeAndClose(ctx, FlashSecurityUtils.responseBuffer.copy());
				return null;
			}

			// it means the client's data broken.
			ChannelBuffer data = buffer.readBytes(buffer.readableBytes());
			logger.warn("data size is too large {}, content: {}, . client {}", new Object[] { length, data.toString(Charsets.UTF_8), channel.getRemoteAddress() });
			connManager.closeChannel(channel, "data size is too large");
			return null;
		}

		// Partial frame: rewind past the length and wait for more bytes.
		if (buffer.readableBytes() < length) {
			buffer.resetReaderIndex();
			return null;
		}

		ChannelBuffer frame = buffer.readBytes(length);
		if (logger.isTraceEnabled()) {
			logger.trace("received data from client {}, data length {} data: {}", new Object[] { channel.getRemoteAddress(), length, ChannelBuffers.hexDump(frame) });
		}
		return frame;
	}

	// written from this decoder's context, below the length encoder, so the reply goes out unframed
	private static void writeAndClose(ChannelHandlerContext ctx, ChannelBuffer reply) {
		ChannelFuture future = Channels.future(ctx.getChannel());
		// The channel closes only after the reply has been written.
		future.addListener(ChannelFutureListener.CLOSE);
		Channels.write(ctx, future, reply);
	}

	public static void setMaxDataSize(int maxDataSize) {
		HeaderFrameDecoder.maxDataSize = maxDataSize;
	}
}
