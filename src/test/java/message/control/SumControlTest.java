/*
 * Checks how Jackson maps a control line onto SumControl: a line typed SUM_CONTROL gives back its
 * meter id and sum, while a line with another type or no type at all fails to parse with a
 * JsonProcessingException.
 */
package message.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class SumControlTest {

  private final ObjectMapper mapper = new ObjectMapper();

  @Test
  void readsSumControlLine() throws Exception {
    SumControl sumControl = mapper.readValue(
        "{\"type\":\"SUM_CONTROL\",\"payload\":{\"meterId\":\"1\",\"sum\":350}}", SumControl.class);

    assertEquals("1", sumControl.getPayload().getMeterId());
    assertEquals(350, sumControl.getPayload().getSum());
  }

  @Test
  void refusesOtherOrMissingType() {
    // The payload matches the one above, so the type field alone decides the failure.
    assertThrows(JsonProcessingException.class, () -> mapper.readValue(
        "{\"type\":\"READINGS\",\"payload\":{\"meterId\":\"1\",\"sum\":350}}", SumControl.class));
    assertThrows(JsonProcessingException.class, () -> mapper.readValue(
        "{\"payload\":{\"meterId\":\"1\",\"sum\":350}}", SumControl.class));
  }
}
