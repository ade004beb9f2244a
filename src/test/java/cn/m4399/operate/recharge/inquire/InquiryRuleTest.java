/*
 * Checks how each InquiryRule made by InquiryRuleFactory turns a payment-inquiry answer into a
 * Result code and message for channels 0, 39, 222, 77, 55 and 161. Each row of ROWS gives a
 * channel, an answer, the expected code and, unless null, the expected message. The rules differ:
 * ERROR gives 3 for channels 0 and 161 but 2 for 39, 222 and 77, and UNPAID gives 3 for 0, 39, 77
 * and 55 but 2 for 161.
 */
package cn.m4399.operate.recharge.inquire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Result;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InquiryRuleTest {

    /**
     * The answers use unquoted keys and single quotes, which org.json's JSONObject accepts when
     * parsing.
     */
    private static final String PAID = "{stat:success,upstat:1,order_stat:'1'}";
    private static final String UNPAID = "{stat:success,upstat:1,order_stat:'0',msg:'未支付'}";
    private static final String UP_PENDING = "{stat:success,upstat:0,order_stat:'1'}";
    private static final String ERROR = "{stat:error,msg:'拒绝'}";

    /** Channel, answer, code and message; an empty answer stands for the rule's fallback. */
    private static final Object[][] ROWS = {
            {"0", PAID, 0, "充值成功"}, {"0", UNPAID, 3, "未支付"}, {"0", ERROR, 3, "拒绝"},
            {"0", "{}", 3, "充值失败，原因未知"}, {"0", "{stat:wait}", 2, null}, {"0", "", 2, null},
            {"39", PAID, 0, null}, {"39", UNPAID, 3, "未支付"}, {"39", UP_PENDING, 2, null},
            {"39", ERROR, 2, null}, {"39", "", 1, "查询超时，请稍后在充值记录中查看结果"},
            {"222", "{stat:success,order_stat:'1'}", 0, null}, {"222", "{stat:success}", 3, null},
            {"222", ERROR, 2, null}, {"222", "", 2, null},
            {"77", PAID, 0, null}, {"77", UNPAID, 3, null}, {"77", UP_PENDING, 2, null}, {"77", ERROR, 2, null},
            {"77", "", 2, null},
            {"55", PAID, 0, null}, {"55", UNPAID, 3, null}, {"55", UP_PENDING, 2, null}, {"55", "", 2, null},
            {"161", PAID, 0, null}, {"161", UNPAID, 2, null}, {"161", UP_PENDING, 2, null},
            {"161", ERROR, 3, "拒绝"}, {"161", "{msg:null}", 3, "充值失败，原因未知"}, {"161", "", 2, null},
    };

    @Test
    public void eachRuleReadsEachAnswer() throws Exception {
        // AppContext is set to the Robolectric application before any rule is created.
        AppContext.set(RuntimeEnvironment.getApplication());
        for (Object[] row : ROWS) {
            InquiryRule rule = InquiryRuleFactory.createRule((String) row[0]);
            String answer = (String) row[1];
            // For example, channel 39 with an empty answer takes getDefaultResult and yields code
            // 1 with the timeout message, while channel 0's fallback yields 2.
            Result<Void> result = answer.isEmpty() ? rule.getDefaultResult() : rule.parseResult(new JSONObject(answer));
            // The channel and answer prefix each assertion message so that a failing row can be
            // found.
            String name = row[0] + " " + answer;
            assertEquals(name, row[2], result.code());
            if (row[3] != null) {
                assertEquals(name, row[3], result.message());
            }
        }
        // Channel 68, Alipay in the pay config, has no inquiry rule, so the factory returns null.
        assertNull(InquiryRuleFactory.createRule("68"));
    }
}
