/*
 * Integration tests that drive NettyService against a TerminalServer listening on a free loopback
 * port for the whole class, using the key, group and id from classpath properties. Each test opens
 * the link itself. The @After method closes it and waits until ChannelFactory has no channel or
 * reports shutdown, so no test inherits a live connection. Callback messages collect in two static
 * queues that tests poll with timeouts and that are cleared after each test.
 */
package com.raldavel.communication.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.raldavel.communication.NettyBase;
import com.raldavel.communication.callback.MsgCallback;
import com.raldavel.communication.constants.NettyParams;
import com.raldavel.communication.factory.ChannelFactory;
import com.raldavel.communication.utils.PropertyUtil;
import com.raldavel.communication.vo.Response;
import com.raldavel.stub.TerminalServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 每个任务经 NettyService 对替身服务端运行；每个测试自行开启，结束后关闭
 */

public class NettyServiceTest {
	
	private static final String GROUP = PropertyUtil.getProInfo("netty-client", "device_group");
	
	private static final String ID = PropertyUtil.getProInfo("netty-client", "device_code");
	
	/**
	 * Client and server must sign with the same key; a server built with another key refuses the
	 * link.
	 */
	private static final String KEY = PropertyUtil.getProInfo("netty-config", "netty.key");
	
	/**
	 * Filled from the callback thread; tests wait on them with poll timeouts.
	 */
	private static final BlockingQueue<String> forwarded = new LinkedBlockingQueue<String>();
	
	private static final BlockingQueue<String> analyzeFailed = new LinkedBlockingQueue<String>();
	
	private static final MsgCallback CALLBACK = new MsgCallback() {
		@Override
		public void forwardCallback(String msg) {
			forwarded.add(msg);
		}
		@Override
		public void analyzeFailCallback(String msg) {
			analyzeFailed.add(msg);
		}
	};
	
	private static TerminalServer server;
	
	private static int port;
	
	@BeforeClass
	public static void startServer() throws Exception {
		server = new TerminalServer(KEY);
		// Port 0 lets the system pick a free port. The chosen port is kept so
		// reconnectsAfterTheServerRestarts can bind the same one again.
		port = server.start(0);
	}
	
	@AfterClass
	public static void stopServer() {
		server.stop();
	}
	
	/** 短等待，服务端不在时查询不必等30秒 **/
	private static Response on() throws Exception {
		return NettyService.on(CALLBACK, "127.0.0.1", port, null, 2000L);
	}
	
	@After
	public void off() throws Exception {
		NettyService.off();
		// Polls every 50 ms until the channel is gone. Without this wait, the next test's on()
		// could find the old link still open and get 101.
		while (ChannelFactory.getChannel() != null && !ChannelFactory.isShutdown()) {
			Thread.sleep(50);
		}
		forwarded.clear();
		analyzeFailed.clear();
	}
	
	private static Map<String, List<String>> target(String id) {
		return Collections.singletonMap(GROUP, Arrays.asList(id));
	}
	
	/** 同步请求结束后不留map记录 **/
	private static int pendingRequests() {
		// Synchronous requests store entries in the three shared NettyBase maps; a sum of 0 means
		// every entry was removed after its answer.
		return NettyBase.mapLocks.size() + NettyBase.mapConditions.size() + NettyBase.mapResults.size();
	}
	
	/** 有线程在运行的事件循环组: nioEventLoopGroup-组号 **/
	private static Set<String> eventLoopGroups() {
		Set<String> groups = new HashSet<String>();
		// A name such as nioEventLoopGroup-3-1 is cut at the last '-' to nioEventLoopGroup-3, so
		// each group counts once however many threads it has.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("nioEventLoopGroup")) {
				groups.add(thread.getName().substring(0, thread.getName().lastIndexOf('-')));
			}
		}
		return groups;
	}
	
	@Test(timeout = 20000)
	public void onConfirmsTheLinkOnce() throws Exception {
		assertEquals("0", NettyService.on(CALLBACK, "127.0.0.1", port).getCode());
		assertEquals("101", NettyService.on(CALLBACK, "127.0.0.1", port, null, null, null).getCode());
	}
	
	@Test(timeout = 20000)
	public void onRetriesAnUnreachableServerWithoutKeepingFailedConnections() throws Exception {
		// Binding port 0 and then closing the socket gives a port with no listener, so connecting
		// to it is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final int closedPort = socket.getLocalPort();
		socket.close();
		Set<String> before = eventLoopGroups();
		// on() keeps retrying an unreachable server, so it runs on its own thread; the off() call
		// below ends the retries and lets join return.
		Thread starting = new Thread() {
			@Override
			public void run() {
				try {
					NettyService.on(CALLBACK, "127.0.0.1", closedPort);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		starting.start();
		// 每3秒重试一次；失败的连接约2秒后释放
		Thread.sleep(4500);
		// Only groups created since the test began are counted. About 4.5 s allows two attempts,
		// so at most one group may remain: the latest attempt's.
		Set<String> kept = eventLoopGroups();
		kept.removeAll(before);
		NettyService.off();
		starting.join();
		assertTrue(kept.toString(), kept.size() <= 1);
	}
	
	@Test(timeout = 20000)
	public void onRejectsBadArgumentsBeforeConnecting() throws Exception {
		// Each check has its own code: blank host 202, null port 203, frame length above
		// MAX_FRAME_LENGTH 204. A query with no open link gives 100.
		assertEquals("202", NettyService.on(CALLBACK, " ", port).getCode());
		assertEquals("203", NettyService.on(CALLBACK, "127.0.0.1", null).getCode());
		assertEquals("204", NettyService.on(CALLBACK, "127.0.0.1", port, null, null, NettyParams.MAX_FRAME_LENGTH + 1).getCode());
		assertEquals("100", NettyService.queryTerminals("{}").getCode());
	}
	
	@Test(timeout = 20000)
	public void onRefusedByAServerWithAnotherKey() throws Exception {
		TerminalServer other = new TerminalServer("another key");
		try {
			Response response = NettyService.on(CALLBACK, "127.0.0.1", other.start(0));
			assertEquals("102", response.getCode());
			assertEquals("token mismatch", JSON.parseObject(analyzeFailed.poll(5, TimeUnit.SECONDS)).getString("msg"));
			// 未开启时转发不发送
			NettyService.forwardMsg(target(ID), "not sent");
			// A message that did reach the server would be rejected and appear in this queue, so
			// 500 ms of silence shows nothing was sent.
			assertNull(analyzeFailed.poll(500, TimeUnit.MILLISECONDS));
		} finally {
			// 先关闭，免得服务端关闭时触发重连
			off();
			other.stop();
		}
	}
	
	@Test(timeout = 20000)
	public void offOnceThenEveryCallAnswersNotOn() throws Exception {
		on();
		assertEquals("0", NettyService.off().getCode());
		// Waiting for shutdown to finish means the second off() sees the link closed and answers
		// 103.
		while (!ChannelFactory.isShutdown()) {
			Thread.sleep(50);
		}
		assertEquals("103", NettyService.off().getCode());
		assertEquals("100", NettyService.queryTerminals("{}").getCode());
	}
	
	@Test(timeout = 20000)
	public void queryTerminalsListsThisClientAndReportsUnreadableFilters() throws Exception {
		on();
		Response response = NettyService.queryTerminals("{}");
		assertEquals("0", response.getCode());
		JSONObject terminal = JSON.parseArray(response.getData()).getJSONObject(0);
		assertEquals(GROUP, terminal.getString("group"));
		assertEquals(ID, terminal.getString("id"));
		assertEquals("127.0.0.1", terminal.getString("addr"));
		
		// An unreadable filter answers code 1, and its msg equals the one passed to
		// analyzeFailCallback.
		response = NettyService.queryTerminals("not json");
		assertEquals("1", response.getCode());
		assertEquals(response.getMsg(), JSON.parseObject(analyzeFailed.poll(5, TimeUnit.SECONDS)).getString("msg"));
	}
	
	@Test(timeout = 20000)
	public void queryTerminalsByIpListsOnlyClientsFromThatIp() throws Exception {
		on();
		Response response = NettyService.queryTerminalsByIp("127.0.0.1");
		assertEquals("0", response.getCode());
		assertEquals(ID, JSON.parseArray(response.getData()).getJSONObject(0).getString("id"));
		assertEquals("[]", NettyService.queryTerminalsByIp("127.0.0.2").getData());
	}
	
	@Test(timeout = 20000)
	public void isOnlineOnlyForAConnectedTerminal() throws Exception {
		on();
		assertEquals("0", NettyService.isOnline(GROUP, ID).getCode());
		assertEquals("201", NettyService.isOnline(GROUP, "nobody").getCode());
		// 应答中别处出现的短号不算在线
		assertEquals("201", NettyService.isOnline("0", "0").getCode());
		assertEquals(0, pendingRequests());
	}
	
	@Test(timeout = 20000)
	public void forwardMsgReachesTheTargetsCallback() throws Exception {
		on();
		NettyService.forwardMsg(target(ID), "hello");
		assertEquals("hello", forwarded.poll(5, TimeUnit.SECONDS));
	}
	
	@Test(timeout = 20000)
	public void forwardMsgSyncAnswersWhoIsOffline() throws Exception {
		on();
		Response response = NettyService.forwardMsgSync(target("nobody"), "hello");
		assertEquals("0", response.getCode());
		// The answer is nested: Response.data holds the server's JSON, whose own data lists
		// offline targets as group:id.
		assertEquals(Arrays.asList(GROUP + ":nobody"), JSON.parseObject(response.getData()).getJSONObject("data").getJSONArray("offline"));
		assertEquals(0, pendingRequests());
		
		// 同时发出的请求各得各的应答
		final CountDownLatch start = new CountDownLatch(1);
		ExecutorService callers = Executors.newFixedThreadPool(8);
		List<Future<Response>> answers = new ArrayList<Future<Response>>();
		for (int i = 0; i < 8; i++) {
			final String id = "nobody" + i;
			answers.add(callers.submit(() -> {
				start.await();
				return NettyService.forwardMsgSync(target(id), "hello");
			}));
		}
		start.countDown();
		for (int i = 0; i < 8; i++) {
			assertEquals(Arrays.asList(GROUP + ":nobody" + i), JSON.parseObject(answers.get(i).get().getData()).getJSONObject("data").getJSONArray("offline"));
		}
		callers.shutdown();
	}
	
	@Test(timeout = 20000)
	public void heartbeatKeepsAnIdleConnection() throws Exception {
		// Must be set before on(), because each channel reads it at setup. With 300 ms the read
		// timeout is 900 ms, well under the 3 s sleep.
		NettyParams.HEAT_BEAT_TIME_MILLIS = 300L;
		try {
			on();
			String channelId = ChannelFactory.channelId;
			// 读超时为三个心跳周期
			Thread.sleep(3000);
			// An unchanged channel id shows the idle link was never dropped and reopened.
			assertEquals(channelId, ChannelFactory.channelId);
			assertEquals("0", NettyService.queryTerminals("{}").getCode());
		} finally {
			NettyParams.HEAT_BEAT_TIME_MILLIS = 15000L;
		}
	}
	
	@Test(timeout = 40000)
	public void reconnectsAfterTheServerRestarts() throws Exception {
		on();
		String channelId = ChannelFactory.channelId;
		// Stopping the server closes the client's channel. The loop polls until a query succeeds
		// through the automatic reconnect.
		server.stop();
		server = new TerminalServer(KEY);
		server.start(port);
		while (!"0".equals(NettyService.queryTerminals("{}").getCode())) {
			Thread.sleep(500);
		}
		// A new channel id proves the successful query used a fresh connection.
		assertNotEquals(channelId, ChannelFactory.channelId);
	}
}
