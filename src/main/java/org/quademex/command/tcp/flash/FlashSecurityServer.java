/*
 * Runs a socket server on ServerSupport that takes its pipeline from a flash ServerPipelineFactory
 * with the default idle timeout and binds by default to port 843. start and shutdown wrap the
 * inherited startInternal and stopInternal with log lines.
 */
package org.quademex.command.tcp.flash;

import java.net.InetSocketAddress;

import org.quademex.command.tcp.support.ServerSupport;
import org.springframework.beans.factory.InitializingBean;

/**定义flash安全验证服务
 */
public class FlashSecurityServer extends ServerSupport implements InitializingBean {

	/**构造
	 */
	protected FlashSecurityServer() {
		super(new ServerPipelineFactory());
		this.threadGroup = "flash-policy";
	}

	@Override
	public void start() {
		this.logger.info("start flash security server.");
		this.startInternal();
		this.logger.info("start flash security server success. port: {}", this.socketAddress);
	}

	@Override
	public void shutdown() {
		this.stopInternal();
		this.logger.info("flash security server stopped");
	}

	/* (non-Javadoc)
	 * @see org.quademex.command.tcp.support.ServerSupport#defaultBindAddress()
	 */
	@Override
	protected InetSocketAddress defaultBindAddress() {
		return new InetSocketAddress(843);
	}

	public void afterPropertiesSet() throws Exception {
		InetSocketAddress bind = this.getSocketAddress();
		int port = bind.getPort();
		// Spring calls this once properties are set, so the thread group name follows the
		// configured address; port 843 gives flash-policy:843.
		this.threadGroup = new StringBuilder("flash-policy").append(":").append(port).toString();
	}
}
