/*
 * A handler turns one HTTP request into a complete response; HttpServerTest maps URIs to lambdas
 * and Hessian handlers of this type.
 */
package org.quademex.command.tcp.http;

import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

/**http请求处理器, 由{@link SimpleServletMappingHandler}按uri调用
 */
public interface HttpHandler {

	/**
	 * A thrown exception gives the client a 500, as HttpServerTest checks.
	 */
	HttpResponse invoke(HttpRequest request) throws Exception;
}
