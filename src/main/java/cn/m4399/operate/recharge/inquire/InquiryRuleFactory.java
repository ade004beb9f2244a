/*
 * Maps a payment channel id to an InquiryRule that turns the server's JSON status reply into a
 * Result: code 0 paid, 3 failed, 2 still processing, plus a fallback for when polling runs out.
 * Each rule reads some of the same fields, stat, upstat and order_stat, but they differ in which
 * fields must agree for success and in whether a non-success stat means failure or waiting.
 * buildErrorMessage supplies the text of failure results.
 */
package cn.m4399.operate.recharge.inquire;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ChainMap;
import cn.m4399.operate.ReflectUtil;
import cn.m4399.operate.ResourceUtil;
import cn.m4399.operate.Result;

import java.util.Map;

import org.json.JSONObject;

public class InquiryRuleFactory {
  // Payment channel id to inquiry rule.
  private static final Map<String, Class<? extends InquiryRule>> RULE_CLASSES =
      new ChainMap<String, Class<? extends InquiryRule>>()
          .with("0", ErrorAwareRule.class)

          .with("39", TimeoutUpstatRule.class)
          .with("54", TimeoutUpstatRule.class)

          .with("55", UpstatOrderStrictRule.class)

          .with("77", UpstatOrderRule.class)
          .with("126", UpstatOrderRule.class)
          .with("136", UpstatOrderRule.class)

          .with("222", OrderStatRule.class)
          .with("160", OrderStatRule.class)

          .with("161", LooseUpstatOrderRule.class)
          .with("162", LooseUpstatOrderRule.class)
          .with("163", LooseUpstatOrderRule.class);

  @Nullable
  public static InquiryRule createRule(String paycode) {
    // Ids missing from RULE_CLASSES have no rule, so this returns null for them.
    Class<? extends InquiryRule> clz = RULE_CLASSES.get(paycode);
    // The rule classes are static nested classes with no declared constructor, so they can be
    // built from the class object alone without an outer instance.
    if (clz != null) return ReflectUtil.newInstance(clz);

    return null;
  }

  private static String buildErrorMessage(JSONObject json) {
    // Both fields are joined, e.g. msg "expired" with no error_msg gives "expired", and msg "a"
    // with error_msg "b" gives "ab".
    String msg = json.optString("msg", "") + json.optString("error_msg", "");
    // An empty result, or one that is exactly the text null (which optString can return for a JSON
    // null value), falls back to the unknown-failure string.
    if (TextUtils.isEmpty(msg) || msg.equals("null")) {
      return ResourceUtil.getString(ResourceUtil.stringId("m4399_pay_status_failed_details_unknown"));
    }

    return msg;
  }

  // --- Implementations of InquiryRule ---

  /**
   * 判定订单状态 order_stat; stat 为 error 时视为失败.
   */
  static class ErrorAwareRule implements InquiryRule {

    @Override
    public Result<Void> parseResult(@NonNull JSONObject json) {
      // A missing stat counts as error, so such a reply fails under this rule at once; a stat that
      // is neither success nor error, e.g. "pending", keeps polling.
      String stat = json.optString(STAT_KEY, ERROR_VALUE);
      if (SUCCESS_VALUE.equals(stat)) {
        stat = json.optString(ORDER_STAT_KEY, ORDER_STAT_UNPAID);
        if (ORDER_STAT_PAID.equals(stat)) return SUCCESS_RESULT;
        // A success stat with order_stat other than "1", or missing, is a failure here, not a
        // wait.
        return new Result<>(3, false, buildErrorMessage(json));
      } else if (ERROR_VALUE.equals(stat)) {
        return new Result<>(3, false, buildErrorMessage(json));
      }
      return PROCESSING_RESULT;
    }

    @Override
    public Result<Void> getDefaultResult() {
      return PROCESSING_RESULT;
    }
  }

  /**
   * 先判定上游状态 upstat, 再判定订单状态 order_stat; 默认结果为超时.
   */
  static class TimeoutUpstatRule implements InquiryRule {
    @Override
    public Result<Void> parseResult(@NonNull JSONObject json) {
      String stat = json.optString(STAT_KEY, ERROR_VALUE);
      if (SUCCESS_VALUE.equals(stat)) {
        // A missing upstat reads as 0, so the reply counts as processing until upstat is 1; only
        // then does order_stat decide between success and failure.
        int upstat = json.optInt(UPSTAT_KEY, 0);
        if (UPSTAT_OK == upstat) {
          stat = json.optString(ORDER_STAT_KEY, ORDER_STAT_UNPAID);
          if (ORDER_STAT_PAID.equals(stat)) return SUCCESS_RESULT;
          return new Result<>(3, false, buildErrorMessage(json));
        }
      }
      // Any stat other than success, including a missing one, means keep waiting under this rule.
      return PROCESSING_RESULT;
    }

    @Override
    public Result<Void> getDefaultResult() {
      // Code 1 is not final while InquiryTask polls, so this fallback only reaches the caller once
      // polls run out and the last answer was not a network error.
      return new Result<>(1,
          false,
          ResourceUtil.stringId("m4399_pay_status_timeout_details"));
    }
  }

  /**
   * 直接判断订单状态 order_stat.
   */
  static class OrderStatRule implements InquiryRule {
    @Override
    public Result<Void> parseResult(@NonNull JSONObject json) {
      String stat = json.optString(STAT_KEY, ERROR_VALUE);
      // No upstat check: a success stat lets order_stat alone decide, e.g. stat success with
      // order_stat "0" fails with code 3.
      if (SUCCESS_VALUE.equals(stat)) {
        stat = json.optString(ORDER_STAT_KEY, ORDER_STAT_UNPAID);
        if (ORDER_STAT_PAID.equals(stat)) return SUCCESS_RESULT;
        return new Result<>(3, false, buildErrorMessage(json));
      }
      return PROCESSING_RESULT;
    }

    @Override
    public Result<Void> getDefaultResult() {
      return PROCESSING_RESULT;
    }
  }

  /**
   * 先判定上游状态 upstat, 再判定订单状态 order_stat.
   */
  static class UpstatOrderRule implements InquiryRule {
    @Override
    public Result<Void> parseResult(@NonNull JSONObject json) {
      String stat = json.optString(STAT_KEY, ERROR_VALUE);
      if (SUCCESS_VALUE.equals(stat)) {
        // Reads replies the same way as the timeout rule, but running out of polls leaves the
        // order shown as processing.
        int upstat = json.optInt(UPSTAT_KEY, 0);
        if (UPSTAT_OK == upstat) {
          stat = json.optString(ORDER_STAT_KEY, ORDER_STAT_UNPAID);
          if (ORDER_STAT_PAID.equals(stat)) return SUCCESS_RESULT;
          return new Result<>(3, false, buildErrorMessage(json));
        }
      }
      return PROCESSING_RESULT;
    }

    @Override
    public Result<Void> getDefaultResult() {
      return PROCESSING_RESULT;
    }
  }

  /**
   * 先判定上游状态 upstat, 再判定订单状态 order_stat.
   */
  static class UpstatOrderStrictRule implements InquiryRule {
    /**
     * Decides replies and the fallback the same way as UpstatOrderRule.
     */
    @Override
    public Result<Void> parseResult(@NonNull JSONObject json) {
      String stat = json.optString(STAT_KEY, ERROR_VALUE);
      if (SUCCESS_VALUE.equals(stat)) {
        int upstat = json.optInt(UPSTAT_KEY, 0);
        if (UPSTAT_OK == upstat) {
          stat = json.optString(ORDER_STAT_KEY, ORDER_STAT_UNPAID);
          if (ORDER_STAT_PAID.equals(stat)) return SUCCESS_RESULT;
          return new Result<>(3, false, buildErrorMessage(json));
        }
      }
      return PROCESSING_RESULT;
    }

    @Override
    public Result<Void> getDefaultResult() {
      return PROCESSING_RESULT;
    }
  }

  /**
   * 需要同时判定 upstat 与 order_stat; stat 不为 success 时视为失败.
   */
  static class LooseUpstatOrderRule implements InquiryRule {
    @Override
    public Result<Void> parseResult(@NonNull JSONObject json) {
      String stat = json.optString(STAT_KEY, ERROR_VALUE);
      if (SUCCESS_VALUE.equals(stat)) {
        int upstat = json.optInt(UPSTAT_KEY, 0);
        stat = json.optString(ORDER_STAT_KEY, ORDER_STAT_UNPAID);
        // Both conditions are required and neither one fails the order: e.g. upstat 1 with
        // order_stat "0" stays processing, where the other upstat rules would return code 3.
        if (UPSTAT_OK == upstat && ORDER_STAT_PAID.equals(stat)) return SUCCESS_RESULT;
        return PROCESSING_RESULT;
      }
      // Any stat other than success, including a missing one, fails the order with code 3.
      return new Result<>(3, false, buildErrorMessage(json));
    }

    @Override
    public Result<Void> getDefaultResult() {
      return PROCESSING_RESULT;
    }
  }
}
