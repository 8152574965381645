/*
 * Outbound Netty encoder that mirrors DecryptHandler: it encrypts the byte[] payload of each
 * outgoing Transport with the channel's AES/CBC session key and writes the result back into the
 * same Transport, letting any other message type pass unchanged.
 */
package org.quademex.command.tcp.security;

import java.security.Key;

import org.quademex.command.tcp.Transport;
import org.quademex.core.util.Hex;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class org.quademex.command.tcp.security.EncryptHandler
 *
 */
@ChannelHandler.Sharable
public class EncryptHandler extends OneToOneEncoder {

    private static final Logger logger = LoggerFactory.getLogger(EncryptHandler.class);

    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (!(msg instanceof Transport)) {
            return msg;
        }

        Transport transport = (Transport) msg;
        byte[] data = (byte[]) transport.getPayload();

        if (logger.isTraceEnabled()) {
            logger.trace("encrypt send data, {}", Hex.encodeHexString(data));
        }

        data = encrypt(data, channel);
        transport.setPayload(data);

        return transport;
    }

    /**
     * The key is the one SecurityKeyHandler.generateKey stored for this channel; until that
     * exchange has happened on the channel, the ChannelLocal lookup returns null.
     */
    public byte[] encrypt(byte[] data, Channel channel) throws Exception {
        Key key = SecurityKeyHandler.dataKey(channel);
        return SecurityKeyHandler.dataCrypto.encrypt(data, key);
    }
}
