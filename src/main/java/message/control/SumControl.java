/*
 * Sum-control message that Jackson builds through the annotated constructor. The constructor
 * rejects any type other than SUM_CONTROL. Its payload pairs a meter id with a sum.
 */
package message.control;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

import message.Message;

@Data
@Builder
public class SumControl implements Message {

  private MessageType type;

  private Payload payload;

  @JsonCreator
  public SumControl(
      @JsonProperty("type") MessageType type,
      @JsonProperty("payload") Payload payload) {
    // A missing type arrives as null and also fails, since SUM_CONTROL.equals(null) is false.
    if(!MessageType.SUM_CONTROL.equals(type)){
      throw new IllegalArgumentException("Wrong message type");
    }
    this.type = type;

    this.payload = payload;
  }

  @Override
  public MessageType getType() {
    return type;
  }


  @Data
  public static class Payload {

    private String meterId;

    private long sum;

    public Payload() { }

    @Builder
    public Payload(String meterId, long sum) {
      this.meterId = meterId;
      this.sum = sum;
    }
  }
}
