/*
 * Records named timestamps from the elapsed-realtime clock and logs each step's duration plus the
 * total, but only while the logger accepts VERBOSE. The constructor or init opens a measurement,
 * addMark appends steps, and logTimings prints them. After logTimings, the next addMark opens a
 * fresh measurement.
 */
package at.privatra.sdk.bluetooth;

import android.os.SystemClock;

import java.util.ArrayList;

final class LatencyTracker {
    private boolean active;
    /**
     * Read from the logger in init and when a measurement opens. While true, addMark and
     * logTimings do nothing, and the lists may never be allocated; only init reads the setting
     * again.
     */
    private boolean disabled;
    private String label;
    private String tag;
    /**
     * Parallel lists: index i holds the time and the name of the same mark.
     */
    ArrayList<String> stepNames;
    ArrayList<Long> timestamps;

    public LatencyTracker(String label) {
        init(label);
    }

    public final void addMark(String stepName) {
        if (!this.disabled) {
            // The first mark after logging starts a new measurement
            if (!this.active) {
                this.active = true;
                this.disabled = !BluetoothLog.isDebugEnabled();
                if (!this.disabled) {
                    if (this.timestamps == null) {
                        this.timestamps = new ArrayList();
                        this.stepNames = new ArrayList();
                    } else {
                        this.timestamps.clear();
                        this.stepNames.clear();
                    }
                    // The nested call records a start mark with a null name before the caller's
                    // own mark, so the first step is timed from here.
                    addMark(null);
                }
            }
            this.timestamps.add(Long.valueOf(SystemClock.elapsedRealtime()));
            this.stepNames.add(stepName);
        }
    }

    public final void logTimings() {
        if (!this.disabled) {
            BluetoothLog.debug(this.tag, this.label + ": begin");
            Long start = this.timestamps.get(0);
            Long current = start;
            // Index 0 has no predecessor and is skipped. For example, marks at 1000, 1040
            // ("connect") and 1100 ("read") print "40 ms, connect", "60 ms, read" and "end, 100
            // ms". A single mark gives a total of 0 ms.
            for (int i = 1; i < this.timestamps.size(); i++) {
                current = this.timestamps.get(i);
                String stepName = this.stepNames.get(i);
                Long previous = this.timestamps.get(i - 1);
                BluetoothLog.debug(this.tag, this.label + ":      " + (current.longValue() - previous.longValue()) + " ms, " + stepName);
            }
            BluetoothLog.debug(this.tag, this.label + ": end, " + (current.longValue() - start.longValue()) + " ms");
            this.active = false;
        }
    }

    public final void init(String label) {
        this.tag = "BluetoothHelper";
        this.label = label;
        this.disabled = !BluetoothLog.isDebugEnabled();
        if (!this.disabled) {
            if (this.timestamps == null) {
                this.timestamps = new ArrayList();
                this.stepNames = new ArrayList();
            } else {
                this.timestamps.clear();
                this.stepNames.clear();
            }
            addMark(null);
        }
    }
}
