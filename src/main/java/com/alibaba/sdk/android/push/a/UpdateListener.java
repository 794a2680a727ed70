package com.alibaba.sdk.android.push.a;

import com.alibaba.sdk.android.beacon.Beacon;

import java.util.List;

// Forwards beacon config updates to the owning instance.
final class UpdateListener implements Beacon.OnUpdateListener {
    final a owner;

    UpdateListener(a owner) {
        this.owner = owner;
    }

    @Override
    public final void onUpdate(List<Beacon.Config> list) {
        // The list reaches the owner unchecked, so null or empty lists pass through.
        a.access$8900(owner, list);
    }
}
