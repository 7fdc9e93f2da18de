/*
 * Builds the outgoing text frames. Every builder reads the shared key and its own message ID from
 * the netty-config properties, then concatenates ID, target, message number and body. It prefixes
 * that string with the MD5 of the same string plus the key. Heartbeat and confirm bodies are a
 * small JSON object filled from the netty-client device group and code.
 */
package com.raldavel.communication.factory;

import com.raldavel.communication.utils.MD5Util;
import com.raldavel.communication.utils.PropertyUtil;

/**
 * 消息工厂
 * 消息格式: Token(32位MD5) + 消息ID(6位) + 目标号 + 消息号 + 数据
 */

public class MsgFactory {
	
	/** 上一个消息号 **/
	private static long lastMessageNumber = 0;
	
	/**
	 * 消息号: 13位毫秒时间戳，同一毫秒内再取则顺延，每个消息号只发一次
	 * @return String
	 */
	public static synchronized String messageNumber() {
		// Numbers only ever rise. If the last was 5000 and the clock reads 5000, 5001 is returned;
		// if the clock reads 6200, 6200 is returned. Synchronization keeps concurrent callers from
		// getting equal numbers.
		lastMessageNumber = Math.max(lastMessageNumber + 1, System.currentTimeMillis());
		return lastMessageNumber + "";
	}

	/**
	 * 查询信息
	 * @param messageNumber 13位时间戳
	 */
	public static String queryTerminalsByIp(String messageNumber,String msg) {
		String key=PropertyUtil.getProInfo("netty-config", "netty.key");
		String messageId=PropertyUtil.getProInfo("netty-config", "netty.queryTerminals.byIp.messageId");
		String target=PropertyUtil.getProInfo("netty-config", "netty.queryTerminals.byIp.target");
		// The key is hashed but not appended, so the 32-character token is the only trace of it in
		// the frame.
		String token = MD5Util.MD5(messageId+target+messageNumber+msg+key);
		return token+messageId+target+messageNumber+msg;
	}

	/**
	 * 查询信息
	 * @param messageNumber 13位时间戳
	 */
	public static String queryTerminals(String messageNumber,String msg) {
		String key=PropertyUtil.getProInfo("netty-config", "netty.key");
		String messageId=PropertyUtil.getProInfo("netty-config", "netty.queryTerminals.messageId");
		String target=PropertyUtil.getProInfo("netty-config", "netty.queryTerminals.target");
		String token = MD5Util.MD5(messageId+target+messageNumber+msg+key);
		return token+messageId+target+messageNumber+msg;
	}
	
	
	/**
	 * 心跳消息
	 * @return String
	 */
	public static String heartbeatMsg() {
		String key = PropertyUtil.getProInfo("netty-config", "netty.key");
		String messageId = PropertyUtil.getProInfo("netty-config", "netty.heartbeat.messageId");
		String target = PropertyUtil.getProInfo("netty-config", "netty.heartbeat.target");
		
		String groupCode = PropertyUtil.getProInfo("netty-client", "device_group");
		String deviceId =PropertyUtil.getProInfo("netty-client", "device_code");
		// Heartbeat draws its own number, whereas the other builders take one from the caller, who
		// can then match the reply by that number.
		String messageNumber = messageNumber();
		String msg = "{\"group\":\":group\",\"id\":\":id\"}";
		// Placeholders are swapped in order, :group then :id, giving for example
		// {"group":"G1","id":"D7"}.
		msg = msg.replace(":group", groupCode).replace(":id",deviceId);
		String token = MD5Util.MD5(messageId+target+messageNumber+msg+key);
		return token+messageId+target+messageNumber+msg;
	}
	/**
	 * 确认链接消息
	 * @return String
	 */
	public static String confirmLinkMsg(String messageNumber) {
		String key = PropertyUtil.getProInfo("netty-config", "netty.key");
		String messageId = PropertyUtil.getProInfo("netty-config", "netty.confirmLink.messageId");
		String target = PropertyUtil.getProInfo("netty-config", "netty.confirmLink.target");
		String groupCode = PropertyUtil.getProInfo("netty-client", "device_group");
		String deviceId =PropertyUtil.getProInfo("netty-client", "device_code");
		String msg = "{\"group\":\":group\",\"id\":\":id\"}";
		msg = msg.replace(":group", groupCode).replace(":id",deviceId);
		String token = MD5Util.MD5(messageId+target+messageNumber+msg+key);
		return token+messageId+target+messageNumber+msg;
	}
	
	
	/**
	 * 转发消息
	 * @return String
	 */
	public static String forwardMsg(String target,String messageNumber, String msg) {
		// Unlike the other builders, target comes from the caller rather than from configuration.
		String key = PropertyUtil.getProInfo("netty-config", "netty.key");
		String messageId = PropertyUtil.getProInfo("netty-config", "netty.forward.messageId");
		String token = MD5Util.MD5(messageId+target+messageNumber+msg+key);
		return token+messageId+target+messageNumber+msg;
	}
}
