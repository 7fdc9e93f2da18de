package com.raldavel.communication.constants;

/**
 * 消息ID
 */

public final class MsgIdConstant {
	
	/** 确认链接消息 **/
	public static final String CONFIRM_MSGID="000001";
	
	/** 心跳消息 **/
	public static final String HEARTBEAT_MSGID="000002";
	
	/** 查询机具消息 **/
	public static final String QUERY_TERMINAL_MSGID="000003";
	
	/** 转发消息 **/
	public static final String FORWARD_MSGID="000004";
	/**通讯解析异常**/
	public static final String ANALY_FAIL_MSGID="000005";

	/** ip查询服务器中所在组-机具 **/
	public static final String QUERY_TERMINAL_BYIP_MSGID ="000006" ;
}
