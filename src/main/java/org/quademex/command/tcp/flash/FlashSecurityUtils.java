/*
 * Holds the Flash policy request bytes and the fixed reply, and checks whether a buffer begins
 * with that request.
 */
package org.quademex.command.tcp.flash;

import com.google.common.base.Charsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**flash安全验证的请求与应答
 */
public abstract class FlashSecurityUtils {

	/**
	 * Held without the trailing zero, because FlashSecurityDecoder strips it.
	 */
	private static final ChannelBuffer request = ChannelBuffers.copiedBuffer("<policy-file-request/>", Charsets.UTF_8);

	/**应答: 允许所有域名与端口, 以0结尾
	 */
	public static final ChannelBuffer responseBuffer = ChannelBuffers.unmodifiableBuffer(ChannelBuffers.copiedBuffer(
			"<?xml version=\"1.0\"?><cross-domain-policy>"
			+ "<allow-access-from domain=\"*\" to-ports=\"*\" /></cross-domain-policy>\0", Charsets.UTF_8));

	/**是否flash安全验证请求, 不移动读索引
	 */
	public static boolean isPolicyRequest(ChannelBuffer buffer) {
		// Compares only the first 22 bytes from the reader index, through a slice, so trailing
		// bytes are allowed and the buffer's indexes stay where they were. A buffer shorter than
		// that fails the length check first.
		int length = request.readableBytes();
		return buffer.readableBytes() >= length
				&& ChannelBuffers.equals(buffer.slice(buffer.readerIndex(), length), request);
	}
}
