package org.quademex.command.tcp.support;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * A server's settings: bind address, bootstrap options and its thread pool.
 */
public abstract class ServerConfigure {

	protected InetSocketAddress socketAddress;

	protected String threadGroup;

	//keep the requests of one channel in order
	protected boolean orderedRequest = false;

	protected Map<String, Object> socketOptions = new HashMap<String, Object>();

	protected int minThreadCount = 16;

	protected int maxThreadCount = 64;

	//0 for no limit
	protected long maxChannelMemorySize = 0;

	//0 for no limit
	protected long maxTotalMemorySize = 0;

	/**
	 * Server默认监听的地址，未配置监听地址时使用
	 */
	protected abstract InetSocketAddress defaultBindAddress();

	/**
	 * @return the address set, or else the default one
	 */
	public InetSocketAddress getSocketAddress() {
		// The fallback is computed on each call and is never stored, so the field stays null until
		// it is set.
		return socketAddress != null ? socketAddress : defaultBindAddress();
	}

	public void setSocketAddress(InetSocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	public int getMaxThreadCount() {
		return maxThreadCount;
	}
}
