/*
 * Tests the shared ConnectionManager singleton: how channels join sessions, how sessions are
 * counted, what happens when a session expires, and how idle channels are closed. Before each
 * test, the manager is given a session manager whose sessions count down a per-test latch, so the
 * first test can watch for invalidation. Because the singleton's state carries over between tests,
 * each test uses its own session id.
 */
package org.quademex.command.tcp.support;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.quademex.command.tcp.TestSupport.channel;

import java.util.concurrent.CountDownLatch;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.timeout.DefaultIdleStateEvent;
import org.jboss.netty.handler.timeout.IdleState;
import org.junit.Before;
import org.junit.Test;
import org.quademex.command.tcp.io.handler.IdleTimeoutHandler;

public class ConnectionManagerTest {

	/**
	 * The same instance serves every test, so sessions and channels from earlier tests stay
	 * registered.
	 */
	private final ConnectionManager manager = ConnectionManager.getInstance();
	private final CountDownLatch invalidated = new CountDownLatch(1);

	@Before
	public void useSessions() {
		// JUnit builds a new test instance, and so a new latch, for each test. Every session
		// handed out here counts down the latch when its single method is called.
		manager.setSessionManager((sessionId, create) -> invalidated::countDown);
		manager.setExpiredSessionImmediately(true);
	}

	@Test
	public void closingTheSessionsLastChannelInvalidatesIt() throws Exception {
		Channel first = channel();
		Channel second = channel();
		manager.sessionCreated("closing", first);
		manager.sessionCreated("closing", second);
		manager.closeChannel(first, "test");
		// One of the two channels is still open, so the latch must stay up. The 1.5-second wait
		// gives any late invalidation time to show.
		assertFalse(invalidated.await(1500, MILLISECONDS));
		manager.closeChannel(second, "test");
		assertTrue(invalidated.await(5, SECONDS));
	}

	@Test
	public void sessionsAreCountedOnceAndOnlyWithAnId() {
		// The count is read first because other tests may already have registered sessions on the
		// singleton.
		int sessions = manager.sessionCount();
		manager.sessionCreated("counted", channel());
		manager.sessionCreated("counted", channel());
		manager.addChannel(channel());
		// The second channel under "counted" must not add a session, and a channel added without a
		// session id must not add one either, so the count grows by exactly one.
		assertEquals(sessions + 1, manager.sessionCount());
	}

	@Test
	public void anExpiredSessionClosesItsChannels() {
		Channel channel = channel();
		manager.sessionCreated("expiring", channel);
		manager.sessionExpired("expiring");
		assertFalse(channel.isOpen());
		assertTrue(manager.findChannelsBySession("expiring").isEmpty());
	}

	@Test
	public void onlyAChannelIdleBothWaysIsClosed() throws Exception {
		Channel channel = channel();
		manager.addChannel(channel);
		IdleTimeoutHandler handler = new IdleTimeoutHandler();
		// A reader-only idle event leaves the channel open, while an all-idle event closes it. The
		// null context works here because these calls do not use it.
		handler.channelIdle(null, new DefaultIdleStateEvent(channel, IdleState.READER_IDLE, 0));
		assertTrue(channel.isOpen());
		handler.channelIdle(null, new DefaultIdleStateEvent(channel, IdleState.ALL_IDLE, 0));
		assertFalse(channel.isOpen());
	}
}
