/*
 * Checks PayResultParser.parseResult on a well-formed key={value} string and on text it cannot
 * read. For unreadable text it falls back to status 6001, the memo asserted here and an empty
 * result, and it logs an error under the SdkLog tag.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayResultParserTest {

    @Test
    public void parsesKeyValues() {
        Map<String, String> result = PayResultParser.parseResult("resultStatus={9000};memo={ok};result={x}");
        assertEquals("9000", result.get(PayResultParser.RESULT_STATUS));
        assertEquals("ok", result.get(PayResultParser.MEMO));
        assertEquals("x", result.get(PayResultParser.RESULT));
    }

    @Test
    public void badTextGivesCanceledAndIsReported() {
        Map<String, String> result = PayResultParser.parseResult("no result");
        assertEquals("6001", result.get(PayResultParser.RESULT_STATUS));
        assertEquals("用户取消", result.get(PayResultParser.MEMO));
        assertEquals("", result.get(PayResultParser.RESULT));
        boolean reported = false;
        // ShadowLog keeps every log line for the tag, so the loop ORs over all of them, looking
        // for an ERROR item whose message names biz.FormatResultEx.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SdkLog.TAG)) {
            reported |= item.type == Log.ERROR && item.msg.contains("biz.FormatResultEx");
        }
        assertTrue(reported);
    }
}
