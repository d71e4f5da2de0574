// Stand-in for the NLS speech gateway, which can't be had here: a loopback WebSocket server that
// answers the speech recognition protocol. It recognizes no words: each result says how much audio
// it has heard. A request without an app key fails.
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * Each connection gets its own Task, which counts the binary audio bytes it receives and answers
 * StartRecognition, StopRecognition and audio progress with JSON text frames.
 */
public class NlsGateway {
    private static final int SUCCESS = 20000000;

    /** Serves ws://localhost:PORT/ws/v1 (0 takes a free port) and returns the port. */
    public static int start(int port) throws InterruptedException {
        Channel channel = new ServerBootstrap()
                .group(new NioEventLoopGroup(1))
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler("/ws/v1"), new Task());
                    }
                })
                .bind(InetAddress.getLoopbackAddress(), port).sync().channel();
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    /** One connection's recognition task. */
    private static class Task extends SimpleChannelInboundHandler<WebSocketFrame> {
        private String taskId;
        private long bytes;
        private int bytesPerSecond;
        private boolean intermediate;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
            if (frame instanceof BinaryWebSocketFrame) {
                long before = bytes;
                bytes += frame.content().readableBytes();
                // Unlike the real service, which reports changes in the recognized text, this stub
                // sends an intermediate result each time the byte total crosses a whole second of
                // audio; at 16000 Hz that is every 32000 bytes.
                if (intermediate && bytes / bytesPerSecond > before / bytesPerSecond) {
                    reply(ctx, "RecognitionResultChanged", SUCCESS, heard());
                }
            } else if (frame instanceof TextWebSocketFrame) {
                JSONObject request = JSON.parseObject(((TextWebSocketFrame) frame).text());
                JSONObject header = request.getJSONObject("header");
                taskId = header.getString("task_id");
                if ("StartRecognition".equals(header.getString("name"))) {
                    JSONObject payload = request.getJSONObject("payload");
                    // Treats all audio as 16-bit mono PCM, whatever format the request names, so
                    // each sample counts as 2 bytes.
                    bytesPerSecond = 2 * payload.getIntValue("sample_rate");
                    intermediate = payload.getBooleanValue("enable_intermediate_result");
                    // The client can miss a reply that comes at once.
                    Thread.sleep(30);
                    if (header.getString("appkey") == null || header.getString("appkey").isEmpty()) {
                        reply(ctx, "TaskFailed", 40000001, "Gateway:APPKEY_MISSING:the request has no appkey");
                    } else {
                        reply(ctx, "RecognitionStarted", SUCCESS, null);
                    }
                } else if ("StopRecognition".equals(header.getString("name"))) {
                    reply(ctx, "RecognitionCompleted", SUCCESS, heard());
                }
            }
        }

        private String heard() {
            return String.format("heard %d ms of audio", bytes * 1000 / bytesPerSecond);
        }

        // A failure's text goes in status_text; a success's text is the result.
        private void reply(ChannelHandlerContext ctx, String name, int status, String text) {
            boolean ok = status == SUCCESS;
            JSONObject header = new JSONObject().fluentPut("namespace", "SpeechRecognizer").fluentPut("name", name)
                    .fluentPut("status", status).fluentPut("status_text", ok ? "Gateway:SUCCESS:Success." : text)
                    .fluentPut("task_id", taskId).fluentPut("message_id", UUID.randomUUID().toString().replace("-", ""));
            JSONObject payload = new JSONObject().fluentPut("result", ok ? text : null);
            ctx.writeAndFlush(new TextWebSocketFrame(new JSONObject().fluentPut("header", header)
                    .fluentPut("payload", payload).toJSONString()));
        }
    }
}
