/*
 * Static helpers for HTTPS requests, opening links, checking connectivity, registering the
 * device's push token and posting notifications. getGCMRegistrationToken saves a token in the
 * "Preferences" shared preferences on a background thread, clears the sent flag and calls
 * sendGCMRegID. sendGCMRegID starts a second thread that posts the token, device id, project id
 * and package name through sendHttpsPOSTRequest, whose form body comes from getPostQuery, and sets
 * the sent flag only on a "Success" reply. No method throws to its caller: each catches Exception
 * and logs it, string results fall back to empty and the network check falls back to false.
 */
package com.renmerex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

class Utilities
{
    private static String TAG = Utilities.class.getSimpleName();

    /**
     * Performs a GET (the connection's default method) and returns the whole body, but only for
     * HTTP 200. Being offline, any other status or any exception all give "", so callers cannot
     * tell these cases apart. An http: URL fails the cast to HttpsURLConnection and also ends in
     * "".
     */
    protected static String sendHTTPSRequest(String requestURL, Context ctx)
    {
        String responseTxt = "";

        try
        {
            if (Utilities.isNetworkAvailable(ctx))
            {
                Log.e(TAG, "Request URL: " + requestURL);

                HttpsURLConnection conn = (HttpsURLConnection) new URL(requestURL).openConnection();
                // getResponseCode is what actually opens the connection; unlike the POST helper,
                // no timeouts are set here.
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK)
                {
                    byte[] buffer = new byte[1024];
                    int noOfBytesRead;

                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream response = new ByteArrayOutputStream();

                    // Reads in 1024-byte chunks until read() returns -1 at end of stream, and
                    // decodes once at the end so that no character is split between two chunks.
                    while((noOfBytesRead = in.read(buffer, 0, buffer.length)) != -1)
                    {
                        response.write(buffer, 0, noOfBytesRead);
                    }
                    in.close();
                    // ByteArrayOutputStream.toString() decodes the bytes with the platform default
                    // charset.
                    responseTxt = response.toString();
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "sendHTTPSRequest()" + e.getMessage());
        }

        return responseTxt;
    }


    /**
     * Hands the URI to whatever activity handles ACTION_VIEW. If none does, the resulting
     * exception is logged and nothing is opened.
     */
    protected static void openURLInBrowser(String completeURL, Context ctx)
    {
        try
        {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(completeURL)));
        }
        catch (Exception e)
        {
            Log.e(TAG, "openURLInBrowser(): " + e.toString());
        }
    }

    protected static boolean isNetworkAvailable(Context ctx)
    {
        boolean isNetworkAvailable = false;

        try
        {
            ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // Counts a network that is still connecting as available, so a request made after a
            // true result can still fail.
            isNetworkAvailable = networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        catch (Exception e)
        {
            Log.e(TAG, "isNetworkAvailable(): " + e.toString());
        }

        return isNetworkAvailable;
    }

    /**
     * A non-empty token argument is stored as given; an empty or null one is replaced by
     * FirebaseInstanceId's current token. All work runs on a new thread, so the method returns
     * before anything is saved or sent.
     */
    protected static void getGCMRegistrationToken(final String token, final Context ctx)
    {
        try
        {
            Thread getTokenThread = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Both this method and sendGCMRegID use the "Preferences" file and the
                        // keys GcmRegID, IsGcmRegIDReceived and IsGcmRegIDSentToServer.
                        final SharedPreferences sharedPreferences = ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        if (!TextUtils.isEmpty(token))
                            editor.putString("GcmRegID", token);
                        else
                            editor.putString("GcmRegID", FirebaseInstanceId.getInstance().getToken());

                        editor.putBoolean("IsGcmRegIDReceived", true);
                        // Clearing the sent flag makes sendGCMRegID pass its check, so every
                        // stored token is posted again, even one equal to the previous token.
                        editor.putBoolean("IsGcmRegIDSentToServer", false);
                        // commit writes synchronously, which blocks only this background thread,
                        // and the flag is in place before sendGCMRegID reads it.
                        editor.commit();

                        sendGCMRegID(sharedPreferences, ctx);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "getGCMRegistrationToken(): " + e.toString(), e);
                    }
                }
            });
            getTokenThread.start();
        }
        catch (Exception e)
        {
            Log.e(TAG, "getGCMRegistrationToken(): " + e.toString(), e);
        }
    }

    /**
     * Returns at once when the stored flag says the token was already sent; otherwise the post
     * runs on its own thread.
     */
    private static void sendGCMRegID(final SharedPreferences preferences, final Context ctx)
    {
        try
        {
            if (!preferences.getBoolean("IsGcmRegIDSentToServer", false))
            {
                Thread gcmRegIDThread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            String regId = preferences.getString("GcmRegID", "");

                            LinkedHashMap<String, String> postParameters = new LinkedHashMap<>();
                            // LinkedHashMap keeps insertion order, so the body always lists name,
                            // email, regId, appid in that order. The "email" field carries the
                            // project_id string resource, not an address.
                            postParameters.put("name", Utilities.getUniqueDeviceID(ctx));
                            postParameters.put("email", ctx.getResources().getString(R.string.project_id));
                            postParameters.put("regId", regId);
                            postParameters.put("appid", ctx.getPackageName());

                            final String biolineResponse = Utilities.sendHttpsPOSTRequest("https://www.promo-host.example/registerappuser.php", postParameters);

                            Log.d(TAG, "gcmResponse: " + biolineResponse);

                            // Only an exact "Success" body sets the flag. Any other reply, or the
                            // "" returned on failure, leaves it false.
                            if (!TextUtils.isEmpty(biolineResponse) && biolineResponse.equals("Success"))
                            {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("IsGcmRegIDSentToServer", true);
                                editor.commit();
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "sendGCMRegID(): " + e.toString(), e);
                        }
                    }
                });
                gcmRegIDThread.start();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "sendGCMRegID(): " + e.toString(), e);
        }
    }


    /**
     * Returns Settings.Secure.ANDROID_ID. The result is "" if the lookup throws, and it may be
     * null if the setting is absent; getPostQuery sends a null value as empty.
     */
    protected static String getUniqueDeviceID(Context ctx)
    {
        String result = "";

        try
        {
            result = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            Log.e(TAG, "getUniqueDeviceID(): " + e.toString(), e);
        }

        return result;
    }

    /**
     * Sends the parameters as a UTF-8 form body with 20-second connect and read timeouts. The
     * writer is closed before the status is read, so the whole body has been sent. On any status
     * other than 200 the input stream stays null and "" is returned.
     */
    protected static String sendHttpsPOSTRequest(String requestURL, LinkedHashMap<String, String> postParameters)
    {
        String responseString = "";
        OutputStream outputStream;
        InputStream inputStream = null;

        try
        {
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(requestURL).openConnection();

            urlConnection.setReadTimeout(20000); // millis
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(20000); // millis
            urlConnection.setDoOutput(true);

            outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(getPostQuery(postParameters));
            writer.flush();
            writer.close();
            outputStream.close();

            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK)
                inputStream = urlConnection.getInputStream();

            if (inputStream != null)
            {
                byte[] buffer = new byte[1024];
                int noOfBytesRead;
                ByteArrayOutputStream response = new ByteArrayOutputStream();

                while ((noOfBytesRead = inputStream.read(buffer, 0, buffer.length)) != -1)
                    response.write(buffer, 0, noOfBytesRead);
                inputStream.close();
                responseString = response.toString();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "sendHttpsPOSTRequest(): " + e.toString(), e);
        }

        return responseString;
    }

    /**
     * Builds key=value pairs joined by "&", with every key and value URL-encoded. For example,
     * {name="a b", regId="x&y"} gives "name=a+b&regId=x%26y". If encoding throws partway, the
     * pairs built so far are returned.
     */
    private static String getPostQuery(LinkedHashMap<String, String> params)
    {
        StringBuilder result = new StringBuilder();

        try
        {
            boolean first = true;

            for (Map.Entry<String, String> entry: params.entrySet())
            {
                // The first flag keeps the result from starting with a "&".
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                // A null value, such as a device id that Settings does not have, is sent empty.
                result.append(URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "UTF-8"));
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "getPostQuery(): " + e.toString(), e);
        }

        return result.toString();
    }

    /**
     * Posts a notification that opens MainActivity with webURL in the "NotificationClickURL"
     * extra.
     */
    protected static void showNotification(Context ctx, String title, String desc, String webURL)
    {
        try
        {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx);
            // Picks the small-icon drawable by API level: one for Lollipop (API 21) and up,
            // another for older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_small_lollipop);
            else
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_small_pre_lollipop);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher));
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(desc);

            Intent notificationIntent = new Intent(ctx, MainActivity.class);
            notificationIntent.putExtra("NotificationClickURL", webURL);
            // Every call uses request code 0, and FLAG_CANCEL_CURRENT cancels the previous
            // PendingIntent, so only the latest notification's intent and URL stay valid.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // RingtoneManager can return null when no default notification sound is set; the
            // notification is then silent.
            if (notificationSoundURI != null)
                notificationBuilder.setSound(notificationSoundURI);

            notificationBuilder.setContentIntent(pendingIntent);

            Notification notification = notificationBuilder.build();
            // FLAG_AUTO_CANCEL dismisses the notification when the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every call uses the fixed id 1, so each new notification replaces the one already
            // shown instead of stacking.
            notificationManager.notify(1, notification);
        }
        catch (Exception e)
        {
            Log.e(TAG, "showNotification(): " + e, e);
        }
    }
}
