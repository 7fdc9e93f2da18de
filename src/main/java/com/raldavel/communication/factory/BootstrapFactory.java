/*
 * Builds the Netty client Bootstrap whose channels check for idle time, frame each message with a
 * 4-byte length prefix, carry it as UTF-8 text and pass it to the given NettyClientHandler. The
 * same handler instance is added to every channel this bootstrap creates.
 */
package com.raldavel.communication.factory;

import com.raldavel.communication.constants.NettyParams;
import com.raldavel.communication.handler.NettyClientHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.CharsetUtil;

import java.util.concurrent.TimeUnit;

/**
 * 启动器工厂
 */

public class BootstrapFactory {
	
	/** 读超时为几个心跳周期 **/
	private static final int READER_IDLE_HEARTBEATS = 3;
	
	/**
	 * 初始化启动器
	 * 管道: 空闲检测 + 4位长度帧 + UTF-8 字符串 + 处理器
	 */
	public static Bootstrap initBootstrap(EventLoopGroup workerGroup, final NettyClientHandler handler) {
		// The connect timeout is read from NettyParams when this method runs, so later changes
		// only affect bootstraps built afterwards.
		return new Bootstrap().group(workerGroup)
				.channel(NioSocketChannel.class)
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, NettyParams.CONNECT_TIMEOUT_MILLIS)
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// Read once per new channel, so a changed heartbeat only applies to
						// connections opened later; e.g. with 300 ms the reader goes idle after
						// 900 ms of silence.
						long heartbeat = NettyParams.HEAT_BEAT_TIME_MILLIS;
						// Inbound bytes run head to tail: the frame decoder strips the 4 length
						// bytes before the string decoder. Outbound runs tail to head: strings are
						// encoded before LengthFieldPrepender adds the length.
						ch.pipeline()
								.addLast(new IdleStateHandler(heartbeat * READER_IDLE_HEARTBEATS, heartbeat, 0, TimeUnit.MILLISECONDS))
								.addLast(new LengthFieldBasedFrameDecoder(NettyParams.MAX_FRAME_LENGTH, 0, 4, 0, 4))
								.addLast(new LengthFieldPrepender(4))
								.addLast(new StringDecoder(CharsetUtil.UTF_8))
								.addLast(new StringEncoder(CharsetUtil.UTF_8))
								.addLast(handler);
					}
				});
	}
}
