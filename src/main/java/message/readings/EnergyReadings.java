/*
 * A mutable value object holding one reading's energy, power, voltage and frequency. It is created
 * through the nested builder, because the constructor is package-private. equals and hashCode both
 * cover all four fields. Doubles are compared with Double.compare, so NaN equals NaN and 0.0
 * differs from -0.0. The setters change fields that feed hashCode, so a reading mutated while held
 * in a hash set or used as a map key can no longer be found there.
 */
package message.readings;

public class EnergyReadings {
    private long energy;
    private long power;
    private double voltage;
    private double frequency;


    EnergyReadings(long energy, long power, double voltage, double frequency)
    {
        this.energy = energy;
        this.power = power;
        this.voltage = voltage;
        this.frequency = frequency;
    }

    public static EnergyReadingsBuilder builder() {
        return new EnergyReadingsBuilder();
    }

    public long getEnergy() {
        return this.energy;
    }

    public long getPower() {
        return this.power;
    }

    public double getVoltage() {
        return this.voltage;
    }

    public double getFrequency() {
        return this.frequency;
    }

    public void setEnergy(long energy) {
        this.energy = energy;
    }

    public void setPower(long power) {
        this.power = power;
    }

    public void setVoltage(double voltage) {
        this.voltage = voltage;
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof EnergyReadings)) return false;
        final EnergyReadings other = (EnergyReadings) o;
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality
        // with a plain EnergyReadings, keeping equals symmetric.
        if (!other.canEqual(this)) return false;
        if (this.getEnergy() != other.getEnergy()) return false;
        if (this.getPower() != other.getPower()) return false;
        if (Double.compare(this.getVoltage(), other.getVoltage()) != 0) return false;
        if (Double.compare(this.getFrequency(), other.getFrequency()) != 0) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof EnergyReadings;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long energy = this.getEnergy();
        // Folds the high and low 32 bits together with XOR, as Long.hashCode does; energy 5 gives
        // 5, so result becomes 1 * 59 + 5 = 64.
        result = result * PRIME + (int) (energy >>> 32 ^ energy);
        final long power = this.getPower();
        result = result * PRIME + (int) (power >>> 32 ^ power);
        // Hashing the raw bits matches the Double.compare equality above, so readings that compare
        // equal also hash equal.
        final long voltageBits = Double.doubleToLongBits(this.getVoltage());
        result = result * PRIME + (int) (voltageBits >>> 32 ^ voltageBits);
        final long frequencyBits = Double.doubleToLongBits(this.getFrequency());
        result = result * PRIME + (int) (frequencyBits >>> 32 ^ frequencyBits);
        return result;
    }

    public String toString() {
        return "EnergyReadings(energy=" + this.getEnergy() + ", power=" + this.getPower() + ", voltage=" + this.getVoltage() + ", frequency=" + this.getFrequency() + ")";
    }


    /**
     * Any field never set stays 0 or 0.0, and each build call returns a new, independent reading
     * from the current field values.
     */
    public static class EnergyReadingsBuilder {
        private long energy;
        private long power;
        private double voltage;
        private double frequency;

        EnergyReadingsBuilder() {
        }

        public EnergyReadingsBuilder energy(long energy) {
            this.energy = energy;
            return this;
        }

        public EnergyReadingsBuilder power(long power) {
            this.power = power;
            return this;
        }

        public EnergyReadingsBuilder voltage(double voltage) {
            this.voltage = voltage;
            return this;
        }

        public EnergyReadingsBuilder frequency(double frequency) {
            this.frequency = frequency;
            return this;
        }

        public EnergyReadings build() {
            return new EnergyReadings(energy, power, voltage, frequency);
        }

        public String toString() {
            return "EnergyReadings.EnergyReadingsBuilder(energy=" + this.energy + ", power=" + this.power + ", voltage=" + this.voltage + ", frequency=" + this.frequency + ")";
        }
    }
}
