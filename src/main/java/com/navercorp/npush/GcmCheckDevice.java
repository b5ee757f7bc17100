/*
 * Checks whether the device and this app's manifest meet the push requirements and reports the
 * result as one of the int codes declared below. gcmCheckDevice only tests the platform version
 * and whether a package is installed, while gcmCheckManifest runs a fixed chain of checks and
 * returns the code of the first one that fails: permission, protected receivers, receivers for two
 * actions, whitelisted services, services for two actions, and finally the intent service named by
 * GcmSettings. The private helpers check receivers and services the same way, by building an
 * intent limited to this package and comparing resolved class names with a whitelist.
 */
package com.navercorp.npush;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.navercorp.npush.gcm.GcmConstants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checker for device related
 */
public class GcmCheckDevice {
    /**
     * the error types when check manifest
     */
    protected static final int CHECK_SUCCESS = 0;
    /**
     * Codes returned by gcmCheckManifest; each names the check that failed first, and
     * CHECK_SUCCESS means every check passed.
     */
    protected static final int MANIFEST_EXCEPTION_PERMISSION = 1;
    protected static final int MANIFEST_EXCEPTION_RECEIVER = 2;
    protected static final int MANIFEST_EXCEPTION_INTENTSERVICE = 3;
    protected static final int MANIFEST_EXCEPTION_SERVICE = 4;
    /**
     * Returned by gcmCheckDevice, and passed on unchanged by GcmMessaging.checkManifest, when the
     * device is not supported.
     */
    protected static final int UNSUPPORTED_OPERATION_EXCEPTION = 5;

    private static final String GSF_PACKAGE = "com.google.android.gsf";

    /**
     * @param context : context
     * @return 0 : if support / 5 : if not support
     */
    public static int gcmCheckDevice(Context context) {
        int status = CHECK_SUCCESS;
        // Below FROYO the device is rejected without a lookup; at or above it, only a
        // NameNotFoundException from the lookup marks it unsupported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            PackageManager pm = context.getPackageManager();
            try {
                // Flags 0 and a discarded result: only whether the lookup throws matters.
                pm.getPackageInfo(GSF_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                status = UNSUPPORTED_OPERATION_EXCEPTION;
            }
        } else {
            status = UNSUPPORTED_OPERATION_EXCEPTION;
        }
        return status;
    }

    /**
     *
     * @param context : context
     * @return 0 if check success or error type
     */
    public static int gcmCheckManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Derived from the package name, e.g. "com.example.app" gives
        // "com.example.app.permission.C2D_MESSAGE".
        String permissionName = packageName + ".permission.C2D_MESSAGE";

        // Check if application has required permission
        try {
            // Only the existence of the permission is tested; the returned info is ignored.
            packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return MANIFEST_EXCEPTION_PERMISSION;
        }

        PackageInfo receiverInfo;

        // Check if app's package has the required BroadcastReceiver
        try {
            // GET_RECEIVERS is needed, or the receivers array is not filled in.
            receiverInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            // Should never not see the package if it is installed.
            return MANIFEST_EXCEPTION_RECEIVER;
        }

        ActivityInfo[] receivers = receiverInfo.receivers;
        if (receivers == null || receivers.length == 0) {
            return MANIFEST_EXCEPTION_RECEIVER;
        }

        GcmLogger.verbose("[GCMRegistrar] number of receivers for " + packageName + ": " + receivers.length);
        Set<String> allowedReceivers = new HashSet<>();
        // The whitelist holds the class names of receivers declared with the
        // PERMISSION_GCM_INTENTS permission; receivers without it are left out.
        for (ActivityInfo receiver : receivers) {
            if (GcmConstants.PERMISSION_GCM_INTENTS.equals(receiver.permission)) {
                allowedReceivers.add(receiver.name);
            }
        }

        // Fails even when receivers exist, if none of them carries that permission.
        if (allowedReceivers.isEmpty()) {
            return MANIFEST_EXCEPTION_RECEIVER;
        }

        // Check if all other requirements are met
        int result;
        // Registration callback is checked before message delivery. checkReceiver passes when
        // nothing resolves the action, so this only fails when a resolving receiver is outside the
        // whitelist.
        if ((result = checkReceiver(context, allowedReceivers, GcmConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK)) != CHECK_SUCCESS) {
            return result;
        }
        if ((result = checkReceiver(context, allowedReceivers, GcmConstants.INTENT_FROM_GCM_MESSAGE)) != CHECK_SUCCESS) {
            return result;
        }

        // check services
        PackageInfo serviceInfo;
        try {
            // A separate lookup with GET_SERVICES, since the earlier info was fetched only with
            // receivers.
            serviceInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            // Should never not see the package if it is installed.
            return MANIFEST_EXCEPTION_SERVICE;
        }

        ServiceInfo[] services = serviceInfo.services;
        if (services == null || services.length == 0) {
            return MANIFEST_EXCEPTION_SERVICE;
        }

        GcmLogger.verbose("[GCMRegistrar] number of services for " + packageName + ": " + services.length);
        Set<String> allowedServices = new HashSet<>();
        for (ServiceInfo service : services) {
            // Whitelisting is by exact fully qualified class name, matching either of two service
            // constants.
            if (GcmConstants.RECEIVE_SERVICE_NAME.equals(service.name) ||
                    GcmConstants.IID_SERVICE_NAME.equals(service.name)) {
                allowedServices.add(service.name);
            }
        }

        if (allowedServices.isEmpty()) {
            return MANIFEST_EXCEPTION_SERVICE;
        }

        // Same rules as the receiver checks, for the message action and then the IID action; an
        // action no service handles passes.
        if ((result = checkService(context, allowedServices, GcmConstants.INTENT_FROM_GCM_MESSAGE)) != CHECK_SUCCESS) {
            return result;
        }
        if ((result = checkService(context, allowedServices, GcmConstants.INTENT_FROM_GCM_IID)) != CHECK_SUCCESS) {
            return result;
        }

        // Check IntentService for normal mode
        return checkIntentService(context);
    }

    /**
     * @param context : context
     * @return status : 0 or MANIFEST_EXCEPTION_INTENTSERVICE
     */
    private static int checkIntentService(Context context) {
        int status = CHECK_SUCCESS;
        // With no stored name this is the package name plus ".GcmIntentService", e.g.
        // "com.example.app.GcmIntentService".
        String className = GcmSettings.getIntentServiceClassName(context);

        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        // The explicit class name makes the query match only that component, so an empty result
        // means the service is not declared.
        intent.setClassName(context.getPackageName(), className);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(intent, PackageManager.GET_INTENT_FILTERS);

        if (resolveInfo.isEmpty()) {
            status = MANIFEST_EXCEPTION_INTENTSERVICE;
        }

        return status;
    }

    /**
     * @param context         : context
     * @param allowedServices : white list set
     * @param action          : source action
     * @return status : 0 or MANIFEST_EXCEPTION_SERVICE
     */
    private static int checkService(Context context, Set<String> allowedServices, String action) {
        int status = CHECK_SUCCESS;
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        // setPackage keeps other apps' services out of the result.
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, PackageManager.GET_INTENT_FILTERS);
        // An empty result returns CHECK_SUCCESS; only services that do resolve must all be
        // whitelisted.
        if (!resolveInfos.isEmpty()) {
            GcmLogger.verbose("[GCMRegistrar] Found " + resolveInfos.size() + " services for action " + action);
            // make sure all resolvers are allowed
            for (ResolveInfo resolveInfo : resolveInfos) {
                String className = resolveInfo.serviceInfo.name;
                GcmLogger.verbose("[GCMRegistrar] Found service name : " + className);
                // The first service outside the whitelist sets the error and ends the loop.
                if (!allowedServices.contains(className)) {
                    status = MANIFEST_EXCEPTION_SERVICE;
                    break;
                }
            }
        }
        return status;
    }

    /**
     * @param context  : context
     * @param allowedReceivers : white list set
     * @param action   : source action
     * @return status : 0 or MANIFEST_EXCEPTION_RECEIVER
     */
    private static int checkReceiver(Context context, Set<String> allowedReceivers, String action) {
        int status = CHECK_SUCCESS;
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        // Mirrors checkService, but resolves broadcast receivers for the action.
        List<ResolveInfo> resolveInfos = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        if (!resolveInfos.isEmpty()) {
            GcmLogger.verbose("[GCMRegistrar] Found " + resolveInfos.size() + " receivers for action " + action);

            // make sure all resolvers are allowed
            for (ResolveInfo resolveInfo : resolveInfos) {
                // For receivers the class name comes from activityInfo, not serviceInfo.
                String className = resolveInfo.activityInfo.name;
                if (!allowedReceivers.contains(className)) {
                    status = MANIFEST_EXCEPTION_RECEIVER;
                    break;
                }
            }
        }
        return status;
    }
}
