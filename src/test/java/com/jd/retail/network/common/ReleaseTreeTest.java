/*
 * Checks that ReleaseTree passes warn and error calls to android.util.Log and drops debug and
 * info, read back through Robolectric's ShadowLog.
 */
package com.jd.retail.network.common;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReleaseTreeTest {

    @Test
    public void onlyWarningsAndErrorsReachLog() {
        // ShadowLog keeps lines from earlier logging, so it is cleared to compare only this test's
        // output.
        ShadowLog.clear();
        ReleaseTree tree = new ReleaseTree();
        tree.d("debug");
        tree.i("info");
        tree.w("warn");
        tree.e("error");

        // Each entry becomes its priority then its message, e.g. "5 warn" for Log.WARN.
        assertEquals(Arrays.asList(Log.WARN + " warn", Log.ERROR + " error"), ShadowLog.getLogs().stream()
                .map(item -> item.type + " " + item.msg).collect(Collectors.toList()));
    }
}
