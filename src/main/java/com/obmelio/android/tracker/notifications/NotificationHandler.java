/*
 * Turns a "_Notify" tracker command into a "Notify" intent and starts
 * ObmeLioServerNotificationService with it. doesHandleCommand picks commands by their action.
 * handle first checks the command and the server endpoint, then copies the title, message,
 * category, urgency and uniqueness extras, trying the named key before the numbered one. It builds
 * the link by appending the command's Url to the endpoint hostname and passing the result through
 * returnValidURL. Every false return happens before startService, so false always means no service
 * was started.
 */
package com.obmelio.android.tracker.notifications;

import android.content.Context;
import android.content.Intent;

import com.obmelio.android.tracker.R;
import com.obmelio.core.command.TrackerCommand;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.IServerContext;
import com.obmelio.core.network.ITrackerCommandHandler;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns "_Notify" tracker commands into a "Notify" intent for ObmeLioServerNotificationService.
 * The numbered keys "4" to "9" stand in for the named keys, and a named key always wins over its
 * numbered one.
 */
public class NotificationHandler implements ITrackerCommandHandler {

    private final String logTag = "NotificationHandler";
    private final Context appContext;
    private final ILogger logger;
    private final IServerContext serverContext;

    public NotificationHandler(ILogger logger, IServerContext serverContext, Context appContext) {
        this.logger = logger;
        this.serverContext = serverContext;
        this.appContext = appContext;
    }

    @Override
    public boolean doesHandleCommand(TrackerCommand command){
        // The action must match exactly, including case.
        return command.getAction().equals("_Notify");
    }

    @Override
    public boolean handle(TrackerCommand cmd){
        // Without an endpoint there is no hostname to put in front of the link, so the command is
        // dropped; the same log line is written for either cause.
        if(cmd == null || !serverContext.hasServerEndpoint()) {
            logger.wtf(logTag, "Notification command came in, but was null and tracker has no endpoint");
            return false;
        }

        Intent serviceIntent = new Intent(appContext, ObmeLioServerNotificationService.class);
        serviceIntent.setAction("Notify");

        // Title is the only text field where an empty value also falls through. An empty "Title"
        // tries "4", and if both are missing or empty the app's default notification title is
        // used, so the intent always carries a title.
        if(cmd.getParameter("Title") != null && !cmd.getParameter("Title").equals(""))
            serviceIntent.putExtra("Title", cmd.getParameter("Title"));
        else if(cmd.getParameter("4") != null && !cmd.getParameter("4").equals(""))
            serviceIntent.putExtra("Title", cmd.getParameter("4"));
        else
            serviceIntent.putExtra("Title", appContext.getString(R.string.notification_title));

        // Unlike the title, the URL has no default. An empty Url still counts as present and is
        // appended as it is, which leaves just the hostname.
        String urlParameter = null;

        if(cmd.getParameter("Url") != null)
            urlParameter = cmd.getParameter("Url");
        else if(cmd.getParameter("5") != null)
            urlParameter = cmd.getParameter("5");

        if(urlParameter == null) {
            logger.v(logTag, "No notification URL was provided.");
            return false;
        }

        String uri = returnValidURL(serverContext.getServerEndpoint().getHostname() + urlParameter);

        if(uri == null) {
            logger.v(logTag, "Notification URL could not be parsed into valid Url.");
            return false;
        }

        serviceIntent.putExtra("Url", uri);

        // Message is optional here, but the service drops a Notify intent that has no non-empty
        // message, so a command with neither key starts the service yet shows nothing.
        if(cmd.getParameter("Message") != null)
            serviceIntent.putExtra("Message", cmd.getParameter("Message"));
        else if(cmd.getParameter("6") != null)
            serviceIntent.putExtra("Message", cmd.getParameter("6"));

        // A missing category is left unset, and the service then uses "General".
        if(cmd.getParameter("Category") != null)
            serviceIntent.putExtra("Category", cmd.getParameter("Category"));
        else if(cmd.getParameter("7") != null)
            serviceIntent.putExtra("Category", cmd.getParameter("7"));

        // When neither key is present, or the value is not a whole number, no extra is set and the
        // service falls back to urgency 1.
        try {
            if(cmd.getParameter("Urgency") != null)
                serviceIntent.putExtra("Urgency", Integer.parseInt(cmd.getParameter("Urgency")));
            else if(cmd.getParameter("8") != null)
                serviceIntent.putExtra("Urgency", Integer.parseInt(cmd.getParameter("8")));
        } catch (NumberFormatException e) {
            logger.v(logTag, "Notification urgency is not a whole number.");
        }

        // Boolean.parseBoolean is true only for "true" in any letter case, so "1" or "yes" give
        // false; when neither key is present, false is set explicitly.
        if(cmd.getParameter("Unique") != null)
            serviceIntent.putExtra("Unique", Boolean.parseBoolean(cmd.getParameter("Unique")));
        else if(cmd.getParameter("9") != null)
            serviceIntent.putExtra("Unique", Boolean.parseBoolean(cmd.getParameter("9")));
        else
            serviceIntent.putExtra("Unique", false);

        logger.v(logTag, "Routed notification '"+ cmd.getParameter("Message") + "' to '"+ cmd.getParameter("Url") +"'");

        // The intent is handled later on the service's worker thread, so true means it was handed
        // over, not that a notification is already showing.
        appContext.startService(serviceIntent);

        return true;
    }

    private String returnValidURL(String uri){
        if(!uri.contains("http://") && !uri.contains("https://"))
            uri = "http://" + uri;

        try {
            URL returnURL = new URL(uri);
            return returnURL.toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
