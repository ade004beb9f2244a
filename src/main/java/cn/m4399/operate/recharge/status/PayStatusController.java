/*
 * Holds the status of the running recharge as a mutable value: a code plus details, tips and an
 * inquiry link, each set through chained setters that return this instance.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.ResUtil;

/**
 * The status of the running recharge: its code, message (details), tips and inquiry URL.
 * Code 0 is success, -1 processing, 1 cancelled, 5 failed, 9 no status.
 */
public class PayStatusController {
    public int code;
    /**
     * Starts empty, so readers such as PayStatusFragment get text rather than null until details
     * are set.
     */
    public String message = "";
    private String tips = "";
    private String inquiryUrl = "";

    public PayStatusController(int code) {
        this.code = code;
    }

    /**
     * Resolves the resource to text and stores it as the message, as detailsText and setDetails
     * do.
     */
    public PayStatusController details(int resId) {
        return detailsText(ResUtil.getString(resId));
    }

    public PayStatusController detailsText(String text) {
        this.message = text;
        return this;
    }

    public PayStatusController setDetails(String text) {
        return detailsText(text);
    }

    public PayStatusController tips(int resId) {
        this.tips = ResUtil.getString(resId);
        return this;
    }

    public PayStatusController setStatus(int code) {
        this.code = code;
        return this;
    }

    public PayStatusController inquiryUrl(String url) {
        this.inquiryUrl = url;
        return this;
    }

    public String getInquiryUrl() {
        return inquiryUrl;
    }

    public String getTips() {
        return tips;
    }

    /**
     * Only code 0 counts as success; any other code, processing included, does not.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "PayStatus{" + code + ", " + message + '}';
    }
}
