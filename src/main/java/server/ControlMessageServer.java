/*
 * Starts a Netty TCP server for a meter unless one is already recorded, listening on localhost at
 * 9000 plus the meter id. Servers are tracked in a map keyed by meter id and port. Each accepted
 * connection gets a pipeline that splits the bytes into lines, decodes them to strings, and hands
 * them to ControlMsgHandler together with the shared mapper and generator. initControllServer
 * blocks until the bind completes and records the server only afterwards, so a failed bind throws
 * and leaves nothing registered.
 */
package server;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import message.ControlMsgHandler;
import message.generator.MessageGenerator;

public class ControlMessageServer {

    private ObjectMapper mapper;
    private MessageGenerator messageGenerator;
    private Map<ServerKey, Server> controlMessageServers = new ConcurrentHashMap<>();

    public ControlMessageServer(MessageGenerator messageGenerator, ObjectMapper mapper) {
        this.messageGenerator = messageGenerator;
        this.mapper = mapper;
    }

    public void initControllServer(String meterId) throws InterruptedException {
        // Integer.valueOf throws NumberFormatException for a non-numeric id; meter "12" maps to
        // port 9012.
        ServerKey serverKey = ServerKey.builder().meterId(meterId).port(9000 + Integer.valueOf(meterId)).build();
        if (controlMessageServers.get(serverKey) == null) {
            Server controlMessageServer = new Server(serverKey);
            controlMessageServer.run();
            // Reached only if run returned normally, so a server whose bind failed is never
            // stored.
            controlMessageServers.put(serverKey, controlMessageServer);
        }
    }

    /**
     * Inner class so each connection's handler can reach the outer mapper and messageGenerator.
     */
    private class Server {

        private ServerKey serverKey;

        public Server(ServerKey serverKey) {
            this.serverKey = serverKey;
        }

        public void run() throws InterruptedException {
            // Every server gets its own pair of groups: the main group accepts connections and the
            // worker group serves their I/O.
            EventLoopGroup mainGroup = new NioEventLoopGroup();
            EventLoopGroup workerGroup = new NioEventLoopGroup();
            final ServerBootstrap serverBootstrap = new ServerBootstrap();
            // run() waits for the bind, and a failed bind (e.g. port in use) is thrown from sync().
            final ChannelFuture bindFuture = serverBootstrap.group(mainGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .localAddress(new InetSocketAddress("localhost", serverKey.getPort()))
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socketChannel) throws Exception {
                            // Order matters: frames are cut at line endings (at most 1024 bytes
                            // per line) before being decoded to text and passed to the handler.
                            socketChannel.pipeline()
                                    .addLast(new LineBasedFrameDecoder(1024))
                                    .addLast(new StringDecoder())
                                    .addLast(new ControlMsgHandler(mapper, messageGenerator));
                        }
                    })
                    .bind();
            // A failed bind closes the channel too, so both groups are released whenever it closes.
            bindFuture.channel().closeFuture().addListener(closed -> {
                mainGroup.shutdownGracefully();
                workerGroup.shutdownGracefully();
            });
            bindFuture.sync();

        }
    }
}
