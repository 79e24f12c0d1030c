/*
 * Simulates a fixed set of meters with ids "0" to n-1 by generating random energy readings, which
 * are stored per meter, and issues one-time control messages. generateControlMessage takes a
 * snapshot of the sum of a meter's stored energy values into controlSums. While that snapshot is
 * pending, it returns empty. getControlSum removes and returns the snapshot, which lets the next
 * control message be issued. The maps are concurrent and each reading list is synchronized, so
 * meters can be driven from several threads.
 */
package message.generator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import message.control.Control;
import message.readings.EnergyReadings;
import message.readings.MeterReadings;

public class MessageGenerator {

    /**
     * Meter id to its stored readings; keys are created only in the constructor, so an id is
     * registered only if it is below numberOfMeters.
     */
    Map<String, List<MeterReadings>> readings = new ConcurrentHashMap<>();
    /**
     * Pending energy sums; a meter has an entry between generateControlMessage and the matching
     * getControlSum.
     */
    Map<String, Long> controlSums = new ConcurrentHashMap<>();

    public MessageGenerator(int numberOfMeters) {
        for(int i = 0; i<numberOfMeters; i++) {
            readings.put(String.valueOf(i), Collections.synchronizedList(new ArrayList<>()));
        }
    }

    public Set<String> getRegisteredMeters() {
        return readings.keySet();
    }

    public int numberOfMeters() {
        return readings.size();
    }

    public Optional<Control> generateControlMessage(String meterId) {
        // A pending sum means a control message was already issued and its sum not yet collected.
        if (controlSums.get(meterId) != null) {
            return Optional.empty();
        }

        // The sum covers only readings stored so far; later readings are not counted. For meter
        // "3" the message carries port "9003".
        controlSums.put(meterId, getEnergySum(meterId));

        // The control server for a meter listens on port 9000 + meter id
        Control controlMessage = Control.builder()
                .payload(Control.Payload.builder().meterId(meterId).port(String.valueOf(9000 + Integer.parseInt(meterId))).build())
                .build();

        return Optional.of(controlMessage);
    }

    public long getControlSum(String meterId){
        Objects.requireNonNull(meterId, "Meter id has to be specified");
        // Removing the entry re-enables generateControlMessage for this meter; with no pending sum
        // the null Long cannot be unboxed and a NullPointerException is thrown.
        return controlSums.remove(meterId);
    }

    private long getEnergySum(String meterId) {
        List<MeterReadings> meterReadings = readings.get(meterId);
        // An empty list sums to 0; an unregistered id has no list and fails here.
        return meterReadings.stream().mapToLong( reading -> reading.getPayload().getData().getEnergy()).sum();
    }

    public MeterReadings generateMessage(String meterId) {
        List<MeterReadings> meterReadings = readings.get(meterId);
        if (meterReadings == null) {
            throw new IllegalMonitorStateException("Meter is not registered");
        }

        ThreadLocalRandom randomNumberGenerator = ThreadLocalRandom.current();

        // nextInt(0, 4500) yields 0 to 4499 and nextInt(0, 500) yields 0 to 499; frequency falls
        // in [54, 56) and voltage in [228, 232).
        MeterReadings reading = MeterReadings.builder()
                .payload(MeterReadings.Payload.builder()
                        .meterId(meterId).timestamp(new Date()).data(EnergyReadings.builder()
                                .energy(randomNumberGenerator.nextInt(0, 4500))
                                .power(randomNumberGenerator.nextInt(0, 500))
                                .frequency(randomNumberGenerator.nextDouble(54, 56))
                                .voltage(randomNumberGenerator.nextDouble(228, 232))
                                .build()).build()).build();
        meterReadings.add(reading);

        return reading;
    }

    public int numberOfReadings(String meterId) {
        // Throws NullPointerException for an unregistered meter id.
        return readings.get(meterId).size();
    }
}
