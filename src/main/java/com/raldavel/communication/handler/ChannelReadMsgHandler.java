/*
 * Runs on the executor pool for each received frame. It splits the string into fixed and
 * length-prefixed fields and passes forward and parse-failure bodies to NettyClient's callback. It
 * then wakes any thread that registered a lock for the frame's message number in the shared
 * NettyBase maps.
 */
package com.raldavel.communication.handler;

import com.raldavel.communication.NettyBase;
import com.raldavel.communication.client.NettyClient;
import com.raldavel.communication.constants.MsgIdConstant;

import org.apache.log4j.Logger;

/**
 * 客户端信道读取事件处理器
 * 接收服务器端返回的数据
 * 格式: Token(32位) + 消息ID(6位) + 目标号长度(4位) + 目标号 + 消息号(13位) + 数据
 */

public class ChannelReadMsgHandler implements NettyBase,Runnable{
	
	/** 日志 **/
	private final static Logger LOGGER = Logger.getLogger(ChannelReadMsgHandler.class);
	
	private Object msg ;
	
	public ChannelReadMsgHandler(Object msg) {
		this.msg = msg;
	}
	
	
	@Override
	public void run() {
		
		// Frames must arrive already decoded to String, or this cast throws. Offsets: token 0–32,
		// ID 32–38, a four-digit decimal length 38–42. With length 0003 the target spans 42–45,
		// the 13-digit number 45–58, and the body the rest. A shorter frame or a non-digit length
		// throws.
		String responseMsg = (String)msg;
		
		// 截取Token
		String token = responseMsg.substring(0, 32);
		// 截取消息ID
		String messageId = responseMsg.substring(token.length(), token.length()+6);
		
		// 截取目标号长度
		String targetLength = responseMsg.substring(token.length()+messageId.length(),token.length()+messageId.length()+4);
		
		// 截取目标号
		String target = responseMsg.substring(token.length()+messageId.length()+targetLength.length(),token.length()+messageId.length()+targetLength.length()+Integer.valueOf(targetLength));

		//截取消息号
		String msgNumber = responseMsg.substring(token.length()+messageId.length()+targetLength.length()+target.length(),token.length()+messageId.length()+targetLength.length()+target.length()+13);
		
		// 实际消息体
		String msgSub = responseMsg.substring(token.length()+messageId.length()+targetLength.length()+target.length()+msgNumber.length(),responseMsg.length());
		//根据消息ID处理消息
		switch(messageId) {
		case MsgIdConstant.CONFIRM_MSGID:
		    	break;
		case MsgIdConstant.HEARTBEAT_MSGID:
	    		break;
		case MsgIdConstant.FORWARD_MSGID:
				// Forwarded bodies with an empty target are dropped, and nothing is reported when
				// no callback is set.
				if(!"".equals(target) &&NettyClient.getMsgCallback()!=null) {
					NettyClient.getMsgCallback().forwardCallback(msgSub);
				}
				break;
			case MsgIdConstant.ANALY_FAIL_MSGID:
				if(NettyClient.getMsgCallback()!=null) {
					NettyClient.getMsgCallback().analyzeFailCallback(msgSub);
				}
				break;
		default:
			break;
		}

		if (mapLocks.containsKey(msgNumber)) {
			// The result is stored before signalling, so the woken waiter finds it under the same
			// number.
			mapResults.put(msgNumber, msgSub);
			try {
				mapLocks.get(msgNumber).lock();
				mapConditions.get(msgNumber).signal();
			} finally {
				mapLocks.get(msgNumber).unlock();
			}
		}

		LOGGER.info("###### responseMsg :"+msg+"######");
	}

}
