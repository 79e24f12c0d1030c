/*
 * Control message holding a meter id and port; its type is fixed as CONTROL rather than stored.
 */
package message.control;

import lombok.Builder;
import lombok.Data;

import message.Message;

@Data
@Builder
public class Control implements Message {

  private Payload payload;

  @Override
  public MessageType getType() {
    return MessageType.CONTROL;
  }

  @Builder
  @Data
  public static class Payload {

    private String meterId;

    private String port;
  }
}
