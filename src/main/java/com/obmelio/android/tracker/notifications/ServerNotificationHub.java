/*
 * Keeps, per category, the notifications shown since that category was last cleared, and posts one
 * Android notification per category that lists them. createNotification drops exact repeats, then
 * chooses channel, lights and vibration from the suppressed flag, the time since the last sounding
 * notification, and the urgency. It attaches a "Clear" delete intent and "Redirect" tap and action
 * intents aimed at ObmeLioServerNotificationService, which calls clearedCategory back. suppress
 * and unsuppress switch a mode where every notification uses the silent channel and a toast is
 * shown as well.
 */
package com.obmelio.android.tracker.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.obmelio.android.tracker.Constants;
import com.obmelio.android.tracker.R;
import com.obmelio.core.logging.ILogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ServerNotificationHub {

    /**
     * Supplies distinct PendingIntent request codes and the tags for unique notifications. Each
     * call to createNotification uses three values, or four for a unique one.
     */
    private AtomicInteger idCounter;
    private final Context context;
    private final ILogger logger;
    /**
     * Maps each category name to the notifications added since its last clear, in arrival order;
     * these lists supply the inbox lines.
     */
    private HashMap<String, ArrayList<NotificationModel>> storedNotifications;
    /**
     * Time of the last notification that played sound and vibration. It is null until the first
     * one, so the first is never throttled.
     */
    private Date lastBuzz;
    private boolean suppressed = false;

    public ServerNotificationHub(ILogger logger, Context context){
        this.logger = logger;
        this.context = context;
        idCounter = new AtomicInteger();
        storedNotifications = new HashMap<>();
        lastBuzz = null;
    }

    public void createNotification(Handler mainThreadHandler, final String title, final String text, final String link, String category, final int urgency, boolean unique){
        // Applies the same "General" default the service uses, so callers that skip it still group
        // the same way.
        if(category == null || category.isEmpty())
            category = "General";

        final NotificationModel newNotificationModel = new NotificationModel(title, text, link, urgency, unique);
        ArrayList<NotificationModel> existingNotifications = storedNotifications.get(category);

        if(existingNotifications == null)
            existingNotifications = new ArrayList<>();

        // The list is stored before the repeat check, so even a dropped repeat leaves its category
        // in the map.
        storedNotifications.put(category, existingNotifications);

        // Check if the event is already handled
        for(NotificationModel element : existingNotifications) {
            // A repeat has the same title, text and link, while urgency and uniqueness are not
            // compared. TextUtils.equals counts two nulls as equal. A repeat is neither stored nor
            // posted again.
            if (TextUtils.equals(element.title, newNotificationModel.title)
                    && TextUtils.equals(element.text, newNotificationModel.text)
                    && TextUtils.equals(element.link, newNotificationModel.link)) {
                return;
            }
        }

        existingNotifications.add(newNotificationModel);

        // An intent will be issued to handle clearing an entire group of messages if one of the notifications in that group gets removed by swiping
        Intent clearIntent = new Intent(context, ObmeLioServerNotificationService.class);
        clearIntent.setAction("Clear");
        clearIntent.putExtra("Category", category);

        // The delete intent sends "Clear" for this category, so dismissing the notification
        // forgets the stored list. Its own request code keeps another category's extra out of it.
        PendingIntent clearPendingIntent = PendingIntent.getService(context, idCounter.incrementAndGet(), clearIntent, PendingIntent.FLAG_ONE_SHOT);

        // Urgency 2 puts the "important" string before the category, 3 makes it bold with the
        // "urgent" string, and 1 or any other value shows the bare category.
        CharSequence summaryText = category;

        switch(urgency){
            case 2:
                summaryText = context.getString(R.string.important) + " " + category;
                break;
            case 3:
                summaryText =  Html.fromHtml("<strong>" + context.getString(R.string.urgent) + " " + category + "</strong>");
                break;
        }

        final Bitmap obmeLioIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder;

        // While suppressed, all notifications go out silently
        if(suppressed){
            builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_SILENT_CHANNEL_ID);
            builder.setLights(0x00FF00, 100,5000);
            builder.setVibrate(new long[] {0});
        }

        // If a notification is requested within five seconds of the last one that buzzed, silence the event
        else if (lastBuzz != null && (newNotificationModel.timestamp.getTime() - lastBuzz.getTime()) <= 5000) {
            builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_SILENT_CHANNEL_ID);
            builder.setLights(0x00FF00, 100,5000);
            builder.setVibrate(new long[] {0});
        }

        // Otherwise, raise urgency based on the value of the parameter, and assign the Ringtone and set the time of the most recent buzz
        else {
            if (urgency == 2) {
                builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_IMPORTANT_CHANNEL_ID);
                builder.setLights(0x00FF00, 200, 100);
                builder.setVibrate(new long[]{0, 200, 100, 200, 100, 200, 100, 400});
            } else if (urgency == 3) {
                builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_URGENT_CHANNEL_ID);
                builder.setLights(0x00FF00, 100, 2000);
                builder.setVibrate(new long[]{0, 600, 100, 600, 100, 600, 100, 600});
            } else {
                builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_NORMAL_CHANNEL_ID);
                builder.setLights(0x00FF00, 100, 5000);
                builder.setVibrate(new long[]{0, 200, 100, 200, 100, 200});
            }

            builder.setSound(defaultSound);
            // Only this branch moves lastBuzz, which is why the window counts from the last
            // audible notification.
            lastBuzz = new Date(newNotificationModel.timestamp.getTime());
        }


        builder.setAutoCancel(false)
                .setContentText(text)
                .setGroup(category)
                .setDeleteIntent(clearPendingIntent)
                .setContentTitle(title)
                .setLargeIcon(obmeLioIconBitmap);

        // If there are multiple notifications for this category, lets style the notification so it's all visible with the InboxStyle
        if(existingNotifications.size() > 1){
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            for(int i = 0; i < existingNotifications.size(); i++){
                NotificationModel model = existingNotifications.get(i);
                inboxStyle.addLine(model.text);
            }

            inboxStyle.setSummaryText(summaryText);

            String latestHeader = "<i>" + context.getString(R.string.latest) + ":</i> " + text;
            builder.setContentText(Html.fromHtml(latestHeader));
            builder.setStyle(inboxStyle);
            builder.setGroupSummary(true);
            builder.setNumber(existingNotifications.size());
        }

        else {
            builder.setContentInfo(summaryText);
        }

        // In suppressed mode the notification is still posted, silently, and a short toast repeats
        // the title with the same urgency prefix; the toast is posted to mainThreadHandler so it
        // runs on that handler's thread rather than the caller's.
        if (suppressed) {
            mainThreadHandler.post(new Runnable() {
                public void run() {
                    CharSequence textMsg;
                    switch(urgency){
                        case 2:
                            textMsg = context.getString(R.string.important) + ": " + title;
                            break;
                        case 3:
                            textMsg =  Html.fromHtml("<strong>" + context.getString(R.string.urgent) + ": " + title + "</strong>");
                            break;
                        default:
                            textMsg = title;
                    }

                    Toast notificationToast = Toast.makeText(context, textMsg, Toast.LENGTH_SHORT);
                    notificationToast.show();
                }
            });
        }

        // Pick the small icon by category
        if(category.toLowerCase().equals("dispatch")) {
            builder.setSmallIcon(R.drawable.ic_dispatch_icon);
        }
        else if(category.toLowerCase().equals("chat")){
            builder.setSmallIcon(R.drawable.ic_email_logs_icon);
        }
        else {
            builder.setSmallIcon(R.drawable.ic_notification_silhouette);
        }

        // Intent for PendingIntent
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One Redirect intent backs both the content tap and the action button. Each PendingIntent
        // gets its own request code, so one notification's Url and Category extras are not
        // overwritten by another's.
        Intent broadcastIntent = new Intent(context, ObmeLioServerNotificationService.class);
        broadcastIntent.setAction("Redirect");
        broadcastIntent.putExtra("Url", link);
        broadcastIntent.putExtra("Category", category);

        // PendingIntent used to redirect user when the notification is tapped
        PendingIntent pendingIntent =
                PendingIntent.getService(
                        context,
                        idCounter.incrementAndGet(),
                        broadcastIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Action button that also opens the link
        PendingIntent replyintent = PendingIntent.getService(context, idCounter.incrementAndGet(), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_sat_icon, "Open in ObmeLio Mobile", replyintent);

        // A unique notification gets a fresh numeric tag and stays separate. Otherwise the tag is
        // the category and the id is fixed, so each new notification in a category replaces the
        // one before, which is why the inbox repeats the earlier texts.
        notificationMgr.notify(
                (unique ? Integer.toString(idCounter.incrementAndGet()) :  category),
                Constants.DEEP_LINK_ID,
                builder.build());
    }

    /**
     * Called by the service on Clear and Redirect; removing a category that is not stored does
     * nothing.
     */
    public void clearedCategory(String category){
        storedNotifications.remove(category);
    }

    public void suppress(){
        suppressed = true;
    }

    public void unsuppress(){
        suppressed = false;
    }

    /**
     * Holds the values of one request; timestamp is taken at construction and feeds the
     * five-second buzz window.
     */
    public class NotificationModel {
        final public String title;
        final public String text;
        final public String link;
        final public int urgency;
        final public boolean unique;
        final public Date timestamp;

        public NotificationModel(String title, String text, String link, int urgency, boolean unique){
            this.title = title;
            this.text = text;
            this.link = link;
            this.urgency = urgency;
            this.unique = unique;

            timestamp = new Date();
        }
    }
}
