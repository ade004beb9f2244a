/*
 * Reads the service phone string from the pay config and either formats it for display, with each
 * comma replaced by a localized string, or passes the raw value to the system dialer as a tel:
 * URI.
 */
package cn.m4399.operate.recharge.help;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.ResourceUtil;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.recharge.RechargeManager;

public class HelpPhone {
    public static String getHelpPhone() {
        return getRawHelpPhone().replace(",", ResourceUtil.getString(ResourceUtil.stringId("m4399_pay_help_tel_forwarding")));
    }

    public static void dialHelpPhone(Activity activity) {
        String tel = String.format("tel:%s", getRawHelpPhone());
        AppUtils.startActivity(activity, new Intent(Intent.ACTION_DIAL, Uri.parse(tel)));
    }

    private static String getRawHelpPhone() {
        return RechargeManager.getInstance().getPayConfig().serviceTel;
    }
}
