/*
 * Command-line walk-through of the client API. It links to the server named by the first two
 * arguments and runs both terminal queries. It then checks each group:id argument with isOnline
 * and sends those targets one synchronous and one asynchronous message before closing. Replies
 * arrive on the printing callback.
 */
package com.raldavel.communication.example;

import com.raldavel.communication.callback.MsgCallback;
import com.raldavel.communication.client.NettyService;
import com.raldavel.communication.vo.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 示例: 参数为 服务端IP 端口 目标(group:id)...
 */

public class NettyServiceExample {
	
	public static void main(String[] args) throws Exception {
		MsgCallback callback = new MsgCallback() {
			@Override
			public void forwardCallback(String msg) {
				System.out.println("forwardCallback: " + msg);
			}
			@Override
			public void analyzeFailCallback(String msg) {
				System.out.println("analyzeFailCallback: " + msg);
			}
		};
		print("on", NettyService.on(callback, args[0], Integer.valueOf(args[1])));
		print("queryTerminals", NettyService.queryTerminals("{}"));
		print("queryTerminalsByIp", NettyService.queryTerminalsByIp("127.0.0.1"));
		Map<String, List<String>> targets = new HashMap<String, List<String>>();
		for (int i = 2; i < args.length; i++) {
			// Targets are grouped by the part before ':'; an argument without ':' throws
			// ArrayIndexOutOfBoundsException.
			String[] target = args[i].split(":");
			if (!targets.containsKey(target[0])) {
				targets.put(target[0], new ArrayList<String>());
			}
			targets.get(target[0]).add(target[1]);
			print("isOnline " + args[i], NettyService.isOnline(target[0], target[1]));
		}
		print("forwardMsgSync", NettyService.forwardMsgSync(targets, "hello (sync)"));
		NettyService.forwardMsg(targets, "hello");
		// Gives the asynchronous forward a second to arrive before off().
		Thread.sleep(1000);
		print("off", NettyService.off());
		// 线程池的线程不随 off 结束
		System.exit(0);
	}
	
	private static void print(String call, Response response) {
		System.out.println(call + ": code=" + response.getCode() + " msg=" + response.getMsg() + " data=" + response.getData());
	}
}
