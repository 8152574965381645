/*
 * Serves Hessian remote calls over HTTP for one configured service object. A POST body is read as
 * a Hessian call, dispatched to the service through a HessianSkeleton, and the encoded reply is
 * returned in a 200 response. setService and setServiceInterface must be called before initialize,
 * which validates them and builds the skeleton; invoke needs that skeleton to exist. The
 * serializer factory is shared by the input and output of every call. Unless it is replaced
 * through setSerializerFactory, it refuses to deserialize classes outside the allowed set.
 */
package org.quademex.command.tcp.http.handler;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.quademex.command.tcp.http.HttpHandler;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.springframework.beans.factory.BeanInitializationException;

public class HessianHandler implements HttpHandler {
	// reads only primitives, java.* types and those of the service interface's package
	private SerializerFactory serializerFactory = new SerializerFactory() {
		@Override
		public Deserializer getDeserializer(Class cl) throws HessianProtocolException {
			// Arrays are checked by their innermost component type, so String[][] is judged as
			// java.lang.String and allowed, while an array of a class from another package is
			// still refused.
			Class type = cl;
			while (type.isArray())
				type = type.getComponentType();
			String name = type.getName();
			// The prefix keeps its trailing dot: for an interface com.example.api.Service, names
			// under com.example.api. and its subpackages pass, but a sibling such as
			// com.example.apix does not.
			String servicePackage = serviceInterface.getName().substring(0, serviceInterface.getName().lastIndexOf('.') + 1);
			if (!type.isPrimitive() && !name.startsWith("java.") && !name.startsWith(servicePackage))
				throw new HessianProtocolException("class not allowed: " + name);
			return super.getDeserializer(cl);
		}
	};
	private HessianSkeleton skeleton;
	private Object service;
	private Class serviceInterface;

	@Override
	public HttpResponse invoke(HttpRequest request) throws Exception {
		// Only POST carries a call body; any other method gets a 400 reply without reaching the
		// skeleton.
		if (!HttpMethod.POST.equals(request.getMethod()))
			return new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST);

		InputStream isToUse = new ChannelBufferInputStream(request.getContent());
		// The reply is collected in memory first; 2048 bytes is only the starting capacity, and
		// the buffer grows as the skeleton writes.
		ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(2048);
		OutputStream osToUse = new ChannelBufferOutputStream(buffer);

		Hessian2Input in = new Hessian2Input(isToUse);
		if (this.serializerFactory != null)
			in.setSerializerFactory(this.serializerFactory);

		// A call starts with the byte 'c' followed by a major and a minor version byte; all three
		// are consumed here before the rest of the stream goes to the skeleton.
		int code = in.read();
		if (code != 'c') {
			throw new IOException("expected 'c' in hessian input at " + code);
		}

		AbstractHessianOutput out = null;
		int major = in.read();
		in.read(); // minor version

		// The reply format follows the caller's major version: a header of 'c', 2, 0 gets
		// Hessian2Output, while 'c', 1, 0 gets the older HessianOutput.
		if (major >= 2) {
			out = new Hessian2Output(osToUse);
		} else {
			out = new HessianOutput(osToUse);
		}

		if (this.serializerFactory != null) {
			out.setSerializerFactory(this.serializerFactory);
		}

		// If the skeleton throws, the streams are still closed and the exception leaves invoke, so
		// no 200 response is built.
		try {
			this.skeleton.invoke(in, out);
		} finally {
			// Close failures are swallowed so they cannot replace an exception thrown by the
			// skeleton.
			try {
				in.close();
				isToUse.close();
			} catch (IOException e) {
			}

			// Closing the output pushes any bytes it still holds into the channel buffer, which
			// has to happen before the length is taken below.
			try {
				out.close();
				osToUse.close();
			} catch (IOException e) {
			}
		}

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		response.setContent(buffer);
		// The buffer was only written and never read, so writerIndex equals the number of reply
		// bytes.
		HttpHeaders.setContentLength(response, buffer.writerIndex());
		return response;
	}

	/**
	 * Must run after both setters. A configuration problem surfaces as IllegalArgumentException,
	 * while any error from building the skeleton is wrapped in BeanInitializationException.
	 */
	public void initialize() {
		this.checkConfigure();
		try {
			this.skeleton = new HessianSkeleton(this.service, this.serviceInterface);
		} catch (Throwable ex) {
			throw new BeanInitializationException("Hessian skeleton initialization failed", ex);
		}
	}

	/**
	 * Checks run in this order: missing service, missing interface, a String given where an object
	 * was meant, then whether the service implements the interface; the first failure is the one
	 * reported.
	 */
	protected void checkConfigure() {
		if (this.service == null) {
			throw new IllegalArgumentException("Property 'service' is required");
		}
		if (this.serviceInterface == null) {
			throw new IllegalArgumentException("Property 'serviceInterface' is required");
		}
		if (this.service instanceof String) {
			throw new IllegalArgumentException("Service [" + this.service + "] is a String " +
					"rather than an actual service reference: Have yinty accidentally specified " +
					"the service bean name as value instead of as reference?");
		}
		if (!this.serviceInterface.isInstance(this.service)) {
			throw new IllegalArgumentException("Service interface [" + this.serviceInterface.getName() +
					"] needs to be implemented by service [" + this.service +
					"] of class [" + this.service.getClass().getName() + "]");
		}
	}

	public SerializerFactory getSerializerFactory() {
		return serializerFactory;
	}

	/**
	 * Replacing the factory also replaces the class filter defined above; with a null factory,
	 * invoke skips setting a factory on the streams.
	 */
	public void setSerializerFactory(SerializerFactory serializerFactory) {
		this.serializerFactory = serializerFactory;
	}

	public void setService(Object service) {
		this.service = service;
	}

	public void setServiceInterface(Class serviceInterface) {
		this.serviceInterface = serviceInterface;
	}
}
