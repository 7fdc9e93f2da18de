/*
 * Drives each channel's life cycle. It records the active channel's id in ChannelFactory and sends
 * a heartbeat when writing goes idle. It reconnects when reading goes idle or the current channel
 * drops. Every received message goes to the shared pool as a ChannelReadMsgHandler task, so
 * parsing does not hold the event loop.
 */
package com.raldavel.communication.handler;

import com.raldavel.communication.NettyBase;
import com.raldavel.communication.client.NettyClient;
import com.raldavel.communication.constants.NettyParams;
import com.raldavel.communication.factory.ChannelFactory;
import com.raldavel.communication.factory.ExecutorFactory;
import com.raldavel.communication.factory.MsgFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Objects;

import org.apache.log4j.Logger;

public class NettyClientHandler extends ChannelInboundHandlerAdapter implements NettyBase{
	
	/** 日志 **/
	private final static Logger LOGGER = Logger.getLogger(NettyClientHandler.class);



	@Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {  
        if(evt instanceof IdleStateEvent){  
          	IdleStateEvent e = (IdleStateEvent) evt;      
              switch(e.state()){  
              //长时间没进行写请求，发送一个心跳消息给服务端
              case WRITER_IDLE:   
            		String heartbeatMsg = MsgFactory.heartbeatMsg();
    				ctx.writeAndFlush(heartbeatMsg);
    				LOGGER.info("#### heartbeat msg:"+heartbeatMsg);
                  break;  
              //长时间没读到数据
              case READER_IDLE:  
            	  LOGGER.info("#### 心跳读取超时开始重连 ####");
            	  	reOn();
            	  break;
              default:
            		  break;
              }  
        }  
    }

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// Only the channel last recorded by channelActive triggers a reconnect, so a superseded
		// channel closing does not start a second one.
		if(Objects.equals(ChannelFactory.channelId, ctx.channel().id().asLongText())) {
			reOn();
		}
	}
	 @Override  
	    public void channelActive(ChannelHandlerContext ctx) throws Exception{  
	       //连上服务器那一刻
		 ChannelFactory.channelId = ctx.channel().id().asLongText();
		super.channelActive(ctx);
	    } 
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		//使用线程池处理读取的消息
		ExecutorFactory.getInstance().submit(new ChannelReadMsgHandler(msg));
	}
 /*
 * 重连
 * */
	private synchronized void reOn() throws Exception {
		// Blocks the calling event-loop thread, retrying NettyClient.reOn every three seconds
		// until it succeeds or NettyParams.isFinish is set. Synchronized so idle and inactive
		// events on this handler cannot run two loops at once.
		boolean flag=false;
		while(!flag&&!NettyParams.isFinish){
				LOGGER.info("###尝试重连###");
				flag=NettyClient.reOn();
				if(!flag) {
					Thread.sleep(3000);
					
				}
		}
		if(flag) {
			LOGGER.info("###重连成功###");
		}
	}
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		cause.printStackTrace();
		// Closing fires channelInactive, which reconnects if this is the current channel.
		ctx.close();//出现异常时关闭channel  
	}

}
