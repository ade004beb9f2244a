package cn.m4399.operate.recharge.inquire;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceUtil;
import cn.m4399.operate.Result;

import org.json.JSONObject;

/**
 * Turns a channel's inquiry JSON into a result. InquiryTask stops early only on codes 0 and 3.
 */
public interface InquiryRule {
  // KEYS
  String STAT_KEY = "stat";
  String SUCCESS_VALUE = "success";
  String ERROR_VALUE = "error";

  String ORDER_STAT_KEY = "order_stat";
  /**
   * order_stat is compared as a string read with optString.
   */
  String ORDER_STAT_PAID = "1";
  String ORDER_STAT_UNPAID = "0";

  String UPSTAT_KEY = "upstat";
  /**
   * upstat is read with optInt, so a missing key reads as 0 and never matches.
   */
  int UPSTAT_OK = 1;
  // End KEYS

  Result<Void> SUCCESS_RESULT =
      new Result<>(0,
          true,
          ResourceUtil.stringId("m4399_pay_status_success_details"));

  /**
   * Shared instances that rules return directly.
   */
  Result<Void> PROCESSING_RESULT =
      new Result<>(2,
          true,
          ResourceUtil.stringId("m4399_pay_status_processing_details"));

  /**
   * Get default result for current inquiry rule when inquire failed at last.
   *
   * @return Default result for current inquiry rule.
   */
  Result<Void> getDefaultResult();

  /**
   * Get result from JSON by related inquiry rule.
   *
   * @param json Server response.
   * @return Current status.
   */
  Result<Void> parseResult(@NonNull JSONObject json);
}
