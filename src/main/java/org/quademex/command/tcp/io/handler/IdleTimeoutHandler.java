/*
 * Closes connections through ConnectionManager once the idle-state handler reports that neither
 * reads nor writes happened within the configured time, and logs the last activity.
 */
package org.quademex.command.tcp.io.handler;

import java.util.Date;

import org.quademex.command.tcp.support.ConnectionManager;
import org.quademex.core.util.DateUtils;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Sharable
public class IdleTimeoutHandler extends IdleStateAwareChannelHandler {
	private static final Logger logger = LoggerFactory.getLogger(IdleTimeoutHandler.class);
	private ConnectionManager connManager = ConnectionManager.getInstance();

	@Override
	public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {
		// Reader-only and writer-only idle events are ignored; only a full idle period ends the
		// connection.
		if (e.getState() == IdleState.ALL_IDLE) {
			Channel channel = e.getChannel();
			// The event's last activity time is in epoch milliseconds and is turned into a Date
			// only for the log line.
			Date lastActivity = new Date(e.getLastActivityTimeMillis());
			logger.info("client idle for a long time, client: {}, last activeity: {}", channel, DateUtils.formatDate(lastActivity));
			this.connManager.closeChannel(channel, "client idle for a long time");
		}
	}
}
