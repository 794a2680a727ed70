// Stand-in for the push SDK's own class com.alibaba.sdk.android.push.a.a (not served on Maven
// Central): only the member UpdateListener calls.
package com.alibaba.sdk.android.push.a;

import com.alibaba.sdk.android.beacon.Beacon;

import java.util.List;

/**
 * Owner of an UpdateListener: keeps the beacon configs it is handed.
 */
public class a {

    List<Beacon.Config> configs;

    static void access$8900(a owner, List<Beacon.Config> list) {
        owner.configs = list;
    }
}
