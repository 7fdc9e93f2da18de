/*
 * Holds the one client connection in static state. on() keeps building an event loop group and
 * bootstrap and connecting to the configured server until a channel exists or NettyParams.isFinish
 * is set. off() shuts the current group down, and isShutdown reports on that group. Each attempt
 * gets a fresh NettyClientHandler, which records the active channel's id in channelId.
 */
package com.raldavel.communication.factory;

import com.raldavel.communication.constants.NettyParams;
import com.raldavel.communication.handler.NettyClientHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import org.apache.log4j.Logger;

/**
 * 连接通道工厂
 */

public class ChannelFactory {
	
	/** 日志 **/
	private final static Logger LOGGER = Logger.getLogger(ChannelFactory.class);
	
	/** 通道id **/
	public static String  channelId = null;
	
	/** 线程池 **/
	private static EventLoopGroup workerGroup ;
	
	/** 静态链接通道 **/
	private static Channel channel;
	
	/**
	 * 获取通道
	 */
	public static Channel getChannel() {
		return channel;
	}
	/**
	 * 初始化通道
	 */
	public static void on() {
		// Cleared first so the loop runs even when an earlier channel is still held.
		channel=null;
		while (channel==null&&!NettyParams.isFinish) {
			try {
				LOGGER.info("### init channel ###");
				 workerGroup= new NioEventLoopGroup();
				Bootstrap bootstrap = BootstrapFactory.initBootstrap(workerGroup, new NettyClientHandler());
		        channel = bootstrap.connect(NettyParams.NETTY_SERVER_IP,NettyParams.NETTY_SERVER_PORT).sync().channel();
			} catch (Exception e) {
				LOGGER.info("### init channel fail###");
				e.printStackTrace();
				// A failed attempt releases its own group, and the next pass creates a new one.
				workerGroup.shutdownGracefully();
			}
			if(channel!=null) {
				LOGGER.info("### init channel success ###");
			}else {
				try {
					Thread.sleep(3000);
					LOGGER.info("### 正在重连，请稍后。。。###");
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag and gives up, leaving channel null.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}		
	}

	/**
	 * 关闭链接
	 */
	public static void off() {
		try {
			LOGGER.info("### 正在 shutdown start 请稍后。。。###");
			if(null != workerGroup){
				workerGroup.shutdownGracefully();
			}
			LOGGER.info("### 正在 shutdown end 。。。###");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 关闭状态
	 * @return true:关闭   false:未关闭
	 */
	public static boolean isShutdown() {
		// False before any on() call, since no group exists yet.
		return null != workerGroup&&workerGroup.isShutdown();
	}
}
