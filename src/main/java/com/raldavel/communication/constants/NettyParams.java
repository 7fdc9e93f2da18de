package com.raldavel.communication.constants;

/**
 * 参数配置
 */

public final class NettyParams {
	
	/** 服务端IP地址 **/
	public static String NETTY_SERVER_IP;
	
	/** 服务端端口 **/
	public static Integer NETTY_SERVER_PORT;
	
	/** 设置超时时间 **/
	public static Integer CONNECT_TIMEOUT_MILLIS=10000;
	
	/** 线程池中最多等待多少时间 **/
	public static Long AWAIT_TIME_MILLIS=30000L;
	
	/** 心跳时间 **/
	public static Long HEAT_BEAT_TIME_MILLIS=15000L;
	
	/** 线程池大小 **/
	public static Integer THREAD_POOL_SIZE=8;
	/**最大传输长度**/
	public static Integer MAX_FRAME_LENGTH=32*1024;
	/**是否结束通讯 **/
	public static volatile boolean   isFinish = false;
	/**
	 * @param serverIp 服务端ip
	 * @param serverPort 服务端端口
	 * */
	public static void init(String serverIp,Integer serverPort) {
		// Each shorter overload passes the current static value for the missing arguments, so
		// values set by an earlier init call carry over.
		init(serverIp,serverPort,CONNECT_TIMEOUT_MILLIS);
	}
	/**
	 * @param serverIp 服务端ip
	 * @param serverPort 服务端端口
	 * @param connectTimeoutMillis 连接超时 
	 * */
	public static void init(String serverIp,Integer serverPort,Integer connectTimeoutMillis) {
		init(serverIp,serverPort,connectTimeoutMillis,AWAIT_TIME_MILLIS);
	}
	/**
	 * @param serverIp 服务端ip
	 * @param serverPort 服务端端口
	 * @param awaitTimeMillis 线程池线程最大等待时间
	 * */
	public static void init(String serverIp,Integer serverPort,Integer connectTimeoutMillis,Long awaitTimeMillis) {
		init(serverIp,serverPort,connectTimeoutMillis,awaitTimeMillis,MAX_FRAME_LENGTH);
	}
	/**
	 * @param serverIp 服务端ip
	 * @param serverPort 服务端端口
	 * @param awaitTimeMillis 线程池线程最大等待时间
	 * @param maxFrameLength 单次传输包最大长度
	 * */
	public static void init(String serverIp,Integer serverPort,Integer connectTimeoutMillis,Long awaitTimeMillis,Integer maxFrameLength) {
		// IP and port are always overwritten, even with null. The other three settings keep their
		// current value when passed null.
		NettyParams.NETTY_SERVER_IP=serverIp;
		NettyParams.NETTY_SERVER_PORT=serverPort;
		if(connectTimeoutMillis!=null) {
			NettyParams.CONNECT_TIMEOUT_MILLIS=connectTimeoutMillis;
		}
		if(awaitTimeMillis!=null) {
			NettyParams.AWAIT_TIME_MILLIS=awaitTimeMillis;
		}
		if(maxFrameLength!=null) {
			// The default is 32*1024 = 32768.
			NettyParams.MAX_FRAME_LENGTH=maxFrameLength;
		}
	}

}
