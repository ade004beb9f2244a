/*
 * Builds and posts a system notification telling the user whether an order's goods were delivered,
 * using the order row's deliverState and commodity. notifyDelivery is the entry point: it takes
 * the current activity from OperateCore as the context, builds the notification and posts it
 * through NotificationManager. Android versions below O get a NotificationCompat notification with
 * default sound, vibration and lights plus the app icon as large icon. O and later first register
 * a low-importance channel keyed by the package name, then build through that channel. A
 * process-wide counter gives each notification both its badge number and its notify id.
 */
package cn.m4399.operate.recharge.order.history;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.SdkLog;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.AppUtils;

class DeliveryNotifier {

    /**
     * Incremented once per built notification and never reset, so it counts notifications built
     * since the process started; because it is also the notify id, later notifications are added
     * beside earlier ones instead of replacing them.
     */
    private static int badgeCount;

    /**
     * Returns the launcher icon resource id from the app's own ApplicationInfo, or 0 when the
     * package lookup throws NameNotFoundException.
     */
    private int getAppIcon(Context context) {
        int icon = 0;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
            icon = applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Picks the success or failure body template and fills it with the commodity name, with every
     * "+" replaced by the localized conjunction string; for example "A+B" becomes A, that string,
     * then B.
     */
    private String getContentText(String commodity, boolean delivered) {
        int text = ResUtil.stringId(
                delivered ? "m4399_pay_ntf_content_success_text" : "m4399_pay_ntf_content_failed_text"
        );
        String and = ResUtil.getString(ResUtil.stringId("m4399_pay_ntf_content_and"));
        return ResUtil.format(text, commodity.replace("+", and));
    }

    private String getTitleText(boolean delivered) {
        int title = ResUtil.stringId(
                delivered ? "m4399_pay_ntf_content_title_success" : "m4399_pay_ntf_content_title_failed"
        );
        return ResUtil.getString(title);
    }

    /**
     * Ticker text is the success or failure template filled with the name from the SDK config; on
     * O and later it also becomes the channel's visible name.
     */
    private String getTickerText(boolean delivered) {
        int ticker = ResUtil.stringId(
                delivered ? "m4399_pay_ntf_ticker_text_success" : "m4399_pay_ntf_ticker_text_failed"
        );
        String product = OperateCore.getInstance().getConfig().name;
        return ResUtil.format(ticker, product);
    }

    Notification buildNotification(Context context, OrderDbModel model) {
        // Only DELIVER_DONE counts as delivered; every other deliverState gets the failure title,
        // ticker and text.
        boolean delivered = model.deliverState == OrderDbModel.DELIVER_DONE;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(context, context.getPackageName())
                    .setTicker(getTickerText(delivered))
                    .setSmallIcon(ResUtil.drawableId("m4399_pay_small_ftnn_logo"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getAppIcon(context)))
                    .setContentTitle(getTitleText(delivered))
                    .setContentText(getContentText(model.commodity, delivered))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setNumber(++badgeCount)
                    .build();
        } else {
            // Channels only exist from O on, so they are created only in this branch.
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String packageName = context.getPackageName();
            // The channel id is the package name, the same id passed to the builder below, so the
            // notification is posted to this channel.
            manager.createNotificationChannel(
                    new NotificationChannel(
                            packageName, getTickerText(delivered),
                            NotificationManager.IMPORTANCE_LOW
                    )
            );
            // Unlike the older branch, this builder sets no ticker, large icon, defaults or
            // auto-cancel.
            return new Notification.Builder(context, packageName)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(ResUtil.drawableId("m4399_pay_small_ftnn_logo"))
                    .setContentTitle(getTitleText(delivered))
                    .setContentText(getContentText(model.commodity, delivered))
                    .setWhen(System.currentTimeMillis())
                    .setNumber(++badgeCount)
                    .build();
        }
    }

    /**
     * Needs a live activity because it is the context used both to build and to post; if it is not
     * alive, nothing is posted and only a warning is logged.
     */
    static void notifyDelivery(OrderDbModel model) {
        Activity activity = OperateCore.getInstance().getActivity();
        if (AppUtils.isAlive(activity)) {
            Notification notification = new DeliveryNotifier().buildNotification(activity, model);
            if (notification != null) {
                try {
                    NotificationManager manager = (NotificationManager) activity.getSystemService(
                            Context.NOTIFICATION_SERVICE
                    );
                    if (manager != null) {
                        // The badge number doubles as the notification id, which keeps ids
                        // distinct across calls in one process.
                        manager.notify(notification.number, notification);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The delivery outcome stays in the database; only the system notice is skipped here.
            SdkLog.warn("Notify delivering goods failed: Activity not valid");
        }
    }
}
