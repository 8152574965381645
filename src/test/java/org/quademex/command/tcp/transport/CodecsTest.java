/*
 * Tests the transport codecs on their own, without a server. The text decoders and encoders for
 * the command-code style and the namespace style are called directly. The XStream XML codecs are
 * run through Netty embedders so their pipeline methods fire. Commands are registered once per
 * class, so the code 1001 and the name pair echo/say both resolve to the ECHO configuration.
 */
package org.quademex.command.tcp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.quademex.command.tcp.TestSupport.ECHO;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quademex.command.tcp.TestSupport;
import org.quademex.command.tcp.Transport;
import org.quademex.command.tcp.example.EchoRequest;
import org.quademex.command.tcp.io.handler.XmlBinaryDecoder;
import org.quademex.command.tcp.io.handler.XmlBinaryEncoder;
import org.quademex.command.tcp.websocket.handler.XmlTextDecoder;
import org.quademex.command.tcp.websocket.handler.XmlTextEncoder;

import com.thoughtworks.xstream.XStream;

public class CodecsTest {

	/**
	 * The channel is only passed through to the decoders.
	 */
	private final Channel channel = TestSupport.channel();

	@BeforeClass
	public static void registerCommands() {
		TestSupport.registerCommands();
	}

	@Test
	public void commandTextSplitsAtTheFirstDot() {
		CommandDecoder decoder = new CommandDecoder();
		// The split happens at the first dot only, giving the code 1001 and the payload
		// {"text":"a.b"}. The dot inside the JSON stays in the payload.
		Transport transport = decoder.decode("1001.{\"text\":\"a.b\"}", channel);
		assertSame(ECHO, transport.getCfg());
		assertEquals("{\"text\":\"a.b\"}", transport.getPayload());
		// Text with no dot, and text whose leading field is not a numeric code, both decode to
		// null.
		assertNull(decoder.decode("1001", channel));
		assertNull(decoder.decode("echo.{}", channel));
	}

	@Test
	public void namespaceTextTakesTwoFieldsBeforeTheData() {
		NamespaceDecoder decoder = new NamespaceDecoder();
		// The first two dot-separated fields, echo and say, pick the command. Everything after the
		// second dot is the payload, dots included.
		Transport transport = decoder.decode("echo.say.{\"text\":\"a.b\"}", channel);
		assertSame(ECHO, transport.getCfg());
		assertEquals("{\"text\":\"a.b\"}", transport.getPayload());
		// Text with only the two name fields and no data after them decodes to null.
		assertNull(decoder.decode("echo.say", channel));
	}

	@Test
	public void encodersWriteTheTextForms() {
		// When a configuration is set, its code 1001 is written instead of the transport's 0. With
		// no configuration, the transport's own code 5 is used.
		assertEquals("1001.{}", new CommandEncoder().encodeText(new Transport(0, "{}", ECHO)));
		assertEquals("5.{}", new CommandEncoder().encodeText(new Transport(5, "{}", null)));
		assertEquals("echo.say.{}", new NamespaceEncoder().encodeText(new Transport(0, "{}", ECHO)));
	}

	@Test
	public void xmlCodecsTurnThePayloadIntoTheObjectAndBack() {
		XStream xstream = new XStream();
		// XStream's security framework refuses to deserialize types it has not been told to allow,
		// so EchoRequest is allowed here.
		xstream.allowTypes(new Class[] { EchoRequest.class });
		EchoRequest request = new EchoRequest();
		request.setText("hi");

		Transport binary = encode(new XmlBinaryEncoder(xstream), request);
		// The binary encoder writes a byte array and the text encoder writes a String. In both
		// cases the matching decoder rebuilds an EchoRequest with the same text.
		assertTrue(binary.getPayload() instanceof byte[]);
		assertEquals("hi", ((EchoRequest) decode(new XmlBinaryDecoder(xstream), binary).getPayload()).getText());

		Transport text = encode(new XmlTextEncoder(xstream), request);
		assertTrue(text.getPayload() instanceof String);
		assertEquals("hi", ((EchoRequest) decode(new XmlTextDecoder(xstream), text).getPayload()).getText());
	}

	private static Transport encode(ChannelDownstreamHandler encoder, Object payload) {
		// The embedder runs the handler with no network, and poll returns the first message it
		// produced.
		EncoderEmbedder<Transport> embedder = new EncoderEmbedder<Transport>(encoder);
		embedder.offer(new Transport(1001, payload, ECHO));
		return embedder.poll();
	}

	private static Transport decode(ChannelUpstreamHandler decoder, Transport transport) {
		// This feeds the transport upstream through the decoder, just as a received message would
		// arrive.
		DecoderEmbedder<Transport> embedder = new DecoderEmbedder<Transport>(decoder);
		embedder.offer(transport);
		return embedder.poll();
	}
}
