package message.readings;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

import message.Message;

@Data
@Builder
public class MeterReadings implements Message {

  private Payload payload;

  /**
   * The type is not stored, so the serialized type is always READINGS.
   */
  @Override
  public MessageType getType() {
    return MessageType.READINGS;
  }

  @Builder
  @Data
  public static class Payload {

    private String meterId;

    private Date timestamp;

    private EnergyReadings data;
  }
}
