// Stand-in for com.alibaba.sdk.android.beacon.Beacon (push SDK's beacon module, not served on
// Maven Central): only the types this project names.
package com.alibaba.sdk.android.beacon;

import java.util.List;

/**
 * Remote configuration beacon: listeners get the updated config list.
 */
public class Beacon {

    public interface OnUpdateListener {
        void onUpdate(List<Config> list);
    }

    /**
     * One config entry of an update.
     */
    public static class Config {
    }
}
