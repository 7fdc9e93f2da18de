/**
 * Stand-in for the terminal server that this library talks to, which is not part of this project.
 * It registers each connected client under its group and id, answers heartbeats and queries for the
 * online terminals, and forwards messages between clients, all computed from what it receives.
 **/
package com.raldavel.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TerminalServer {
	
	private final static Logger LOGGER = Logger.getLogger(TerminalServer.class);
	
	/** 无法读出消息号时的应答消息号 **/
	private static final String NO_NUMBER = "0000000000000";
	
	/** 签名密钥 **/
	private final String key;
	
	/** 已确认的连接: group, id, addr **/
	private final Map<Channel, JSONObject> terminals = new ConcurrentHashMap<Channel, JSONObject>();
	
	private EventLoopGroup group;
	
	private Channel serverChannel;
	
	public TerminalServer(String key) {
		this.key = key;
	}
	
	/**
	 * 在回环地址上监听
	 * @param port 端口，0为任一空闲端口
	 * @return 监听的端口
	 */
	public int start(int port) throws InterruptedException {
		group = new NioEventLoopGroup();
		serverChannel = new ServerBootstrap().group(group)
				.channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline()
								.addLast(new LengthFieldBasedFrameDecoder(1024 * 1024, 0, 4, 0, 4))
								.addLast(new LengthFieldPrepender(4))
								.addLast(new StringDecoder(CharsetUtil.UTF_8))
								.addLast(new StringEncoder(CharsetUtil.UTF_8))
								.addLast(new SimpleChannelInboundHandler<String>() {
									@Override
									protected void channelRead0(ChannelHandlerContext ctx, String msg) {
										read(ctx.channel(), msg);
									}
									@Override
									public void channelInactive(ChannelHandlerContext ctx) {
										terminals.remove(ctx.channel());
									}
								});
					}
				})
				.bind("127.0.0.1", port).sync().channel();
		return ((InetSocketAddress) serverChannel.localAddress()).getPort();
	}
	
	/**
	 * 停止监听并关闭所有连接
	 */
	public void stop() {
		group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
	}
	
	/**
	 * 处理一条消息: Token(32) + 消息ID(6) + 目标号长度(4) + 目标号 + 消息号(13) + 数据
	 */
	private void read(Channel channel, String msg) {
		String number = NO_NUMBER;
		try {
			String body = msg.substring(32);
			int length = Integer.parseInt(body.substring(6, 10));
			number = body.substring(10 + length, 23 + length);
			String messageId = body.substring(0, 6);
			String target = body.substring(10, 10 + length);
			String data = body.substring(23 + length);
			if (!md5(body + key).equals(msg.substring(0, 32))) {
				fail(channel, number, "token mismatch");
				return;
			}
			switch (messageId) {
			case "000001":
				JSONObject link = JSON.parseObject(data);
				link.put("addr", ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress());
				terminals.put(channel, link);
				send(channel, messageId, "", number, "{\"code\":\"0\",\"msg\":\"linked\"}");
				break;
			case "000002":
				send(channel, messageId, "", number, "{\"code\":\"0\"}");
				break;
			case "000003":
			case "000006":
				send(channel, messageId, "", number, list(JSON.parseObject(data)));
				break;
			case "000004":
				forward(channel, target, number, data);
				break;
			default:
				fail(channel, number, "unknown message id " + messageId);
			}
		} catch (RuntimeException e) {
			fail(channel, number, "unreadable message: " + e);
		}
	}
	
	/**
	 * 符合过滤条件(group, id, addr)的在线机具
	 */
	private String list(JSONObject filter) {
		JSONArray list = new JSONArray();
		for (JSONObject terminal : terminals.values()) {
			boolean matches = true;
			for (String field : new String[] {"group", "id", "addr"}) {
				matches &= filter == null || !filter.containsKey(field) || filter.getString(field).equals(terminal.getString(field));
			}
			if (matches) {
				list.add(terminal);
			}
		}
		return answer("0", "found " + list.size(), list);
	}
	
	/**
	 * 转发给每个在线目标(目标号为发送方)，再向发送方应答谁收到、谁不在线
	 */
	private void forward(Channel sender, String target, String number, String data) {
		JSONObject from = terminals.get(sender);
		String source = from == null ? "" : from.getString("group") + ":" + from.getString("id") + ",";
		JSONArray online = new JSONArray();
		JSONArray offline = new JSONArray();
		for (String name : target.split(",")) {
			if (name.isEmpty()) {
				continue;
			}
			boolean sent = false;
			for (Map.Entry<Channel, JSONObject> entry : terminals.entrySet()) {
				if (name.equals(entry.getValue().getString("group") + ":" + entry.getValue().getString("id"))) {
					send(entry.getKey(), "000004", source, number, data);
					sent = true;
				}
			}
			(sent ? online : offline).add(name);
		}
		JSONObject result = new JSONObject(true);
		result.put("online", online);
		result.put("offline", offline);
		send(sender, "000004", "", number, answer("0", "forwarded", result));
	}
	
	/**
	 * 解析失败通知
	 */
	private void fail(Channel channel, String number, String reason) {
		LOGGER.info("### analyze fail: " + reason);
		send(channel, "000005", "", number, answer("1", reason, null));
	}
	
	/**
	 * 应答数据 {"code","msg"[,"data"]}
	 */
	private static String answer(String code, String msg, Object data) {
		JSONObject answer = new JSONObject(true);
		answer.put("code", code);
		answer.put("msg", msg);
		if (data != null) {
			answer.put("data", data);
		}
		return answer.toJSONString();
	}
	
	private void send(Channel channel, String messageId, String target, String number, String data) {
		String body = messageId + String.format("%04d", target.length()) + target + number + data;
		channel.writeAndFlush(md5(body + key) + body);
	}
	
	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(CharsetUtil.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 启动: 参数为端口，密钥取类路径下 netty-config.properties 的 netty.key
	 */
	public static void main(String[] args) throws Exception {
		Properties config = new Properties();
		try (InputStream in = TerminalServer.class.getClassLoader().getResourceAsStream("netty-config.properties")) {
			config.load(in);
		}
		TerminalServer server = new TerminalServer(config.getProperty("netty.key"));
		LOGGER.info("### terminal server stand-in on 127.0.0.1:" + server.start(Integer.parseInt(args[0])) + " ###");
		server.serverChannel.closeFuture().sync();
	}
}
