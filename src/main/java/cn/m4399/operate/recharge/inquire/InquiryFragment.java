/*
 * Shows a waiting screen while an InquiryTask polls the server for the current order's payment
 * status, then stores the final code and message in the shared PayStatusController and switches to
 * PayStatusFragment. initView uses the task that initData creates, so it depends on initData
 * having returned true.
 */
package cn.m4399.operate.recharge.inquire;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.ResourceUtil;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayStatusController;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.component.progress.ProgressCircleAnimator;

public class InquiryFragment extends AbsFullScreenFragment implements ResultCallback<Void> {

  /**
   * Also the refresh period of the remaining-polls label.
   */
  private static final int POLL_INTERVAL_MS = 1000;

  private InquiryTask inquiryTask;

  private PayStatusController getStatusController() {
    return RechargeManager.getInstance().getRechargeStatus();
  }

  /**
   * The task delivers this on the main looper, so the view can be swapped here; status and details
   * go into the shared controller before the status page is shown.
   */
  @Override
  public void onResult(Result<Void> result) {
    // Update the pay status with the inquiry result.
    getStatusController().setStatus(result.code()).setDetails(result.message());

    // Show the pay status page.
    showFragment(new PayStatusFragment(), false);
  }

  @Override
  protected int getLayoutId() {
    return ResourceUtil.layoutId("m4399_pay_order_inquiry_fragment");
  }

  @Override
  protected boolean initData() {
    PayChannel channel = RechargeManager.getInstance().getCurrentOrder().getChannel();
    String inquiryUrl = getStatusController().getInquiryUrl();
    // The rule is chosen by payment channel id; an id with no mapped rule gives null, and then no
    // task is created.
    InquiryRule rule = InquiryRuleFactory.createRule(channel.id);
    if (rule != null && !TextUtils.isEmpty(inquiryUrl)) {
      // channel.timeout is passed as the number of polls; with one poll per second it roughly
      // bounds the wait in seconds, e.g. 30 allows at most 30 requests.
      inquiryTask = new InquiryTask(channel.timeout, inquiryUrl, rule, this);
    }
    return inquiryTask != null;
  }

  @Override
  protected void initView() {
    ImageView back = (ImageView) findView(ResourceUtil.viewId("m4399_nav_return"));
    // Back navigation is hidden here, and onBackPressed returns true to report the press as
    // handled.
    back.setVisibility(View.INVISIBLE);

    ProgressCircleAnimator.start(
        (ImageView) findView(ResourceUtil.viewId("m4399_progress_circle")),
        ResourceUtil.getColor(ResourceUtil.colorId("m4399_color_progress")),
        0);

    final TextView tips = (TextView) findView(ResourceUtil.viewId("m4399_pay_inquiry_tips"));
    // Delay 0 shows the count at once; the runnable then reposts itself every POLL_INTERVAL_MS
    // with the current remaining count, which falls by one per poll.
    tips.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            tips.setText(
                StringUtils.format(
                    ResourceUtil.stringId("m4399_pay_inquiry_tips_fmt"),
                    inquiryTask.getRemainingRetries()));
            tips.postDelayed(this, POLL_INTERVAL_MS);
          }
        },
        0);

    // Starts the first round; later rounds are chained by the task itself.
    inquiryTask.poll();
  }

  @Override
  public boolean onBackPressed() {
    return true;
  }
}
