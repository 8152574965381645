/*
 * Tracks every open client channel against the session id it belongs to, using an empty string for
 * channels that have connected but have no session yet. Closing a channel removes its entry and
 * schedules a delayed check. That check invalidates the session through SessionManager only if no
 * other channel still maps to it, so a client that reconnects within the delay keeps its session.
 * The eagerly created singleton also starts a background job that closes out entries whose
 * channels are no longer open.
 */
package org.quademex.command.tcp.support;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.quademex.command.session.Session;
import org.quademex.command.session.SessionManager;
import org.quademex.core.tool.ThreadPool;
import org.quademex.core.tool.TryFreeTask;
import org.quademex.core.util.StringUtils;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端连接管理器，负责记录连接的客户端，清理已关闭的客户端连接，以及控制对应session的生命周期
 *
 * @class org.quademex.command.tcp.support.ConnectionManager
 */
public class ConnectionManager {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionManager.class);

    /**
     * KEY: channel, VALUE: session id
     */
    private final ConcurrentMap<Channel, String> connectedChannelMap;

    /**
     * session过期的时间
     */
    private static final long ExpiredSessionDelay = TimeUnit.MINUTES.toSeconds(3);

    /**
     * Two threads that run the delayed session-invalidation tasks scheduled by closeChannel.
     */
    private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(2, new ThreadFactoryBuilder().setNameFormat("connection-checker-%d").build());

    private SessionManager sessionManager;

    /**
     * 断线时候，是否立即关闭对应的session，默认为false
     * <p>
     * 如果为true，那么当断线的时候，会立马清理对应的session<br>
     * 否则session在 {@link #ExpiredSessionDelay} 秒之后清理。
     */
    private boolean expiredSessionImmediately = false;

    private static final ConnectionManager instance = new ConnectionManager();

    private ConnectionManager() {
        // Each channel appears at most once as a key, while one session id may map to several
        // channels.
        this.connectedChannelMap = new ConcurrentHashMap<Channel, String>();
        createChannelCheckJob();
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * 会话创建
     *
     * @param sessionId
     * @param channel
     */
    public void sessionCreated(String sessionId, Channel channel) {
        if (StringUtils.isEmpty(sessionId)) {
            return;
        }

        if (channel != null) {
            // put rather than putIfAbsent, so this replaces the empty placeholder and also works
            // if addChannel was never called.
            connectedChannelMap.put(channel, sessionId);
        }
    }

    /**
     * 会话过期，关闭该会话对应的所有连接
     *
     * @param sessionId
     */
    public void sessionExpired(String sessionId) {
        if (StringUtils.isEmpty(sessionId)) {
            return;
        }

        List<Channel> list = channelList(sessionId);
        for (Channel channel : list) {
            // Passing true skips the delayed invalidation, since the session is already expiring.
            closeChannel(channel, true, new StringBuilder("session expired. id: ").append(sessionId).toString());
        }
    }

    /**
     * 新增客户端连接
     * <p>
     * 此处须注意，当客户端建立连接的时候，这里仅仅添加网络层的链接，对应的session并没有创建，所以此处添加的是空字符串，
     * 后续通过{@link #sessionCreated(String, Channel)}方法则注册那个具体的客户端连接才算有效。
     *
     * @param channel
     */
    public void addChannel(Channel channel) {
        if (channel == null) {
            return;
        }
        logger.trace("client connected. remote: {}", channel);
        // putIfAbsent keeps an existing session id if the channel was already bound.
        connectedChannelMap.putIfAbsent(channel, "");
    }

    /**
     * 断开客户端的连接，对应的session在延迟后若已无连接则失效
     *
     * @param channel
     * @param reason
     */
    public void closeChannel(Channel channel, String reason) {
        closeChannel(channel, false, reason);
    }

    /**
     * 断开客户端的连接，上面的方法实际上是调用此方法
     */
    public void closeChannel(Channel channel, boolean sessionExpired, String reason) {
        if (channel == null) {
            return;
        }

        logger.trace("disconnect client. remote address: {}, reason: {}", channel, reason);

        // The entry is removed before the delayed task is scheduled, so when the task runs,
        // channelList no longer counts this channel.
        final String sessionId = connectedChannelMap.remove(channel);
        try {
            channel.close();
        } catch (Exception e) {
            //ignore;
        }

        if (sessionExpired) {
            return;
        }

        if (StringUtils.isEmpty(sessionId)) {
            // 以下建立连接，但在创建Session之前，出现网络连接终端的情况
            return;
        }

        TryFreeTask task = new TryFreeTask() {
            @Override
            protected void call() throws Exception {
                invalidSession(sessionId);
            }
        };

        // With the default settings the check runs 180 seconds later; with
        // expiredSessionImmediately set it runs after 1 second.
        long delay = this.expiredSessionImmediately ? 1 : ExpiredSessionDelay;
        executor.schedule(task, delay, TimeUnit.SECONDS);
    }

    private void invalidSession(String sessionId) {
        // Nothing is invalidated until setSessionManager has been called.
        if (StringUtils.notEmpty(sessionId) && sessionManager != null) {
            List<Channel> list = channelList(sessionId);
            if (list.isEmpty()) {
                logger.info("last channel closed, session expired, {}", sessionId);
                Session session = sessionManager.getSession(sessionId, false);
                if (session != null) {
                    session.invalidate();
                }
            }
        }
    }

    public List<Channel> findChannelsBySession(String sessionId) {
        if (StringUtils.isEmpty(sessionId)) {
            // Unlike channelList, an empty id yields null here rather than an empty list.
            return null;
        }

        return channelList(sessionId);
    }

    public List<Channel> allChannels() {
        return new ArrayList<Channel>(connectedChannelMap.keySet());
    }

    /**
     * 当前连接数量
     *
     * @return
     */
    public int connectedCount() {
        return connectedChannelMap.size();
    }

    public int sessionCount() {
        // Counts distinct values. Channels A and B on session s1 plus unbound channel C give {s1,
        // ""}, and removing the placeholder leaves 1.
        Set<String> sessionIds = new HashSet<String>(connectedChannelMap.values());
        sessionIds.remove("");
        return sessionIds.size();
    }

    private List<Channel> channelList(String sessionId) {
        if (StringUtils.isEmpty(sessionId)) {
            return Collections.emptyList();
        }
        LinkedList<Channel> list = new LinkedList<Channel>();
        for (Map.Entry<Channel, String> entry : connectedChannelMap.entrySet()) {
            if (sessionId.equals(entry.getValue())) {
                list.add(entry.getKey());
            }
        }

        return list;
    }

    private void createChannelCheckJob() {
        TryFreeTask task = new TryFreeTask() {
            @Override
            protected void call() throws Exception {
                for (; ; ) {
                    Thread.sleep(ExpiredSessionDelay);
                    checkChannelStatus();
                }
            }
        };
        // The job loops forever on a ThreadPool worker, running checkChannelStatus after each
        // sleep.
        ThreadPool.getInstance().addTask(task);
    }

    /**
     * 监控服务器的当前连接状态，清除死掉的链接
     */
    private void checkChannelStatus() {
        // Works on a snapshot copy, so closeChannel can remove entries while the loop runs.
        List<Channel> list = allChannels();
        for (Channel channel : list) {
            if (!channel.isOpen()) {
                // Going through closeChannel means a channel that dropped without an explicit
                // close still triggers the delayed session check.
                closeChannel(channel, "channel already closed, clean up");
            }
        }
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setExpiredSessionImmediately(boolean expiredSessionImmediately) {
        this.expiredSessionImmediately = expiredSessionImmediately;
    }
}
