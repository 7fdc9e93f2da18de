/*
 * Result of a service call: code starts as "0" (success) until set, while msg and data start as
 * null.
 */
package com.raldavel.communication.vo;

/**
 * 返回结果
 */

public class Response {
	
	/** 结果码，"0"为成功 **/
	private String code = "0";
	
	/** 结果信息 **/
	private String msg;
	
	/** 结果数据 **/
	private String data;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
}
