/*
 * Polls a fixed order-status endpoint for one order id once a second, reading a plain-text status
 * rather than JSON, until a final state arrives or the poll count runs out. Each round runs the
 * request on a pool thread, and a main-looper Handler checks it one second later, cancelling it if
 * still running. Codes 0, 3 and 1 end polling and reach the callback once; other answers start the
 * next round. When polls are exhausted the callback gets a processing result, worded as a
 * connection problem if the last answer was a network error.
 */
package cn.m4399.operate.recharge.inquire;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import cn.m4399.operate.SdkLog;
import cn.m4399.operate.ResourceUtil;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ThreadPools;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

public class MiniStatInquiry {

  static final int MAX_POLLS = 1;

  /**
   * The order id is appended directly, e.g. id 123 gives a URL ending in porder=123.
   */
  private static final String MINISTAT_URL = "https://pay.example/v3/netpay/ministat?porder=";

  private static final Result<Void> PROCESSING_RESULT = new Result<>(
      2,
      true,
      ResourceUtil.stringId("m4399_pay_status_processing_details"));

  private final String statusUrl;
  private final Handler handler;
  /**
   * Starts at timeoutSeconds and falls by one per round; it counts requests, not seconds.
   */
  private final AtomicInteger remainingPolls;
  private ResultCallback<Void> callback;
  /**
   * Answer of the latest finished round; null if every round was cancelled.
   */
  private Result<Void> lastResult;

  public MiniStatInquiry(int timeoutSeconds, String poid, ResultCallback<Void> callback) {
    remainingPolls = new AtomicInteger(timeoutSeconds);
    statusUrl = MINISTAT_URL + poid;
    SdkLog.debug("======> %s", toString());

    handler = new Handler(Looper.getMainLooper());

    this.callback = callback;
  }

  /**
   * Post inquiry task to a thread from thread pool which polls the status per 1 second. Stop
   * polling when getting a final result from network or when no polls remain.
   */
  public void poll() {
    final MiniStatCall inquiryCall = new MiniStatCall();
    final FutureTask<Result<Void>> task = new FutureTask<>(inquiryCall);

    // With a starting count of 0 no request is made, and the callback gets the processing result
    // straight away because lastResult is still null.
    if (remainingPolls.get() > 0) {
      remainingPolls.addAndGet(-1);// remainingPolls--
      ThreadPools.executor().execute(task);

      // Wait result for 1 second
      handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              // Get result or cancel task
              Result<Void> result;
              if (task.isDone()) {
                try {
                  result = task.get();
                  if (result == null) {
                    result = PROCESSING_RESULT;
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                  result = PROCESSING_RESULT;
                }
                lastResult = result;// for errors
                // Unlike InquiryTask, code 1 ends polling here, since parseStatus uses it for a
                // cancelled order.
                if (result.code() == 0
                    || result.code() == 3
                    || result.code() == 1) {
                  // Got results
                  callback.onResult(result);

                  // Stop polling
                  callback = new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                    }
                  };

                  return;
                }
              } else {
                // A request still running after one second is interrupted and its answer lost; the
                // next round starts regardless.
                task.cancel(true);
              }

              poll();// Keep polling
            }
          },
          1000L);
    } else {
      // There is no rule here, so any last answer that is not a network error falls back to
      // processing.
      Result<Void> finalResult;
      if (lastResult == null) {
        // No results return by server
        finalResult = PROCESSING_RESULT;
      } else if (lastResult.isNetworkError()) {
        // network error
        finalResult = new Result<>(
            2,
            true,
            ResourceUtil.stringId("m4399_network_error_no_connection"));
      } else {
        // Return processing result
        finalResult = PROCESSING_RESULT;
      }

      callback.onResult(lastResult = finalResult);
    }
  }

  @Override
  @NonNull
  public String toString() {
    // mTimeout is the remaining poll count.
    return "Inquiry{" +
        "mInquiryUrl='" + statusUrl + '\'' +
        ", mTimeout=" + remainingPolls +
        '}';
  }

  /**
   * Callable does inquiries and returns result.
   */
  private class MiniStatCall implements Callable<Result<Void>> {
    /**
     * Status texts of the endpoint, compared whole against the response body.
     */
    private static final String STAT_PENDING = "0";
    private static final String STAT_SUCCESS = "1";
    private static final String STAT_CANCELLED = "3";
    private final NetworkRequest request;

    MiniStatCall() {
      request = NetworkRequest.create().url(statusUrl);
    }

    /**
     * {@code
     * 0:处理中；
     * 1:成功；
     * 3:已取消。
     * }
     *
     * @param response 查询接口返回的响应.
     */
    private Result<Void> parseStatus(@NonNull NetworkResponse response) {
      // E.g. body "1" gives code 0 success, "3" gives code 1 cancelled, "0" gives processing; any
      // other text, or a null body, also gives processing, since equals is called on the constant.
      String stat = response.text();
      if (STAT_PENDING.equals(stat)) {
        return PROCESSING_RESULT;
      } else if (STAT_SUCCESS.equals(stat)) {
        return new Result<>(0, true, ResourceUtil.stringId("m4399_pay_status_success_details"));
      } else if (STAT_CANCELLED.equals(stat)) {
        return new Result<>(1, false, ResourceUtil.stringId("m4399_pay_status_cancelled_details"));
      }

      return PROCESSING_RESULT;
    }

    @Override
    public Result<Void> call() {
      NetworkResponse response = request.execute();
      // String.valueOf keeps this log line from failing when the response text is null.
      SdkLog.debug("---------: %s, %s", String.valueOf(response), String.valueOf(response.text()));
      if (response.code() == 0) {
        return parseStatus(response);
      } else {
        // A failed request is returned with Result.CODE_NETWORK_ERROR instead of a parsed status.
        return new Result<Void>(
            Result.CODE_NETWORK_ERROR,
            false,
            ResourceUtil.stringId("m4399_pay_status_processing_details"));
      }
    }
  }
}
