/*
 * Enumerates the client's error conditions. Each constant pairs a short numeric code string with a
 * message text, and callers read them through getCode and getText.
 */
package com.raldavel.communication.constants;

public enum ErrorCodeType {
	SERVICE_NOT_ON("100","连接未开启"),
	SERVICE_ALREADY_ON("101","连接已经开启，请不要重复开启"),
	SERVICE_ON_FAIL("102","开启失败，服务端响应异常"),
	SERVICE_ALREADY_OFF("103","连接已经关闭，请不要重复关闭"),
	SERVICE_QUERY_TERMINALS_TIMEOUT("200","查询机具信息超时"),
	SERVICE_FORWARD_TERMINALS_TIMEOUT("300","转发超时"),
	IP_IS_BANK("202","服务端ip不能为空"),
	PORT_IS_BANK("203","服务端端口不能为空"),
	MAX_FRAME_LENGTH_OUT("204","设置最大传输长度过限制"),
	SERVICE_QUERY_TERMINALS_NOT_ONLINE("201","该机具不在线")
	;
	private String code;
	private String text;
    /**
     * Codes do not follow declaration order: SERVICE_QUERY_TERMINALS_NOT_ONLINE is declared last
     * yet carries 201.
     */
    private ErrorCodeType(String code,String text) {
    	this.code=code;
        this.text=text;
    }
    public String getText() {
    	return this.text;
    }
    public void setText(String text) {
    	this.text=text;
    }
    public String getCode() {
    	return this.code;
    }
    public void setCode(String code) {
    	this.code=code;
    }
}
