package com.qualaro.robin;

/**
 * Ids of the binding variables, as DataBinderMapperImpl names them (0 is "_all"). Written by hand:
 * no binding compiler runs in this build.
 */
public class BR {
    public static final int _all = 0;
    public static final int adapter = 1;
    public static final int orders = 2;
    public static final int product = 3;
    public static final int replayLiveVideoFragment = 4;
    public static final int replayProductListAdapter = 5;
}
