package com.brarirex.vpn;

import android.net.TrafficStats;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Per-UID byte counters that a test sets; Robolectric's own report them unsupported. */
@Implements(TrafficStats.class)
public class CountingTrafficStats {
    public static volatile long rx;
    public static volatile long tx;

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return rx;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return tx;
    }
}
