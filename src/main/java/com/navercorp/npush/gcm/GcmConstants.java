/*
 * Holds the names shared by the push code: the broadcast permission and intent actions for
 * messages and registration callbacks, the extra keys set on callback intents, and codes telling
 * which operation failed.
 */
package com.navercorp.npush.gcm;

public class GcmConstants {
	public static final String TAG = "NPUSH_GCM";
	
	public  static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    
    public static final String INTENT_FROM_GCM_IID = "com.google.android.gms.iid.InstanceID";
    
    
    /**
     * Intent's extra keys.
     */
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    /**
     * Boolean extra that is true on a callback for a deleted token and false on one for a newly
     * fetched token.
     */
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_BUNDLE = "gcm_bundle";
    public static final String EXTRA_FAIL_TYPE = "type";
    public static final String EXTRA_REGISTRATION_FAIL = "fail";
    public static final String EXTRA_EXCEPTION_MESSAGE = "exception";
    public static final String EXTRA_CONTENT = "content";
    
    /**
     * Int codes sent under EXTRA_FAIL_TYPE: REGISTER (0) marks a failed token fetch and UNREGISTER
     * (1) a failed delete.
     */
    public enum FailType {
    	DEFAULT			(-1),
    	REGISTER		(0),
    	UNREGISTER		(1);
    	    	
    	private final int value;
    	private FailType(int value) {
    		this.value = value;
    	}
    	public int getValue() {
    		return value;
    	}
    }
    
    public static final String RECEIVE_SERVICE_NAME = "com.navercorp.npush.gcm.GcmService";
    public static final String IID_SERVICE_NAME = "com.navercorp.npush.gcm.GcmInstanceIDService";
}
