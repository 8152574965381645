/*
 * Cuts the inbound stream into frames at each zero byte and drops the delimiter, so
 * FlashSecurityHandler can check each frame.
 */
package org.quademex.command.tcp.flash;

import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;

/**flash安全验证请求的解码器: 以0结尾的请求
 */
public class FlashSecurityDecoder extends DelimiterBasedFrameDecoder {

	public FlashSecurityDecoder() {
		// 1024 is the longest frame accepted before the decoder rejects it.
		super(1024, Delimiters.nulDelimiter());
	}
}
