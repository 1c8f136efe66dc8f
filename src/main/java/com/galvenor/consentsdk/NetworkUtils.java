/*
 * Answers two connectivity questions: whether Wi-Fi or mobile data is connected, and whether a URL
 * returns HTTP 200. checkConnectionTo combines both checks in a background AsyncTask and reports
 * the outcome to an iNetworkEventListener on the UI thread.
 */
package com.galvenor.consentsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkUtils {

    public static boolean isInternetOn(Context context) {

        ConnectivityManager connec = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);


        // Either NetworkInfo is null on a device without that network type, and that counts as not
        // connected.
        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean stateWifi = false;
        boolean stateMobile = false;

        if (wifi != null)
            stateWifi =  wifi.isConnected();

        if (mobile != null)
            stateMobile =  mobile.isConnected();


        // Returns true if at least one of the two is connected; other network types, such as
        // Ethernet, are not checked.
        if ( stateMobile || stateWifi ) {
            return true;
        }

        return false;

    }

    /**
     * A blocking call that must run off the main thread. Only status 200 counts. Any other status,
     * a malformed URL, or an I/O error (including the 30-second connect timeout) gives false. An
     * opened connection is disconnected in finally.
     */
    public static boolean webServerResponds(String surl )
    {
        URL url;
        HttpURLConnection urlc = null;
        try {
            url = new URL(surl);
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "Android Application: 1.0");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(30000);
            urlc.connect();
            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlc != null) urlc.disconnect();
        }
        return false;
    }






    /**
     * Returns at once; the result arrives later through the listener.
     */
    public static void checkConnectionTo(String url, Context context, iNetworkEventListener listener )
    {
        new CheckServer(url,context,listener).execute();
    }


    private static class CheckServer extends AsyncTask<Void,Void,Void>
    {
        /**
         * Stops doInBackground from running its check twice for one task.
         */
        private boolean running = false;
        private boolean result = false;
        private String url;
        private Context context;
        private iNetworkEventListener listener;

        public CheckServer(String url, Context c, iNetworkEventListener listener)
        {
            this.url =url;
            this.context = c;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground (Void... params)
        {
            if (!running)
            {
                running = true;

                // The cheap local check runs first, so no HTTP request is made when the device is
                // offline.
                if (isInternetOn(context) && webServerResponds(this.url))
                {
                    result = true;
                }
            }
            return null;
        }



        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread. Exactly one of the two callbacks is called,
            // unless the listener is null.
            if (listener != null && this.result)
            {
                listener.onNetworkConnectionDetected();
            }
            else if (listener != null) {
                listener.onNetworkDisconnected();
            }
        }


    }
}
