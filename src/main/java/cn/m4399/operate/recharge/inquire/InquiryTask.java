/*
 * Polls an inquiry URL once a second on pool threads until the InquiryRule gives a final answer or
 * the poll count given at construction runs out, then hands one Result to the callback. Each round
 * submits a network call, and a main-looper Handler checks it one second later; a call not done by
 * then is cancelled and its answer dropped. Codes 0 and 3 end polling at once; anything else
 * starts the next round, and the last answer seen picks the fallback once polls are exhausted.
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

import org.json.JSONObject;

public class InquiryTask {

  static final int RETRY_LIMIT = 1;

  private static final Result<Void> PROCESSING_RESULT = new Result<>(
      2,
      true,
      ResourceUtil.stringId("m4399_pay_status_processing_details"));

  private final String statusUrl;
  private final Handler handler;
  /**
   * Starts at the constructor's timeoutSeconds and falls by one per round; it counts requests, not
   * seconds.
   */
  private final AtomicInteger remainingRetries;
  private final InquiryRule inquiryRule;
  private ResultCallback<Void> callback;
  /**
   * Answer of the latest finished round; stays null if every round was cancelled or none ran.
   */
  private Result<Void> lastResult;

  public InquiryTask(int timeoutSeconds, String inquiryUrl, InquiryRule rule, ResultCallback<Void> callback) {
    remainingRetries = new AtomicInteger(timeoutSeconds);
    statusUrl = inquiryUrl;
    inquiryRule = rule;
    SdkLog.debug("======> %s", toString());

    // Bound to the main looper, so each check, every later round and the callback it triggers run
    // on the UI thread.
    handler = new Handler(Looper.getMainLooper());

    this.callback = callback;
  }

  /**
   * Post inquiry task to a thread from thread pool which polls the status per 1 second. Stop
   * polling when getting a final result from network or when no retries remain.
   */
  public void poll() {
    final InquiryCall inquiryCall = new InquiryCall();
    // A fresh call and FutureTask are made every round, since a FutureTask runs only once.
    final FutureTask<Result<Void>> task = new FutureTask<>(inquiryCall);

    if (remainingRetries.get() > 0) {
      remainingRetries.addAndGet(-1);// remainingRetries--
      ThreadPools.executor().execute(task);

      // Wait result for 1 second
      handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              // Get result or cancel task
              Result<Void> result;
              // Not done means the request took over a second; cancel(true) interrupts it, and
              // lastResult keeps the previous round's value.
              if (task.isDone()) {
                try {
                  result = task.get();
                  // A null answer or a thrown exception counts as processing, so one bad round
                  // does not end polling.
                  if (result == null) {
                    result = PROCESSING_RESULT;
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                  result = PROCESSING_RESULT;
                }
                lastResult = result;// for errors
                // On a final code the callback is replaced by a no-op after delivery, so later
                // deliveries on this task do nothing.
                if (result.code() == 0
                    || result.code() == 3) {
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
                task.cancel(true);
              }

              poll();// Keep polling
            }
          },
          1000L);
    } else {
      Result<Void> finalResult;
      // Worked case: timeoutSeconds 2 with two processing replies runs two rounds, reaches 0, and
      // since the last reply was not a network error returns the rule's default.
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
        // E.g. code 1 with the timeout message for TimeoutUpstatRule, processing for the other
        // rules.
        finalResult = inquiryRule.getDefaultResult();
      }

      // lastResult is also set to the value delivered.
      callback.onResult(lastResult = finalResult);
    }
  }

  int getRemainingRetries() {
    return remainingRetries.get();
  }

  @Override
  @NonNull
  public String toString() {
    // mTimeout shows the remaining poll count, which equals timeoutSeconds when logged from the
    // constructor.
    return "Inquiry{" +
        "mInquiryUrl='" + statusUrl + '\'' +
        ", mRule=" + inquiryRule +
        ", mTimeout=" + remainingRetries +
        '}';
  }

  /**
   * Callable does inquiries and returns result.
   */
  private class InquiryCall implements Callable<Result<Void>> {

    private final NetworkRequest request;

    InquiryCall() {
      request = NetworkRequest.create().url(statusUrl);
    }

    @Override
    public Result<Void> call() {
      NetworkResponse response = request.execute();
      // Code 0 means the request itself went through; its JSON is then read by the rule.
      if (response.code() == 0) {
        JSONObject json = response.json();
        // A null json() gives code 185, which is neither 0 nor 3, so polling continues.
        return json != null ? inquiryRule.parseResult(json)
            : new Result<Void>(
                185,
                false,
                ResourceUtil.stringId("m4399_pay_status_processing_details"));
      } else {
        return new Result<Void>(
            Result.CODE_NETWORK_ERROR,
            false,
            ResourceUtil.stringId("m4399_pay_status_processing_details"));
      }
    }
  }
}
