package server;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import message.ReadingsMsgHandler;
import message.generator.MessageGenerator;

/**
 * Starts the simulator: a control server per meter and the readings server, which sends each
 * connected client the readings and control messages of all meters.
 * Arguments: readings port (default 8000), number of meters (default 3).
 */
public class ReadingsMessageServer {

    public static void main(String[] args) {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        final int numberOfMeters = args.length > 1 ? Integer.parseInt(args[1]) : 3;

        final ObjectMapper mapper = new ObjectMapper();
        final MessageGenerator messageGenerator = new MessageGenerator(numberOfMeters);
        final ControlMessageServer controlMessageServer = new ControlMessageServer(messageGenerator, mapper);
        try {
            for (String meterId : messageGenerator.getRegisteredMeters()) {
                controlMessageServer.initControllServer(meterId);
            }

            EventLoopGroup mainGroup = new NioEventLoopGroup();
            EventLoopGroup workerGroup = new NioEventLoopGroup();
            new ServerBootstrap().group(mainGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socketChannel) throws Exception {
                            socketChannel.pipeline().addLast(new ReadingsMsgHandler(messageGenerator, mapper));
                        }
                    })
                    .bind(port).sync()
                    .channel().closeFuture().sync();
        } catch (Exception e) {
            // A port that cannot be bound ends the program; the control servers already bound
            // would otherwise keep it running with nothing served.
            e.printStackTrace();
            System.exit(1);
        }
    }
}
