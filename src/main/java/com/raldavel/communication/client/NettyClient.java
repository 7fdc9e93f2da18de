/*
 * Runs request-and-reply exchanges over the channel from ChannelFactory, tagging each message with
 * a fresh message number from MsgFactory. The synchronous calls go through sendMsgSync, which
 * stores a lock and condition under that number in mapLocks and mapConditions, writes the message,
 * and waits until mapResults holds an entry for the number or NettyParams.AWAIT_TIME_MILLIS
 * passes. Afterwards removeMsgNum4Map drops all three entries. The volatile isOn flag gates
 * queryTerminals, queryTerminalsByIp, forwardMsg, forwardMsgSync and isOnline. on() sets it only
 * after a confirm-link reply with code "0", and off() clears it.
 */
package com.raldavel.communication.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.raldavel.communication.NettyBase;
import com.raldavel.communication.callback.MsgCallback;
import com.raldavel.communication.constants.ErrorCodeType;
import com.raldavel.communication.constants.NettyParams;
import com.raldavel.communication.factory.ChannelFactory;
import com.raldavel.communication.factory.LockFactory;
import com.raldavel.communication.factory.MsgFactory;
import com.raldavel.communication.vo.Response;

import io.netty.channel.Channel;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

/**
 * netty客户端
 *   
 */
public class NettyClient implements NettyBase {
	
	private static final Logger LOGGER = Logger.getLogger(NettyClient.class);
	/**
	 * Set only by on(), and only while the service is off; read through the public getter.
	 */
	private static MsgCallback msgCallback;
	
	//服务是否开启
	private static volatile boolean isOn = false;
	
	/**
	 * Returns null until on() has run while the service was off.
	 */
	public static MsgCallback getMsgCallback() {
		return msgCallback;
	}

	private static void setMsgCallback(MsgCallback msgCallback) {
		NettyClient.msgCallback = msgCallback;
	}

	/**
	 * 开机or断线重连
	 * @return
	 * @throws Exception
	 */
	private static String confirmLink() throws Exception{
		
		// Stays empty when no reply is stored in time; on() and reOn() treat the empty string as a
		// failed link.
		String responseMsg = "";
		
		// The message number, unique to this request, is the key that pairs it with its reply in
		// the shared maps.
		String messageNumber = MsgFactory.messageNumber();
		Channel channel = ChannelFactory.getChannel();
		
		sendMsgSync(messageNumber,channel,MsgFactory.confirmLinkMsg(messageNumber));
		
		LOGGER.info("###confirmLink msg:"+MsgFactory.confirmLinkMsg(messageNumber));
		// A timed-out or interrupted wait leaves no entry, so the lookup is guarded.
		if(mapResults.containsKey(messageNumber)){
			responseMsg = mapResults.get(messageNumber);
		}
		
		//清除map记录
		removeMsgNum4Map(messageNumber);
		
		return responseMsg;
	}
	
	/**
	 * 查询所有在线机具
	 * @param msg
	 * @return
	 */
	static Response queryTerminals(String msg) throws Exception{
		
		Response response = new Response();
		
		// When not started, returns SERVICE_NOT_ON without touching the channel or the maps.
		if(isOn){
			
			String messageNumber = MsgFactory.messageNumber();
			Channel channel = ChannelFactory.getChannel();
			String queryMsg = MsgFactory.queryTerminals(messageNumber,msg);
			
			LOGGER.info("### queryMsg:"+queryMsg);
			
			sendMsgSync(messageNumber,channel,queryMsg);
			
			if(mapResults.containsKey(messageNumber)){
				// Only keys present in the reply are copied, so an absent code, msg or data leaves
				// that Response field as constructed.
				JSONObject jsonObject = JSON.parseObject(mapResults.get(messageNumber));
				if(jsonObject.containsKey("code")){
					response.setCode(jsonObject.getString("code"));
				}
				if(jsonObject.containsKey("msg")){
					response.setMsg(jsonObject.getString("msg"));
				}
				if(jsonObject.containsKey("data")){
					response.setData(jsonObject.getString("data"));
				}
			}else{
				// No entry means nothing was stored before sendMsgSync returned, through time-out
				// or interruption, and this is reported as a query timeout.
				response.setCode(ErrorCodeType.SERVICE_QUERY_TERMINALS_TIMEOUT.getCode());
				response.setMsg(ErrorCodeType.SERVICE_QUERY_TERMINALS_TIMEOUT.getText());
				LOGGER.error("###查询机具信息超时###");
			}
			
			//清除map记录
			removeMsgNum4Map(messageNumber);
			
		}else{
			response.setCode(ErrorCodeType.SERVICE_NOT_ON.getCode());
			response.setMsg(ErrorCodeType.SERVICE_NOT_ON.getText());
			LOGGER.error("###连接未开启###");
		}
		
		return response;
	}
	
	/**
	 * 按IP地址查询在线机具
	 * @param ip
	 * @return
	 */
	static Response queryTerminalsByIp(String ip) throws Exception{
		
		Response response = new Response();
		
		if(isOn){
			
			String messageNumber = MsgFactory.messageNumber();
			Channel channel = ChannelFactory.getChannel();
			String msg = ("{\"addr\":\":ip\"}").replace(":ip",ip);
			String queryMsg = MsgFactory.queryTerminalsByIp(messageNumber,msg);
			
			LOGGER.info("### queryTerminalsByIp:"+queryMsg);
			
			sendMsgSync(messageNumber,channel,queryMsg);
			
			if(mapResults.containsKey(messageNumber)){
				JSONObject jsonObject = JSON.parseObject(mapResults.get(messageNumber));
				if(jsonObject.containsKey("code")){
					response.setCode(jsonObject.getString("code"));
				}
				if(jsonObject.containsKey("msg")){
					response.setMsg(jsonObject.getString("msg"));
				}
				if(jsonObject.containsKey("data")){
					response.setData(jsonObject.getString("data"));
				}
			}else{
				response.setCode(ErrorCodeType.SERVICE_QUERY_TERMINALS_TIMEOUT.getCode());
				response.setMsg(ErrorCodeType.SERVICE_QUERY_TERMINALS_TIMEOUT.getText());
				LOGGER.error("###查询机具信息超时###");
			}
			
			//清除map记录
			removeMsgNum4Map(messageNumber);
			
		}else{
			response.setCode(ErrorCodeType.SERVICE_NOT_ON.getCode());
			response.setMsg(ErrorCodeType.SERVICE_NOT_ON.getText());
			LOGGER.error("###连接未开启###");
		}
		
		return response;
	}
	
	/**
	 * 同步发送消息
	 * @param messageNumber
	 * @param channel
	 * @param msg
	 */
	private static void sendMsgSync(String messageNumber,Channel channel,String msg){
		
		Lock lock = LockFactory.getLock();
		Condition condition = lock.newCondition();
		// The lock and condition are registered under the message number before the write, so they
		// are in place from the moment the message is sent.
		mapLocks.put(messageNumber,lock);
		mapConditions.put(messageNumber,condition);
		try {
			lock.lock();
			channel.writeAndFlush(msg);
			//阻塞
			if(!mapResults.containsKey(messageNumber)){
				// The wait ends on a signal or after the time-out. The caller tells these apart
				// only by checking mapResults afterwards.
				condition.await(NettyParams.AWAIT_TIME_MILLIS,TimeUnit.MILLISECONDS);
			}
			
		}catch (Exception e){
			// Exceptions are printed and swallowed, so callers see only a missing result; for
			// InterruptedException the thread's interrupt flag is set again.
			e.printStackTrace();
			if(e instanceof InterruptedException){
				Thread.currentThread().interrupt();
			}
		}finally {  
			lock.unlock();
        }
	}
	
	/**
	 * 清除map记录
	 * @param messageNumber
	 */
	private static void removeMsgNum4Map(String messageNumber){
		
		// Called after every synchronous exchange, including timeouts, so the three maps do not
		// keep an entry per request.
		mapLocks.remove(messageNumber);
		mapConditions.remove(messageNumber);
		mapResults.remove(messageNumber);
		
	}
	
	/**
	 * 转发消息
	 * @param targetMap
	 * @param msg
	 * @throws Exception
	 */
	static void forwardMsg(Map<String, List<String>> targetMap,String msg) throws Exception{
		
		if(isOn){
			
			// Each target becomes "type:id,". For example, {"pos":["1","2"]} gives "pos:1,pos:2,",
			// which is 12 characters.
			StringBuilder targetSb = new StringBuilder("");
			for(Map.Entry<String,List<String>> entry : targetMap.entrySet()){
				for(String targetId : entry.getValue()){
					targetSb.append(entry.getKey()).append(":").append(targetId).append(",");
				}
			}
			String messageNumber = MsgFactory.messageNumber();
			Channel channel = ChannelFactory.getChannel();
			
			DecimalFormat df = new DecimalFormat("0000");
			// The length is zero-padded to four digits and prefixed, so the example becomes
			// "0012pos:1,pos:2,". An empty map gives "0000", and lengths of 10000 or more print
			// five digits.
			String target = df.format(targetSb.toString().length());
			
			String forwardMsg = MsgFactory.forwardMsg(target+targetSb.toString(),messageNumber,msg);
			// Fire-and-forget: no lock, condition or map entry is created, so no reply is
			// collected for this message number here.
			channel.writeAndFlush(forwardMsg);
			
			LOGGER.info("### forwardMsg:"+forwardMsg);
			
		}else{
			LOGGER.error("###连接未开启###");
		}

	}
	
	/**
	 * 同步转发消息
	 * @param targetMap
	 * @param msg
	 * @throws Exception
	 */
	static Response forwardMsgSync(Map<String, List<String>> targetMap,String msg) throws Exception{
		
		Response response = new Response();
		
		if(isOn){
			
			// Same target encoding as forwardMsg: a four-digit length followed by "type:id,"
			// pairs.
			StringBuilder targetSb = new StringBuilder("");
			for(Map.Entry<String,List<String>> entry : targetMap.entrySet()){
				for(String targetId : entry.getValue()){
					targetSb.append(entry.getKey()).append(":").append(targetId).append(",");
				}
			}
			String messageNumber = MsgFactory.messageNumber();
			Channel channel = ChannelFactory.getChannel();
			
			DecimalFormat df = new DecimalFormat("0000");
			String target = df.format(targetSb.toString().length());
			
			String forwardMsg = MsgFactory.forwardMsg(target+targetSb.toString(),messageNumber,msg);
			LOGGER.info("### start forwardMsgSync:"+forwardMsg);
			
			// Blocks for up to the await time.
			sendMsgSync(messageNumber,channel,forwardMsg);
			
			if(mapResults.containsKey(messageNumber)){
				// On success only data is set, holding the raw reply text; code and msg keep the
				// values the Response was constructed with.
				response.setData(mapResults.get(messageNumber));
			}else{
				response.setCode(ErrorCodeType.SERVICE_FORWARD_TERMINALS_TIMEOUT.getCode());
				response.setMsg(ErrorCodeType.SERVICE_FORWARD_TERMINALS_TIMEOUT.getText());
				LOGGER.error("###转发信息超时###");
			}
			
			//清除map记录
			removeMsgNum4Map(messageNumber);
			
			LOGGER.info("### end forwardMsgSync:"+forwardMsg);
			
		}else{
			response.setCode(ErrorCodeType.SERVICE_NOT_ON.getCode());
			response.setMsg(ErrorCodeType.SERVICE_NOT_ON.getText());
			LOGGER.error("###连接未开启###");
		}
		
		return response;

	}
	
	/**
	 * 关闭服务
	 */
	static Response off(){
		
		Response response = new Response();
		// Both flags are cleared before the channel is closed, so request methods stop at their
		// isOn check even when the channel was already shut down.
		NettyParams.isFinish = true;
		isOn = false;
		
		if(!ChannelFactory.isShutdown()){
			ChannelFactory.off();
		}else{
			response.setCode(ErrorCodeType.SERVICE_ALREADY_OFF.getCode());
			response.setMsg(ErrorCodeType.SERVICE_ALREADY_OFF.getText());
			LOGGER.info("###已经关闭连接###");
		}
		
		return response;
	}
	
	/**
	 * 开启服务
	 * @throws Exception 
	 */
	static synchronized Response on(MsgCallback msgCallback) throws Exception{
		
		Response response = new Response();
		// isFinish is reset even when the service is already on and the call returns
		// SERVICE_ALREADY_ON.
		NettyParams.isFinish = false;
		
		if(!isOn){
			
			//清除map记录
			mapResults.clear();
			
			setMsgCallback(msgCallback);
			ChannelFactory.on();
			
			String str = confirmLink();
			
			// isOn becomes true only when the confirm reply parses with code "0". Any other code
			// gives SERVICE_ON_FAIL with the raw reply as data. An empty reply (no reply stored)
			// gives SERVICE_ON_FAIL without data.
			if(!"".equals(str)){
				JSONObject jsonObject = JSON.parseObject(str);
				String code = jsonObject.getString("code");
				if("0".equals(code)){
					isOn = true;
				}else{
					response.setCode(ErrorCodeType.SERVICE_ON_FAIL.getCode());
					response.setMsg(ErrorCodeType.SERVICE_ON_FAIL.getText());
					response.setData(str);
				}
			}else{
				response.setCode(ErrorCodeType.SERVICE_ON_FAIL.getCode());
				response.setMsg(ErrorCodeType.SERVICE_ON_FAIL.getText());
			}
			
		}else{
			response.setCode(ErrorCodeType.SERVICE_ALREADY_ON.getCode());
			response.setMsg(ErrorCodeType.SERVICE_ALREADY_ON.getText());
		}
		
		return response;
	}
	
	/**
	 * 断线重连
	 * @throws Exception 
	 */
	public synchronized static boolean reOn() throws Exception{
		
		// Closes and reopens the channel, then reports whether the confirm-link reply carried code
		// "0". It leaves isOn and the callback unchanged. Being static synchronized, it shares the
		// class monitor with on(), so the two never run at the same time.
		NettyParams.isFinish = false;
		
		ChannelFactory.off();
		
		ChannelFactory.on();
		
		String str = confirmLink();
		
		if(!"".equals(str)){
			JSONObject jsonObject = JSON.parseObject(str);
			String code = jsonObject.getString("code");
			if("0".equals(code)){
				return true;
			}
		}

		return false;
	}
	
	/**
	 * 是否在线
	 * @param targetType
	 * @param targetId
	 * @return
	 */
	static Response isOnline(String targetType, String targetId) throws Exception{
		
		Response response = new Response();
		
		if(isOn){
			
			String responseMsg = "";
			
			String messageNumber = MsgFactory.messageNumber();
			Channel channel = ChannelFactory.getChannel();
			// The group and id are inserted as-is, and the request is sent as the same
			// queryTerminals message type.
			String msg = ("{\"group\":\":group\",\"id\":\":id\"}").replace(":group",targetType).replace(":id",targetId);
			String queryMsg = MsgFactory.queryTerminals(messageNumber,msg);
			
			LOGGER.info("### queryMsg:"+queryMsg);
			
			sendMsgSync(messageNumber,channel,queryMsg);
			
			if(mapResults.containsKey(messageNumber)){
				
				responseMsg = mapResults.get(messageNumber);
				
				// The device counts as online when the reply's terminal list holds its group and id.
				boolean online = false;
				// Example: data [{"group":"pos","id":"7"}] with targetType "pos" and targetId "7"
				// marks the device online. A missing data array leaves online false, which is
				// reported as NOT_ONLINE.
				JSONArray terminals = JSON.parseObject(responseMsg).getJSONArray("data");
				for(int i = 0; terminals != null && i < terminals.size(); i++){
					JSONObject terminal = terminals.getJSONObject(i);
					online = online || (targetType.equals(terminal.getString("group")) && targetId.equals(terminal.getString("id")));
				}
				// An online device leaves the Response as constructed; only the negative case sets
				// a code and msg.
				if(online){
					LOGGER.info("###该机具在线###");
				}else{
					response.setCode(ErrorCodeType.SERVICE_QUERY_TERMINALS_NOT_ONLINE.getCode());
					response.setMsg(ErrorCodeType.SERVICE_QUERY_TERMINALS_NOT_ONLINE.getText());
				}
				
			}else{
				response.setCode(ErrorCodeType.SERVICE_QUERY_TERMINALS_TIMEOUT.getCode());
				response.setMsg(ErrorCodeType.SERVICE_QUERY_TERMINALS_TIMEOUT.getText());
				LOGGER.error("###查询机具信息超时###");
			}
			
			//清除map记录
			removeMsgNum4Map(messageNumber);
			
		}else{
			response.setCode(ErrorCodeType.SERVICE_NOT_ON.getCode());
			response.setMsg(ErrorCodeType.SERVICE_NOT_ON.getText());
			LOGGER.error("###连接未开启###");
		}
		
		return response;
	}
}
