/*
 * Immutable pair of a start timestamp in milliseconds and a sample count, where equality, hashing
 * and printing all use both fields, so two instances with equal fields are interchangeable in
 * equality checks and as map keys.
 */
package app.alarm;

public final class BatteryTestNotificationState {
    public final long startedAtMillis;
    public final int sampleCount;

    public BatteryTestNotificationState(long startedAtMillis, int sampleCount) {
        this.startedAtMillis = startedAtMillis;
        this.sampleCount = sampleCount;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BatteryTestNotificationState)) {
            return false;
        }
        BatteryTestNotificationState other = (BatteryTestNotificationState) o;
        if (this.startedAtMillis != other.startedAtMillis) {
            return false;
        }
        return this.sampleCount == other.sampleCount;
    }

    @Override
    public final int hashCode() {
        // Hash is hash(startedAtMillis) * 31 + sampleCount; for example, startedAtMillis 2 and
        // sampleCount 5 give 2 * 31 + 5 = 67.
        int result = Long.hashCode(startedAtMillis) * 31;
        return Integer.hashCode(sampleCount) + result;
    }

    @Override
    public final String toString() {
        return "BatteryTestNotificationState(startedAtMillis=" + startedAtMillis + ", sampleCount=" + sampleCount + ")";
    }
}
