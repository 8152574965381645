/*
 * Answers a Flash policy request with the fixed policy and then closes the channel. Any other
 * frame is ignored and is not passed further up the pipeline.
 */
package org.quademex.command.tcp.flash;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**应答flash安全验证请求, 然后关闭连接
 */
public class FlashSecurityHandler extends SimpleChannelUpstreamHandler {

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		if (FlashSecurityUtils.isPolicyRequest((ChannelBuffer) e.getMessage())) {
			// Each write gets its own copy, so sending never moves the shared buffer's read
			// position. The CLOSE listener closes the channel once the write completes.
			e.getChannel().write(FlashSecurityUtils.responseBuffer.copy()).addListener(ChannelFutureListener.CLOSE);
		}
	}
}
