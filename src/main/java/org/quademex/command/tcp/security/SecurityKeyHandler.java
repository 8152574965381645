/*
 * Runs a per-connection key exchange. An inbound buffer whose first int is 100000 carries the
 * client's RSA modulus as hex text, and the handler answers with a fresh 128-bit AES key encrypted
 * under that public key. The AES key is kept in a ChannelLocal that EncryptHandler and
 * DecryptHandler read, so this handler must sit ahead of them and run before any encrypted
 * traffic.
 */
package org.quademex.command.tcp.security;

import java.math.BigInteger;
import java.security.Key;
import java.security.spec.RSAPublicKeySpec;

import org.quademex.core.crypto.Crypto;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelLocal;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class org.quademex.command.tcp.security.SecurityKeyHandler
 *
 */
@ChannelHandler.Sharable
public class SecurityKeyHandler extends OneToOneDecoder {

    private static final Logger logger = LoggerFactory.getLogger(SecurityKeyHandler.class);
    /**
     * The true flag makes Netty drop the stored key when the channel closes.
     */
    private final static ChannelLocal<Key> local = new ChannelLocal<Key>(true);

    static final Crypto dataCrypto = Crypto.aes().setCipherMode("CBC").setPaddingMode("PKCS5Padding");
    private final Crypto keyCrypto = Crypto.rsa();
    /**
     * Fixed public exponent, parsed from hex, paired with whatever modulus the client sends.
     */
    private final BigInteger exponent = new BigInteger("10001", 16);

    public static Key dataKey(Channel channel) {
        return local.get(channel);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (!(msg instanceof ChannelBuffer)) {
            return msg;
        }

        ChannelBuffer buffer = (ChannelBuffer) msg;
        int command = buffer.readInt();

        if (command == 100000) {
            generateKey(channel, buffer);
            // A null result from a OneToOneDecoder keeps the handshake frame from reaching later
            // handlers.
            return null;
        }
        // Moves the reader index back to its mark so downstream handlers see the int that was just
        // read.
        buffer.resetReaderIndex();
        return msg;
    }

    private void generateKey(Channel channel, ChannelBuffer buffer) throws Exception {
        Key dataKey = dataCrypto.generateRandomKey(128);
        // The key is stored before the reply is written, so it is already in place when the
        // client's first encrypted message arrives.
        local.set(channel, dataKey);

        int index = buffer.readerIndex();
        int length = buffer.readableBytes();
        String keystr = buffer.toString(index, length, CharsetUtil.UTF_8);

        logger.info("received public key: {}, from {}", keystr, channel);

        BigInteger modulus = new BigInteger(keystr, 16);
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
        Key publicKey = keyCrypto.generatePublicKey(keySpec);

        byte[] keyEncrypt = keyCrypto.encrypt(dataKey.getEncoded(), publicKey);

        ChannelBuffer response = ChannelBuffers.dynamicBuffer(keyEncrypt.length + 4);
        response.writeInt(100000);
        response.writeBytes(keyEncrypt);
        channel.write(response);
    }


}
