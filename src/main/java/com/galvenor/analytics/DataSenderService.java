/*
 * Background service that uploads one analytics payload per intent over HttpURLConnection and
 * reports the outcome to the JPBXAnalytics singleton. It rebuilds the URL from the secured flag
 * and the scheme-less address in the extras, then writes the payload as the UTF-8 request body.
 * The upload counts as a success only when the server answers 200 and the body contains the
 * acknowledgement marker. For any intent that carries a payload, every other outcome, exceptions
 * included, reports failure, so the analytics side keeps the log for a later upload.
 */
package com.galvenor.analytics;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class DataSenderService extends IntentService {
	
	public DataSenderService(String name) {
		super(name);
	}
	/**
	 * Services need a public no-argument constructor for the system to create them; the name
	 * labels the worker thread.
	 */
	public DataSenderService()
	{
		super("DataSenderService");
	}


	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		// Intents without a payload extra are dropped without any callback to the analytics
		// object.
		if(intent != null)
		{
			String dataString =  intent.getStringExtra(DataSenderIntent.getDataKey());
			if(dataString != null)
			{
				HttpURLConnection conn = null;
				try
				{
					boolean isSecuredUrl = intent.getBooleanExtra(DataSenderIntent.getIsSecuredUrlKey(), false);
					String requestURL = intent.getStringExtra(DataSenderIntent.getRequestURLKey());
					int readTimeout = intent.getIntExtra(DataSenderIntent.getReadTimeOutKey(), 10000);
					int connectionTimeOut = intent.getIntExtra(DataSenderIntent.getConnectionTimeOutKey(), 15000);
					String sendMethod = intent.getStringExtra(DataSenderIntent.getSendMethodKey());

					String response = "";
		        	String surl="";
		    		if(isSecuredUrl)
		    		{
		    			surl += "https://";
		    		}
		    		else
		    		{
		    			surl+= "http://";
		    		}
		    		surl+=requestURL;
		            URL url = new URL(surl);
		            conn = (HttpURLConnection) url.openConnection();
		            conn.setDoInput(true);
		            // Output must be enabled before getOutputStream, since the payload travels as
		            // the request body.
		            conn.setDoOutput(true);
		            conn.setReadTimeout(readTimeout);
		            conn.setConnectTimeout(connectionTimeOut);
		            conn.setRequestMethod(sendMethod);
		            
		            OutputStream os = conn.getOutputStream();
		            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		            writer.write(dataString);

		
		            writer.flush();
		            // The body is finished before getResponseCode, which sends the request and
		            // waits for the status.
		            writer.close();
		            os.close();

		            int responseCode=conn.getResponseCode();
	
		            if (responseCode == HttpURLConnection.HTTP_OK) {
		                String line;
		                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
		                while ((line=br.readLine()) != null) 
		                {
		                    response+=line;
		                }
		                br.close();
		                // A 200 reply without this marker still falls through to the failure
		                // report.
		                if(response.contains("session_log_ok=true")) //success respond
		                {
		                	dataSent(true,dataString);
		                	return;
		                }
		            }
		            //if error
		            dataSent(false,dataString);
				}
				catch(Exception e)
				{
	                dataSent(false,dataString);
	                return;
				}
				finally
				{
					// Runs after every path, including the early returns on success and on
					// exception.
					if(conn != null) conn.disconnect();
				}
			}
		}
	}
	private void dataSent(boolean sendOk, String data) {
		JPBXAnalytics.getInstance().dataSent(sendOk, data);
	}
}
