/*
 * Exercises the per-meter state of a MessageGenerator built with four meters. Each reading is
 * counted against its own meter, and a control message records the energy total that getControlSum
 * hands out exactly once. In the second test the order matters, since a new control message is
 * only issued after the pending sum has been taken.
 */
package message.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import message.control.Control;
import message.readings.MeterReadings;

import org.junit.jupiter.api.Test;

class MessageGeneratorTest {

    private final MessageGenerator generator = new MessageGenerator(4);

    @Test
    void readingBelongsToItsMeterAndIsCounted() {
        MeterReadings reading = generator.generateMessage("2");

        assertEquals("2", reading.getPayload().getMeterId());
        assertEquals(1, generator.numberOfReadings("2"));
        assertEquals(0, generator.numberOfReadings("1"));
        // The generator holds four meters, yet "4" is not one of their ids, so the call fails.
        assertThrows(IllegalMonitorStateException.class, () -> generator.generateMessage("4"));
    }

    @Test
    void controlSumIsEnergyTotalAndBlocksNewControlWhilePending() {
        long total = 0;
        for (int i = 0; i < 3; i++) {
            total += generator.generateMessage("3").getPayload().getData().getEnergy();
        }

        Control control = generator.generateControlMessage("3").orElseThrow();
        assertEquals("3", control.getPayload().getMeterId());
        // The control port is 9000 plus the meter id, here 9000 + 3 = 9003.
        assertEquals("9003", control.getPayload().getPort());
        assertTrue(generator.generateControlMessage("3").isEmpty());

        assertEquals(total, generator.getControlSum("3"));
        // No pending sum any more: the control handler fails and closes the connection.
        assertThrows(NullPointerException.class, () -> generator.getControlSum("3"));
        assertTrue(generator.generateControlMessage("3").isPresent());
    }
}
