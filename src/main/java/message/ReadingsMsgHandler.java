/*
 * Streams generated meter readings to the peer once the connection opens. channelActive builds a
 * scheduled pool with one thread per meter. It then schedules, for each registered meter, a task
 * with its own random period that writes a reading as newline-terminated JSON. The task also
 * sometimes writes a control message. Every task writes through the same ChannelHandlerContext.
 * The pool stored in executorService is created in channelActive and shut down in channelInactive,
 * so activation must come first.
 */
package message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.CharsetUtil;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import message.control.Control;
import message.generator.MessageGenerator;
import message.readings.MeterReadings;

import org.apache.commons.lang3.StringUtils;

public class ReadingsMsgHandler extends ChannelInboundHandlerAdapter {

  private static final Logger log = Logger.getLogger(ReadingsMsgHandler.class.getName());

  private MessageGenerator messageGenerator;

  private ObjectMapper mapper;

  private ScheduledExecutorService executorService;

  public ReadingsMsgHandler(MessageGenerator messageGenerator, ObjectMapper mapper) {
    this.messageGenerator = messageGenerator;
    this.mapper = mapper;
  }

  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    executorService = Executors
        .newScheduledThreadPool(messageGenerator.numberOfMeters());

    messageGenerator.getRegisteredMeters().forEach(meterId -> {
      // The period is drawn once per meter, so each meter keeps a fixed rate, and it serves as
      // both the initial delay and the period in seconds.
      final int readingFrequency = getReadingFrequency();

      executorService.scheduleAtFixedRate(
          () -> {
            final MeterReadings meterReadings = messageGenerator.generateMessage(meterId);
            ctx.writeAndFlush(Unpooled.copiedBuffer(
                messageAsString(meterReadings),
                CharsetUtil.UTF_8));

            // The control message goes out when the generator's reading count for this meter is a
            // multiple of twice its period; with a period of 3 that is every 6th reading, about
            // every 18 seconds. An empty Optional sends nothing.
            if (messageGenerator.numberOfReadings(meterId) % (readingFrequency * 2) == 0) {
              final Optional<Control> control = messageGenerator.generateControlMessage(meterId);
              control.ifPresent(controlMessage -> ctx.writeAndFlush(Unpooled.copiedBuffer(
                  messageAsString(controlMessage),
                  CharsetUtil.UTF_8)));
            }
          },
          readingFrequency,
          readingFrequency,
          TimeUnit.SECONDS
      );
    });
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    // The meter tasks write to this connection only, so they end with it.
    executorService.shutdownNow();
    super.channelInactive(ctx);
  }

  private String messageAsString(Message message){
    try {
      // A serialization failure is rethrown unchecked; inside a scheduled task that stops all
      // later runs for that meter.
      return StringUtils.appendIfMissing(mapper.writeValueAsString(message), "\n");
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }

  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    cause.printStackTrace();
    ctx.close();
  }

  private int getReadingFrequency() {
    // The upper bound is exclusive, so periods range from 1 to 9 seconds.
    return ThreadLocalRandom.current().nextInt(1, 10);
  }
}
