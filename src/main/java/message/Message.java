/*
 * Common contract for messages, each reporting which of three kinds it is.
 */
package message;

public interface Message {

  MessageType getType();

  public enum MessageType {
    READINGS,
    CONTROL,
    SUM_CONTROL
  }

}
