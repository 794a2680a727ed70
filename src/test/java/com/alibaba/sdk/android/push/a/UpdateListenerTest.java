/*
 * Checks that UpdateListener.onUpdate passes the given list on to the owner object given at
 * construction, by asserting that the owner's configs field equals that same list.
 */
package com.alibaba.sdk.android.push.a;

import com.alibaba.sdk.android.beacon.Beacon;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class UpdateListenerTest {

    /** The listener hands a config update to its owner. */
    @Test
    public void handsConfigsToOwner() {
        a owner = new a();
        List<Beacon.Config> configs = Arrays.asList(new Beacon.Config(), new Beacon.Config());

        new UpdateListener(owner).onUpdate(configs);

        assertEquals(configs, owner.configs);
    }
}
