/*
 * Fetches, stores and deletes a push token through InstanceID, and reports each outcome to the
 * app's intent service. Both token operations run on an AsyncTask. They share one private
 * preferences file that holds the sender id and the token, read and written through getGcmData and
 * setGcmData. A fetch saves the sender id, then the token, then sends a registration-callback
 * intent that carries the token. A delete reads both stored values, deletes the token and sends
 * the same action marked unregistered. On any exception, either task instead sends that action
 * with a fail flag, the exception message and a FailType code.
 */
package com.navercorp.npush.gcm;

import static com.navercorp.npush.gcm.GcmConstants.EXTRA_EXCEPTION_MESSAGE;
import static com.navercorp.npush.gcm.GcmConstants.EXTRA_FAIL_TYPE;
import static com.navercorp.npush.gcm.GcmConstants.EXTRA_REGISTRATION_FAIL;
import static com.navercorp.npush.gcm.GcmConstants.EXTRA_REGISTRATION_ID;
import static com.navercorp.npush.gcm.GcmConstants.EXTRA_UNREGISTERED;
import static com.navercorp.npush.gcm.GcmConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.navercorp.npush.GcmBaseIntentService;
import com.navercorp.npush.GcmLogger;
import com.navercorp.npush.GcmSettings;
import com.navercorp.npush.gcm.GcmConstants.FailType;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GcmInstanceHelper {
	protected static final String PREF_NAME_GCM = "com.nhn.android.gcm";
	
	/**
	 * Shared Preferences;
	 */
	protected static final String PREF_SENDERID_GCM = "senderId"; 
	protected static final String PREF_TOKEN_GCM = "gcmRegId"; 
	
	protected static final String UPSTREAM = "@gcm.googleapis.com";
	/**
	 * Counter shared by every upstreamMessage call, so ids keep rising across calls; the first
	 * message gets id 1.
	 */
	protected static AtomicInteger msgId = new AtomicInteger();
	    	
	/**
	 * Returns null when the key was never written or has been removed.
	 */
	protected static String getGcmData(final Context context, final String key) {
    	SharedPreferences gcmPrefs =
                context.getSharedPreferences(PREF_NAME_GCM, Context.MODE_PRIVATE);
        return gcmPrefs.getString(key, null);
    }
	
    /**
     * A null value removes the key instead of storing it. commit writes synchronously and returns
     * whether the write succeeded.
     */
    protected static boolean setGcmData(final Context context, final String key, final String value) {
        SharedPreferences gcmPrefs =
        		context.getSharedPreferences(PREF_NAME_GCM, Context.MODE_PRIVATE);

    	if (value == null) {
    		return gcmPrefs.edit().remove(key).commit(); 
    	} else {
    		return gcmPrefs.edit().putString(key, value).commit();
    	}
    }
    
    public static String getGcmSenderId(final Context context) {
    	return getGcmData(context, PREF_SENDERID_GCM);
    }
    
    public static String getGcmRegistrationId(final Context context) {
    	return getGcmData(context, PREF_TOKEN_GCM);
    }
    
    /**
     * Hands the intent to GcmBaseIntentService, aimed at the service class name that GcmSettings
     * returns for this context.
     */
    protected static void runIntentService(final Context context, final Intent intent) {
    	GcmBaseIntentService.runIntentInService(context, intent, GcmSettings.getIntentServiceClassName(context));
    }
    
    /** 
     * Deprecated message send 
     */
    @Deprecated
    public void upstreamMessage(final Context context, final Bundle data) {
    	// Sends on a background thread, then logs on the main thread either the sent data as JSON
    	// or the error text.
    	new AsyncTask<Void, Void, String>() {
    		@Override
    		protected String doInBackground(Void... params) {
    			String msg = "";
    			JSONObject jsonMsg = new JSONObject();
    			try {
    				// The id is taken before sending, so a send that throws still uses up an id.
    				String id = Integer.toString(msgId.incrementAndGet());
    				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    				// Addressed to the stored sender id followed by the upstream suffix.
    				gcm.send(getGcmData(context, PREF_SENDERID_GCM) + UPSTREAM, id, data);
    				
    				// Built only after send returns without throwing, so the logged JSON shows
    				// data that was handed to send; every value is read as a string.
    				for (String key : data.keySet()) {
    					jsonMsg.put(key, data.getString(key));
    				}
    				msg = jsonMsg.toString();
                } catch (Exception ex) {
                    msg = "Error : " + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                GcmLogger.i(msg);
            }
        }.execute();
    }

    
    /**
     * Async call to retrieve a gcm token or error on google play services.
     * 
     * result will be delivered to the intent service. 
     * <p/> if there are error on play service it will pass error reason and exception. 
     * (use {GcmConstants.FailType})
     * <p/> if success to retrieve token it will pass the token. (EXTRA_REGISTRATION_ID)
     */
	public static void getGcmTokenInBackground(final Context context, final String senderId) {
		new AsyncTask<Void, Void, Void>() {
			@Override
            protected Void doInBackground(Void... param) {
			    // The sender id is saved before getToken, so it stays stored even if the fetch
			    // fails; onTokenRefresh reads it from there to fetch again.
			    try {
			    	// TODO we have to check project number is changed or not.
			    	
			    	// set senderId
			    	setGcmData(context, PREF_SENDERID_GCM, senderId);
			    	// get token
			    	String regId = InstanceID.getInstance(context).getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			    	// TODO we have to check regId is changed or not.
			    	
			    	GcmLogger.i("registration succeeded.\nsenderId: " + senderId + "\ntoken: " + regId);
			    	
			    	// set regrId
			    	setGcmData(context, PREF_TOKEN_GCM, regId);
			    	
			    	// deliver succeed message.
			    	Intent successIntent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
                    // The token travels under EXTRA_REGISTRATION_ID with unregistered set to
                    // false, so the receiving service can tell a new token from a deletion.
                    successIntent.putExtra(EXTRA_REGISTRATION_ID, regId);
                    successIntent.putExtra(EXTRA_UNREGISTERED, false);
                    GcmInstanceHelper.runIntentService(context, successIntent);
			    } catch (Exception e) {
			    	// Any exception from storing or fetching lands here. The stored token is
			    	// written only after getToken returns, so a failed fetch leaves the previous
			    	// token in place.
			    	GcmLogger.e("registration failed.\nsenderId: " + senderId + "\n" + "error: " + e.getMessage());
			    	
			    	// TODO Remove prefer data if regID get failed. 
			    	
			    	Intent errorIntent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
                    errorIntent.putExtra(EXTRA_REGISTRATION_FAIL, true);
                    errorIntent.putExtra(EXTRA_EXCEPTION_MESSAGE, e.getMessage());
                    // Code 0 tells the receiver that the fetch failed.
                    errorIntent.putExtra(EXTRA_FAIL_TYPE, FailType.REGISTER.getValue());
                 
                    GcmInstanceHelper.runIntentService(context, errorIntent);
			    }
			    return null;

			}
        }.execute();
	}
	
	public static void deleteGcmTokeInBackground(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
            protected Void doInBackground(Void... params) {
				// Read outside the try so the failure log can also name the sender id; it is null
				// if none was stored.
				String senderId = getGcmData(context, PREF_SENDERID_GCM);
				try {
			    	// Read before deleting so the success callback can report which token was
			    	// removed.
			    	String regrId = getGcmData(context, PREF_TOKEN_GCM);

			    	InstanceID.getInstance(context).deleteToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			    	// Cleared only once the delete succeeded, so a failed one keeps the token.
			    	setGcmData(context, PREF_TOKEN_GCM, "");
			    	
			    	GcmLogger.i("delete token succeeded.\n" + "senderId: " + senderId);
			    	
			    	// deliver succeed message.
			    	Intent successIntent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
                    // The callback reuses the registration action but sets unregistered to true
                    // and carries the old token.
                    successIntent.putExtra(EXTRA_REGISTRATION_ID, regrId);
                    successIntent.putExtra(EXTRA_UNREGISTERED, true);             
                    GcmInstanceHelper.runIntentService(context, successIntent);
			    } catch (Exception e) {
			    	GcmLogger.e("remove token failed.\nsenderId: " + senderId + "\n" + "error: " + e.getMessage());
			    	
			    	Intent errorIntent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
                    errorIntent.putExtra(EXTRA_REGISTRATION_FAIL, true);
                    errorIntent.putExtra(EXTRA_EXCEPTION_MESSAGE, e.getMessage());
                    // Code 1 separates a failed delete from a failed fetch, which sends the same
                    // action.
                    errorIntent.putExtra(EXTRA_FAIL_TYPE, FailType.UNREGISTER.getValue());
                 
                    GcmInstanceHelper.runIntentService(context, errorIntent);
			    }
			    return null;

			}
        }.execute();
	}	
}
