/*
 * Downloads one video from a URL into a uniquely named .mp4 in the app's download folder while a
 * notification shows progress. onPreExecute, on the UI thread, creates the target file through
 * StorageHelper and builds a notification with a cancel action; doInBackground streams the HTTP
 * body into that file and updates the notification; onPostExecute passes the result to showResult,
 * which posts a success or failure notification. The steps share filePath, builder and
 * notificationManager, and id serves as notification id, channel suffix and cancel PendingIntent
 * request code.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.dravato.datota.animetv.activities.DownloadAnimeActivity;
import com.dravato.datota.animetv.downloads.NotificationReceiver;
import com.otakuteam.animevietsub.R;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoDownloadTask extends AsyncTask<Void, Integer, String> {
    private Context context;
    private Notification.Builder builder;
    private String title;
    private String url;
    private int id;
    /**
     * Starts empty and is set in onPreExecute to the file that doInBackground writes and
     * showResult scans or deletes.
     */
    private String filePath = "";
    private NotificationManager notificationManager;

    public VideoDownloadTask(Context context, int id, String title, String url){
        this.context = context;
        this.id = id;
        this.title = title;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try{
            // Runs on the UI thread before doInBackground, so the file path exists before the
            // background step opens it for writing.
            filePath = StorageHelper.getInstance(context).createUniqueFile(title,".mp4").getPath();
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels are keyed by task id, so each download gets its own channel; the channel
            // API exists only from Android O on.
            String channelId = "Channel-" + id;
            String channelName = "Channel-" + title;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationChannel channel = new NotificationChannel(channelId, channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(context);

            // Cancel broadcast for NotificationReceiver, carrying the id, title and file path it
            // needs for this particular download.
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.putExtra("title",title);
            intent.putExtra("pathVideo",filePath);
            intent.setAction("com.dravato.datota.animetv.CANCEL_ACTION");
            intent.setClass(context, NotificationReceiver.class);
            // Titles over 15 characters are cut, e.g. "Naruto Shippuden Episode 1" becomes "Naruto
            // Shippude..."; a null or empty title leaves an empty string.
            String shortTitle = "";
            if(title != null && !title.isEmpty()){
                shortTitle = title.length() > 15 ? title.substring(0, 15) + "..." : title;
            }
            // Using id as the broadcast request code keeps each download's cancel PendingIntent
            // distinct, and FLAG_UPDATE_CURRENT refreshes its extras if one with that code already
            // exists.
            builder.setSmallIcon(R.drawable.logo_2018_2)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_2018_2))
                    .setContentTitle(shortTitle)
                    .setContentText("Tải về")
                    .setPriority(Notification.PRIORITY_MAX)
                    .addAction(R.drawable.ic_notification_cancel, "Hủy", PendingIntent.getBroadcast
                            (context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                builder.setChannelId(channelId);
            }
        }catch (Exception ex){
            // A failure here leaves filePath, builder or notificationManager unset, and their
            // later use in doInBackground throws inside its try, which then returns null.
            ex.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            URL downloadUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            try {
            connection.connect();
            // getContentLength returns -1 when the server sends no length header.
            int fileSize = connection.getContentLength();
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            try {
            OutputStream outputStream =  new FileOutputStream(filePath);
            try {
            // Copies in 8 KB chunks; read returns -1 only at end of stream.
            byte buffer[] = new byte[8192];
            int count = 0;
            long total = 0;
            int i = 0;
            while ((count = inputStream.read(buffer)) != -1){
                total += count;
                outputStream.write(buffer, 0, count);
                // Counts chunks since the last update, so the check below fires on the sixth chunk
                // and then resets the counter.
                i++;
                // refresh the progress notification every few chunks
                if(i > 5){
                    // total is a long, so total * 100 cannot overflow, e.g. 50,000,000 * 100 /
                    // 200,000,000 = 25. With fileSize 0 this throws ArithmeticException, and the
                    // catch below returns null.
                    int progress = (int) (total * 100 / fileSize);
                    builder.setProgress(100, progress , false);
                    builder.setContentText("Đang tải "+ progress +"%");
                    notificationManager.notify(id, builder.build());
                    i = 0;
                }
                // Cancellation is checked after each chunk is written; breaking out still runs the
                // flush and all finally blocks, and AsyncTask then calls onCancelled rather than
                // onPostExecute.
                if(isCancelled()){
                    break;
                }
            }
            outputStream.flush();
            } finally {
                outputStream.close();
            }
            } finally {
                inputStream.close();
            }
            } finally {
                connection.disconnect();
            }
            // Reached only when every stream closed without exception; any exception anywhere in
            // the download skips this and yields null.
            return "OK";
        }catch (Exception ex){
            Log.e("DATOTA", "ERROR: "+ ex.toString());
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    /**
     * After cancel, AsyncTask calls this instead of onPostExecute, so showResult does not run and
     * no result notification is posted.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    protected void showResult(String result) {
        super.onPostExecute(result);
        try{
            // Fetches the manager again when onPreExecute failed before assigning it.
            if(notificationManager == null){
                notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String channelId = "Channel-" + id;
            String channelName = "Channel-" + title;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationChannel channel = new NotificationChannel(channelId, channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            // A fresh builder drops the progress bar and cancel action; posting under the same id
            // replaces the progress notification.
            builder = new Notification.Builder(context);
            // Tapping the result opens DownloadAnimeActivity; this PendingIntent uses request code
            // 0 for every download.
            builder.setSmallIcon(R.drawable.logo_2018_2)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_2018_2))
                    .setContentTitle(title)
                    .setContentText("Tải về")
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, DownloadAnimeActivity.class),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                builder.setChannelId(channelId);
            }
            // Only the "OK" string from doInBackground is non-null, so any other outcome takes the
            // failure branch.
            if (result != null ) {
                builder.setContentText("Tải về thành công");
                builder.setProgress(0,0,false);
                notificationManager.notify(id, builder.build());
                Toast.makeText(context, "Tải về " + title + " thành công", Toast.LENGTH_SHORT).show();
                // Asks the media scanner to index the finished file so media apps can list it.
                MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
            } else {
                builder.setContentText("Tải về thất bại");
                builder.setProgress(0,0,false);
                notificationManager.notify(id, builder.build());
                Toast.makeText(context, "Tải về thất bại" , Toast.LENGTH_SHORT).show();
                // Deletes the partly written file so the failed download leaves nothing in the
                // folder.
                StorageHelper.deleteFile(filePath);
            }
        }catch (Exception ex){
        }
    }
}
