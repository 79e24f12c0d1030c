/*
 * Answers sum-control checks on one connection. Each inbound message is taken as a JSON string and
 * parsed into a SumControl. The expected energy sum for the meter it names comes from the shared
 * MessageGenerator. The reply is a one-line JSON object pairing that expected value with the sum
 * the peer sent, written back on the same channel. Any failure is logged and closes the
 * connection.
 */
package message;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.CharsetUtil;

import java.util.logging.Logger;

import message.control.SumControl;
import message.generator.MessageGenerator;

import org.apache.commons.lang3.StringUtils;

public class ControlMsgHandler extends ChannelInboundHandlerAdapter {

  private static final Logger log = Logger.getLogger(ControlMsgHandler.class.getName());

  private ObjectMapper mapper;

  private MessageGenerator messageGenerator;

  public ControlMsgHandler(ObjectMapper mapper, MessageGenerator messageGenerator) {
    this.mapper = mapper;
    this.messageGenerator = messageGenerator;
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    // The cast requires an earlier handler to have turned bytes into a String; any other message
    // type, or a type other than SUM_CONTROL, throws here and ends in exceptionCaught.
    final SumControl sumControl = mapper.readValue((String) msg, SumControl.class);
    final long energySum = messageGenerator.getControlSum(sumControl.getPayload().getMeterId());
    ctx.writeAndFlush(getResponseMessage(sumControl, energySum));
  }

  private ByteBuf getResponseMessage(SumControl sumControl, long energySum) {
    // With an expected 120 and a received 118 this gives {"expected":120, "received": 118 } plus a
    // newline that ends the line.
    final String responseMessage =
        StringUtils.appendIfMissing(
            "{\"expected\":"
                + energySum + ", "
                + "\"received\": "
                + sumControl.getPayload().getSum() + " }", "\n");
    log.info("result:  " + responseMessage);
    return Unpooled.copiedBuffer(responseMessage, CharsetUtil.UTF_8);
  }

  @Override
  public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
    log.info("Deregister handler");
    super.channelUnregistered(ctx);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    log.warning(cause.getMessage());
    ctx.close();
  }
}
