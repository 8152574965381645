/*
 * Keeps one source IP string per channel. A second bind on the same channel is ignored, so the
 * first value wins.
 */
package org.quademex.command.tcp.proxy;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelLocal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyIPLocal {

	private static final Logger log = LoggerFactory
			.getLogger(ProxyIPLocal.class);
	/**
	 * The true flag makes Netty drop the stored value when the channel closes.
	 */
	private static final ChannelLocal<String> local = new ChannelLocal<String>(
			true);

	/**
	 * Returns null if nothing has been bound for this channel.
	 */
	public static String sourceIP(Channel channel) {
		return local.get(channel);
	}

	public static void bind(Channel channel, String ip) {
		// the source ip is bound only once per channel
		if (local.setIfAbsent(channel, ip) == null) {
			log.info("bind proxy ip {} for {}", ip, channel);
		}
	}
}
