package com.raldavel.communication.client;

import com.raldavel.communication.callback.MsgCallback;
import com.raldavel.communication.constants.ErrorCodeType;
import com.raldavel.communication.constants.NettyParams;
import com.raldavel.communication.vo.Response;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * netty client
 *   
 */
public class NettyService {

	/**
	 * 开启服务
	 * @param msgCallback 回调
	 * @param serverIp IP
	 * @param serverPort 端口
	 * @throws Exception 
	 */
	public static Response on(MsgCallback msgCallback,String serverIp,Integer serverPort) throws Exception{
		
		// Each overload validates before init, so a blank IP or a null port leaves NettyParams
		// unchanged.
		Response response = filterServerIpAndPort(serverIp, serverPort);
		// Only a response still holding code "0" lets startup continue; any other code is returned
		// to the caller as-is.
		if(!"0".equals(response.getCode())){
			return response;
		}
		
		// Parameters not passed here keep the defaults from NettyParams.
		NettyParams.init(serverIp, serverPort);
		return NettyClient.on(msgCallback);
	}
	
	/**
	 * 开启服务
	 * @param msgCallback 回调
	 * @param serverIp IP
	 * @param serverPort 端口
	 * @param connectTimeoutMillis 连接超时时间
	 * @throws Exception 
	 */
	public static Response on(MsgCallback msgCallback,String serverIp,Integer serverPort,Integer connectTimeoutMillis) throws Exception{
		
		Response response = filterServerIpAndPort(serverIp, serverPort);
		if(!"0".equals(response.getCode())){
			return response;
		}
		
		NettyParams.init(serverIp, serverPort, connectTimeoutMillis);
		return NettyClient.on(msgCallback);
	}
	
	/**
	 * 开启服务
	 * @param msgCallback 回调
	 * @param serverIp IP
	 * @param serverPort 端口
	 * @param connectTimeoutMillis 连接超时时间
	 * @param awaitTimeMillis 通讯超时时间
	 * @throws Exception 
	 */
	public static Response on(MsgCallback msgCallback,String serverIp,Integer serverPort,Integer connectTimeoutMillis,Long awaitTimeMillis) throws Exception{
		
		Response response = filterServerIpAndPort(serverIp, serverPort);
		if(!"0".equals(response.getCode())){
			return response;
		}
		
		NettyParams.init(serverIp, serverPort, connectTimeoutMillis, awaitTimeMillis);
		return NettyClient.on(msgCallback);
	}
	
	/**
	 * 开启服务
	 * @param msgCallback 回调
	 * @param serverIp IP
	 * @param serverPort 端口
	 * @param connectTimeoutMillis 连接超时时间
	 * @param awaitTimeMillis 通讯超时时间
	 * @param maxFrameLength 最大每包byte
	 * @throws Exception 
	 */
	public static Response on(MsgCallback msgCallback,String serverIp,Integer serverPort,Integer connectTimeoutMillis,Long awaitTimeMillis,Integer maxFrameLength) throws Exception{
		
		Response response = filterServerIpAndPort(serverIp, serverPort);
		if(!"0".equals(response.getCode())){
			return response;
		}
		
		// Values above NettyParams.MAX_FRAME_LENGTH are rejected before init. A null
		// maxFrameLength keeps the current one.
		if(maxFrameLength!=null&&maxFrameLength>NettyParams.MAX_FRAME_LENGTH){
			response.setCode(ErrorCodeType.MAX_FRAME_LENGTH_OUT.getCode());
			response.setMsg(ErrorCodeType.MAX_FRAME_LENGTH_OUT.getText());
			return response;
		}
		
		NettyParams.init(serverIp, serverPort, connectTimeoutMillis, awaitTimeMillis, maxFrameLength);
		return NettyClient.on(msgCallback);
	}
	
	/**
	 * 关闭服务
	 */
	public static Response off(){
		
		return NettyClient.off();
	}
	
	/**
	 * 查询所有在线机具
	 * @param msg
	 * @return
	 */
	public static Response queryTerminals(String msg) throws Exception{
		
		return NettyClient.queryTerminals(msg);
	}
	
	/**
	 * 按IP地址查询在线机具
	 * @param msg
	 * @return
	 */
	public static Response queryTerminalsByIp(String msg) throws Exception{
		
		return NettyClient.queryTerminalsByIp(msg);
	}
	
	/**
	 * 转发消息(异步)
	 * @param targetMap
	 * @param msg
	 * @throws Exception
	 */
	public static void forwardMsg(Map<String, List<String>> targetMap,String msg) throws Exception{
		
		 // Returns nothing. When the service is off, the failure shows only in the log.
		 NettyClient.forwardMsg(targetMap,msg);
		
	}
	
	/**
	 * 转发消息(同步)
	 * @param targetMap
	 * @param msg
	 * @throws Exception
	 */
	public static Response forwardMsgSync(Map<String, List<String>> targetMap,String msg) throws Exception{
		
		// Blocks the calling thread until a reply arrives or the await time runs out.
		return NettyClient.forwardMsgSync(targetMap,msg);
		
	}
	
	/**
	 * 是否在线
	 * @param targetType
	 * @param targetId
	 * @return
	 */
	public static Response isOnline(String targetType,String targetId) throws Exception{
		
		return NettyClient.isOnline(targetType,targetId);
	}
	
	/**
	 * 过滤IP，PORT
	 * @param serverIp
	 * @param serverPort
	 * @return
	 */
	private static Response filterServerIpAndPort(String serverIp,Integer serverPort){
		
		Response response = new Response();
		
		if(StringUtils.isBlank(serverIp)){
			response.setCode(ErrorCodeType.IP_IS_BANK.getCode());
			response.setMsg(ErrorCodeType.IP_IS_BANK.getText());
			return response;
		}
		if(null == serverPort){
			response.setCode(ErrorCodeType.PORT_IS_BANK.getCode());
			response.setMsg(ErrorCodeType.PORT_IS_BANK.getText());
			return response;
		}
		
		return response;
	}
	
}
