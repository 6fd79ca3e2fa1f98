/*
 * Checks NetUtils' gateway checks: the production and pre hosts from Constants each count for
 * their own gateway. A production host of one gateway does not count for the other, and null or
 * empty input counts for neither.
 */
package com.jd.retail.network.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jd.retail.network.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {

    @Test
    public void urlsAreTakenForTheGatewayOfTheirConstantsHost() {
        assertTrue(NetUtils.isColorUrl("https://" + Constants.BASE_URL_COLOR + "/"));
        assertTrue(NetUtils.isColorUrl("https://" + Constants.BASE_URL_COLOR_PRE + "/"));
        assertTrue(NetUtils.isWorkBenchUrl("https://" + Constants.BASE_URL_WORK_BENCH + "/"));
        assertTrue(NetUtils.isWorkBenchUrl("https://" + Constants.BASE_URL_WORK_BENCH_PRE + "/"));
        assertFalse(NetUtils.isColorUrl("https://" + Constants.BASE_URL_WORK_BENCH + "/"));
        assertFalse(NetUtils.isWorkBenchUrl("https://" + Constants.BASE_URL_COLOR + "/"));
        // Null and empty give false rather than throwing.
        assertFalse(NetUtils.isColorUrl(null));
        assertFalse(NetUtils.isWorkBenchUrl(""));
    }
}
