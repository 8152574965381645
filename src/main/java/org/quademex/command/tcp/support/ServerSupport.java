/*
 * Gives a Netty 3 TCP server a common lifecycle driven by Spring context events: a context refresh
 * calls the subclass's start and a context close calls shutdown. Subclasses can build these on
 * startInternal and stopInternal. startInternal builds a ServerBootstrap with NIO boss and worker
 * pools and may hand a memory-aware ExecutionHandler to the pipeline factory. It then applies the
 * configured socket options, binds, and registers a JVM shutdown hook. Settings such as
 * socketOptions, socketAddress and the thread and memory limits are inherited from
 * ServerConfigure.
 */
package org.quademex.command.tcp.support;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.quademex.core.util.StringUtils;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.MemoryAwareThreadPoolExecutor;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * @class org.quademex.command.tcp.support.ServerSupport
 *
 */
public abstract class ServerSupport extends ServerConfigure implements ApplicationListener {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Shared by all servers, so each destroy or shutdown-hook thread gets a distinct name suffix.
     */
    private static final AtomicInteger increase = new AtomicInteger(0);

    protected ChannelPipelineFactory pipelineFactory;
    protected ExecutionHandler executionHandler;
    protected ServerBootstrap bootstrap;
    protected Channel acceptChannel;

    protected long startupTime;

    /**
     * Guards startInternal so a second call, such as a repeated refresh event, does nothing.
     */
    protected AtomicBoolean running = new AtomicBoolean(false);

    protected ServerSupport(ChannelPipelineFactory pipelineFactory) {
        this.pipelineFactory = pipelineFactory;
    }

    /**
     * Server默认监听的地址，未配置监听地址时使用
     *
     * @return
     */
    protected abstract InetSocketAddress defaultBindAddress();

    public abstract void start();

    public abstract void shutdown();

    //spring相关生命周期
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ContextRefreshedEvent) {
            logger.info("application started");
            start();
        } else if (event instanceof ContextClosedEvent) {
            logger.info("application stopped");
            shutdown();
        }
    }

    public void destroy() {
        // Shutdown runs on a new named thread, so destroy returns without waiting for it.
        new Thread("server-destroy-" + increase.incrementAndGet()) {
            public void run() {
                shutdown();
            }
        }.start();
    }

    protected void startInternal() {
        // getAndSet makes the check and the flag update one atomic step, so two concurrent callers
        // cannot both start.
        if (running.getAndSet(true)) {
            return;
        }

        int bossCount = 1;
        // One boss thread accepts connections; the worker count equals the processor count, e.g. 8
        // on an eight-core machine.
        int workerCount = Runtime.getRuntime().availableProcessors();

        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), bossCount,
                Executors.newCachedThreadPool(), workerCount));

        if (pipelineFactory instanceof ThreadSupportChannelPipelineFactory) {
            // This has to happen before setPipelineFactory and bind, so every pipeline the factory
            // builds can already get the handler.
            executionHandler = createExecutionHandler();
            ((ThreadSupportChannelPipelineFactory) pipelineFactory).setExecutionChannelHandler(executionHandler);
        }

        bootstrap.setPipelineFactory(pipelineFactory);

        for (Map.Entry<String, Object> entry : socketOptions.entrySet()) {
            bootstrap.setOption(entry.getKey(), entry.getValue());
        }

        // A configured address wins; the subclass default is used only when none was set, and it
        // is stored back into socketAddress.
        if (socketAddress == null) {
            socketAddress = defaultBindAddress();
        }

        acceptChannel = bootstrap.bind(socketAddress);

        addShutdownHook();
        startupTime = System.currentTimeMillis();
    }

    private ExecutionHandler createExecutionHandler() {

        // When a group name is configured, threads are named threadGroup-0, threadGroup-1 and so
        // on.
        ThreadFactory threadFactory = StringUtils.notEmpty(threadGroup) ?
                new ThreadFactoryBuilder().setNameFormat(threadGroup + "-%d").build() :
                Executors.defaultThreadFactory();

        int corePoolSize = minThreadCount;
        long keepAliveTime = 3;
        TimeUnit unit = TimeUnit.MINUTES;

        // The ordered variant keeps the events of one channel in sequence, while the plain one may
        // handle them in parallel. Both cap queued event memory per channel and in total. Idle
        // threads above the core size end after 3 minutes.
        Executor executor = orderedRequest ?
                new OrderedMemoryAwareThreadPoolExecutor(corePoolSize,
                        maxChannelMemorySize, maxTotalMemorySize, keepAliveTime, unit, threadFactory) :
                new MemoryAwareThreadPoolExecutor(corePoolSize,
                        maxChannelMemorySize, maxTotalMemorySize, keepAliveTime, unit, threadFactory);

        ((ThreadPoolExecutor) executor).setMaximumPoolSize(getMaxThreadCount());

        return new ExecutionHandler(executor);
    }

    private void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread("server-destroy-" + increase.incrementAndGet()) {
            public void run() {
                shutdown();
            }
        });
    }

    protected void stopInternal() {
        // Each resource is released in its own try block, so a failure in one is logged and the
        // others are still released.
        if (acceptChannel != null) {
            try {
                acceptChannel.close();
            } catch (Exception e) {
                logger.error("close accept channel failed", e);
            }
        }

        if (bootstrap != null) {
            try {
                bootstrap.releaseExternalResources();
            } catch (Exception e) {
                logger.error("release bootstrap external resources failed", e);
            }
        }

        if (executionHandler != null) {
            try {
                executionHandler.releaseExternalResources();
            } catch (Exception e) {
                logger.error("release execution Handler external resources failed", e);
            }
        }
    }

    public TheadPoolStatistics getTheadPoolStatistics() {
        // Null before start, or when the pipeline factory is not a
        // ThreadSupportChannelPipelineFactory, since no ExecutionHandler exists then.
        if (executionHandler == null) {
            return null;
        }
        Executor exe = executionHandler.getExecutor();
        if (exe instanceof ThreadPoolExecutor) {
            return new TheadPoolStatistics((ThreadPoolExecutor) exe);
        }
        return null;
    }

    public long getStartupTime() {
        return startupTime;
    }
}
