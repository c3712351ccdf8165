/*
 * Carries out three intent actions on the IntentService worker, all through the app-wide
 * ServerNotificationHub. "Notify" builds a notification from the extras NotificationHandler sets,
 * "Redirect" opens a tapped notification's link in a browser, and "Clear" forgets a category's
 * stored notifications when one is dismissed. Intents with no action or an unknown action are
 * ignored, as are all intents while the hub is null.
 */
package com.obmelio.android.tracker.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Browser;
import android.util.Log;

import com.obmelio.android.tracker.GlobalApplication;

public class ObmeLioServerNotificationService extends IntentService {

    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * service; onHandleIntent runs on the worker, and the hub posts its suppressed-mode toasts
     * through this handler.
     */
    Handler mainThreadHandler = null;

    public ObmeLioServerNotificationService() {
        super("ObmeLioServerNotificationService");
        mainThreadHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ServerNotificationHub notificationHub = GlobalApplication.get().getDeeplinkNotificationHub();
        if(intent != null && notificationHub != null && intent.getAction() != null && !intent.getAction().isEmpty()) {
            if(intent.getAction().equals("Clear")){
                String category = intent.getStringExtra("Category");
                if(category == null || category.isEmpty())
                    category = "General";

                // Dropping the stored list makes the next notification in this category start a
                // fresh list instead of an inbox of old lines.
                notificationHub.clearedCategory(category);
            }

            else if(intent.getAction().equals("Redirect")) {
                String url = intent.getStringExtra("Url");
                String category = intent.getStringExtra("Category");

                if(category == null || category.isEmpty())
                    category = "General";

                // The category is defaulted before this check, but nothing is cleared when the URL
                // is missing.
                if (url == null || url.isEmpty()) {
                    Log.e("GGSNotificationService", "Intent didn't contain necessary information to redirect user");
                    return;
                }

                Intent intentLaunchBrowser = new Intent(Intent.ACTION_VIEW);

                intentLaunchBrowser.setData(Uri.parse(url));
                intentLaunchBrowser.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                // A service has no activity task of its own, so the browser activity needs
                // NEW_TASK to be started from here.
                intentLaunchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Tapping forgets the category's stored list just as dismissing does, so the next
                // notification starts over.
                notificationHub.clearedCategory(category);
                startActivity(intentLaunchBrowser);
            }

            else if(intent.getAction().equals("Notify")){
                String title = intent.getStringExtra("Title");
                String url = intent.getStringExtra("Url");
                String message = intent.getStringExtra("Message");
                String category = intent.getStringExtra("Category");
                boolean unique = intent.getBooleanExtra("Unique", false);
                // These defaults cover what NotificationHandler leaves out: urgency 1 when no
                // whole number was given, and not unique when the extra is absent.
                int urgency = intent.getIntExtra("Urgency", 1);

                // A notification needs both a link to open and a message line; without either, the
                // intent is logged and dropped.
                if(url == null || url.isEmpty() || message == null || message.isEmpty()){
                    Log.e("GGSNotificationService", "Intent didn't contain necessary information to create notification");
                    return;
                }

                if(category == null || category.isEmpty())
                    category = "General";

                notificationHub.createNotification(mainThreadHandler, title, message, url, category, urgency, unique);
            }
        }
    }
}
