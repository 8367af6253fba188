/*
 * Fetches a notice from the API in the background and shows it in a dialog. The constructor builds
 * a fixed query string describing the device and app. doInBackground appends the stored
 * notification id to the request path, parses the JSON reply into a Notification, and saves that
 * notice's id so the next request sends it. The overlay and progress bar passed in are shown and
 * hidden by BaseAsyncTask, which is told no task follows.
 */
package com.galtetor.wikimind.task;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.galtetor.wikimind.model.FolderNode;
import com.galtetor.wikimind.model.Notification;
import com.galtetor.wikimind.model.WikiMindConfig;
import com.galtetor.wikimind.util.ApiRequestHandler;
import com.galtetor.wikimind.util.DeviceUtil;
import com.galtetor.wikimind.util.NoticeDialogHelper;

import java.lang.reflect.Type;
import java.util.Date;

public class NoticeTask extends BaseAsyncTask<String, Integer, Notification> {
    private static String LOGTAG = "NoticeTask";
    /**
     * The stored notification id is appended to this path on every request.
     */
    private static String URL = "/galtetor/notification/after/";

    private Activity activity = null;
    private NoticeTaskListener listener = null;
    private String paramStr = "";

    public NoticeTask(Activity activity, View background, ProgressBar progressbar, NoticeTaskListener listener) {
        super(background, progressbar);
        this.activity = activity;
        this.listener = listener;

        String packageName = activity.getApplicationContext().getPackageName();
        // Values are joined without URL encoding. If any lookup throws, paramStr keeps the pairs
        // built so far, usually ending in "&".
        try {
            paramStr += "deviceId=" + DeviceUtil.getDeviceUUID(activity) + "&";
            paramStr += "service=" + packageName + "&";
            paramStr += "appVersion=" + activity.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionCode + "&";
            paramStr += "os=android&";
            paramStr += "osVersion=" + Build.VERSION.RELEASE + "&";
            paramStr += "locale=" + activity.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Notification doInBackground(String... params) {
        Notification notification = null;
        try {
            String apiResult = ApiRequestHandler.requestService(NoticeTask.URL + WikiMindConfig.getInstance().getNotificationId(), "GET", null, this.paramStr, null);

            GsonBuilder builder = new GsonBuilder();
            // Dates in the reply are JSON numbers, read as milliseconds since the epoch.
            builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    return new Date(json.getAsJsonPrimitive().getAsLong());
                }
            });
            Gson gson = builder.create();
            // An empty reply makes fromJson return null, so the getId call below throws; that is
            // caught and the task yields null.
            notification = gson.fromJson(apiResult, Notification.class);

            // The id is saved before the dialog is shown, so the notice counts as seen even if
            // showing it fails.
            WikiMindConfig.getInstance().setNotificationId(notification.getId());
            WikiMindConfig.getInstance().savePreferences();

        } catch (Exception e) {
            e.printStackTrace();
            notification = null;
        }

        return notification;
    }

    @Override
    protected void onPostExecute(Notification notification) {
        // super runs first, so the overlay is hidden before the dialog opens.
        super.onPostExecute(notification);
        if (null != notification) {
            NoticeDialogHelper.showNoticeDialog(this.activity, notification);
        }
    }

    public interface NoticeTaskListener {
        void onNoticeSuccess(FolderNode currentFolder);
    }
}
