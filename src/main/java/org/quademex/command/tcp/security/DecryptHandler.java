/*
 * Inbound Netty decoder that replaces the byte[] payload of each Transport message with its
 * AES/CBC decryption, using the key SecurityKeyHandler stored for the same channel; any other
 * message type passes through untouched. It keeps no state of its own, which lets one instance be
 * shared across pipelines.
 */
package org.quademex.command.tcp.security;

import java.security.Key;

import org.quademex.command.tcp.Transport;
import org.quademex.core.util.Hex;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class org.quademex.command.tcp.security.DecryptHandler
 *
 */
@ChannelHandler.Sharable
public class DecryptHandler extends OneToOneDecoder {

    private static final Logger logger = LoggerFactory.getLogger(DecryptHandler.class);

    /**
     * The payload is decrypted in place on the same Transport object, which is then passed on, so
     * the key exchange must already have run on this channel.
     */
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (!(msg instanceof Transport)) {
            return msg;
        }

        Transport transport = (Transport) msg;
        byte[] data = (byte[]) transport.getPayload();

        if (logger.isTraceEnabled()) {
            logger.trace("decrypt received data, {}", Hex.encodeHexString(data));
        }

        data = decrypt(data, channel);
        transport.setPayload(data);

        return transport;
    }

    public byte[] decrypt(byte[] data, Channel channel) throws Exception {
        Key key = SecurityKeyHandler.dataKey(channel);
        return SecurityKeyHandler.dataCrypto.decrypt(data, key);
    }
}
