package com.tm.config;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.tm.corelib.ROContext;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;

import java.util.ArrayList;
import java.util.List;

/**
 * PermissionChecker checks the permissions of the application.
 */
public final class PermissionChecker {

    /** Defines the singleton instance. */
    protected static PermissionChecker instance = null;

    /** Whether the READ_CALL_LOG permission is granted. */
    private boolean callLogPermission = false;

    /** Whether the READ_PHONE_STATE permission is granted. */
    private boolean phoneStatePermission = false;

    /** Whether the WAKE_LOCK permission is granted. */
    private boolean wakeLockPermission = false;

    /** Whether the READ_LOGS permission is granted. */
    private boolean logsPermission = false;

    /** The required permissions. */
    private String[] requiredPermissions = null;

    /** The cached result. */
    private Boolean cachedResult = null;


    /**
     * Initializes the instance.
     */
    public static void init() {
        // Must run before any other static method, since all of them dereference instance. Calling
        // it again discards the cached result and the required list.
        instance = new PermissionChecker();
    }


    /**
     * Returns whether the READ_CALL_LOG permission is granted.
     *
     * @return True if the permission is granted, false otherwise
     */
    public static boolean hasCallLogPermission() {
        // Reflects the last checkPermissions run. It is false before the first run.
        return instance.callLogPermission;
    }


    /**
     * Returns whether the READ_PHONE_STATE permission is granted.
     *
     * @return True if the permission is granted, false otherwise
     */
    public static boolean hasPhoneStatePermission() {
        return instance.phoneStatePermission;
    }


    /**
     * Returns whether the READ_LOGS permission is granted.
     *
     * @return True if the permission is granted, false otherwise
     */
    public static boolean hasLogsPermission() {
        return instance.logsPermission;
    }


    /**
     * Performs a permission check and logs missing permissions. Below API level 23 a previous result is returned.
     * <p/>
     * Please note that the method can directly be used to preemptively check for required permissions.
     *
     * @param autoStart Flag to indicate whether the service is restarted if all required permissions are granted
     * @return True if all required permissions are granted, false otherwise
     */
    public static boolean checkPermissions(final boolean autoStart) {
        try {
            // Below API 23 permissions are granted at install time, so an earlier result is
            // reused. This includes a false stored after an exception.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && instance.cachedResult != null) {
                return instance.cachedResult;
            }

            final Context context = ROContext.getApplicationContext();

            // Store single permission check results for display purposes.
            instance.callLogPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
            instance.phoneStatePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            instance.wakeLockPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;
            try {
                // READ_LOGS is checked only on API 16 and below. Above that it always reports
                // false.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    instance.logsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_LOGS) == PackageManager.PERMISSION_GRANTED;
                } else {
                    instance.logsPermission = false;
                }
            } catch (final Exception e) {
                // Any exception from the check counts as not granted.
                instance.logsPermission = false;
            }

            // Get the required permissions and check them.
            final String[] requiredPermissions = instance.getRequiredPermissions();
            // The required list always has at least six entries, so the empty branch is not
            // reached with the current list.
            if (requiredPermissions != null && requiredPermissions.length > 0) {
                for (int i = 0; i < requiredPermissions.length; i++) {
                    final String requiredPermission = requiredPermissions[i];
                    // Stops at the first missing permission. The single results above are already
                    // updated.
                    if (ContextCompat.checkSelfPermission(context, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                        new StringBuilder("Permission check failed (API-level " + Build.VERSION.SDK_INT + "), missing " + requiredPermission + ".");
                        instance.cachedResult = false;
                        return false;
                    }
                }
                new StringBuilder("All permissions granted (API-level: " + Build.VERSION.SDK_INT + ").");

                // The service is restarted only when everything is granted, autoStart is set and
                // the service is stopped.
                if (autoStart) {
                    // Start the service.
                    if (TMService.isStopped()) {
                        TMService.restart();
                    }
                }

                // Cached so that devices below API 23 can skip the next check.
                instance.cachedResult = true;

                return true;
            } else {
                instance.cachedResult = false;
                return false;
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }

        // Reached only after an exception. The false result is cached, so below API 23 later calls
        // return false until init runs again.
        instance.cachedResult = false;
        return false;
    }


    /**
     * Performs a permission check and returns the list of missing permissions if any.
     *
     * @return The list of missing permissions
     */
    public static List<String> getMissingPermissions() {
        // The list is empty both when everything is granted and when the check throws.
        final List<String> permissions = new ArrayList<>();

        try {
            // Get the required permissions and check them.
            final String[] requiredPermissions = instance.getRequiredPermissions();
            if (requiredPermissions != null && requiredPermissions.length > 0) {
                // Get the application context.
                final Context context = ROContext.getApplicationContext();

                for (int i = 0; i < requiredPermissions.length; i++) {
                    final String requiredPermission = requiredPermissions[i];
                    if (ContextCompat.checkSelfPermission(context, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                        new StringBuilder("Permission check failed, missing " + requiredPermission + ".");
                        permissions.add(requiredPermission);
                    }
                }
            }
        } catch (final Exception e) {
            Monitor.logException(e);
        }

        return permissions;
    }


    /**
     * Returns the required permissions for the application.
     *
     * @return The required permissions
     */
    private String[] getRequiredPermissions() {
        // Built once per instance. Changes to FeatureFlags are not seen until init creates a new
        // instance.
        if (this.requiredPermissions != null) {
            return this.requiredPermissions;
        }

        final List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // READ_PHONE_STATE is required only when the flag is set. Otherwise checkManifest lists it
        // as optional.
        if (FeatureFlags.getPhoneStatePermission()) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        permissions.add(Manifest.permission.INTERNET);
        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);

        this.requiredPermissions = permissions.toArray(new String[permissions.size()]);
        return this.requiredPermissions;
    }


    /**
     * Appends information about the permissions.
     *
     * @param buffer The buffer to append the information to
     */
    public static void appendPermissionState(final StringBuilder buffer) {
        // A null buffer is ignored.
        if (buffer == null) {
            return;
        }

        try {
            final Context context = Monitor.getContext();
            final String applicationPackage = context.getPackageName();
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(applicationPackage, PackageManager.GET_PERMISSIONS);
            final String requestedPermissions[] = packageInfo.requestedPermissions;

            final StringBuilder permissions = new StringBuilder();
            // The sc values come from the last checkPermissions run, so they stay 0 until it has
            // run.
            permissions.append("permissions{" + "v{" + "1" + "}");
            permissions.append("scPhoneState{" + (instance.phoneStatePermission ? 1 : 0) + "}");
            permissions.append("scCallLog{" + (instance.callLogPermission ? 1 : 0) + "}");
            permissions.append("scLogs{" + (instance.logsPermission ? 1 : 0) + "}");
            permissions.append("scWakeLock{" + (instance.wakeLockPermission ? 1 : 0) + "}");
            if (requestedPermissions != null && requestedPermissions.length > 0) {
                // mfL counts every requested permission, including the skipped non-platform ones.
                // The index i is the position in the full array, so numbering can have gaps such
                // as mf0, mf2.
                permissions.append("mfL{" + requestedPermissions.length + "}");
                for (int i = 0; i < requestedPermissions.length; i++) {
                    final String requestedPermission = requestedPermissions[i];
                    if (!requestedPermission.startsWith("android.permission.")) {
                        continue;
                    }
                    // The prefix and any braces are removed so names cannot break the brace
                    // format, e.g. "android.permission.INTERNET" becomes "INTERNET".
                    final String permissionName = requestedPermission
                            .replace("android.permission.", "")
                            .replace("{", "").replace("}", "");
                    permissions.append("mf" + i + "{" + permissionName + "}");
                }
            }
            permissions.append("}");
            // Appended as one block only after everything is built, so a failure leaves buffer
            // untouched.
            buffer.append(permissions);
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }


    /**
     * Checks whether the application is debuggable.
     *
     * @return True if the flag debuggable is set in the application info, false otherwise
     */
    private static boolean isDebuggable() {
        try {
            // A missing context or application info counts as not debuggable.
            if (Monitor.getContext() == null) {
                return false;
            } else {
                final ApplicationInfo applicationInfo = Monitor.getContext().getApplicationInfo();
                if (applicationInfo == null) {
                    return false;
                } else {
                    return (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
                }
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
        return false;
    }


    /**
     * Checks whether the manifest permissions match the required dynamic permissions.
     *
     * @return True if all required permissions are registered in the manifest, false otherwise
     */
    public static boolean isManifestComplete() {
        // Only debuggable builds can fail. In other builds a missing permission is ignored and
        // true is returned. Any exception, such as a null context, returns false.
        try {
            final Context context = Monitor.getContext();
            final String applicationPackage = context.getPackageName();
            final PackageManager packageManager = context.getPackageManager();
            final boolean debuggable = isDebuggable();

            final PackageInfo packageInfo = packageManager.getPackageInfo(applicationPackage, PackageManager.GET_PERMISSIONS);
            final String requestedPermissions[] = packageInfo.requestedPermissions;

            final List<String> requestedPermissionsList = new ArrayList<>();
            if (requestedPermissions != null) {
                for (int i = 0; i < requestedPermissions.length; i++) {
                    requestedPermissionsList.add(requestedPermissions[i]);
                }
            }

            final String[] requiredPermissions = instance.getRequiredPermissions();
            for (int i = 0; i < requiredPermissions.length; i++) {
                final String requiredPermission = requiredPermissions[i];
                if (!requestedPermissionsList.contains(requiredPermission)) {
                    if (debuggable) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Checks the application manifest file, whether the mandatory permissions are registered in order to enable the SDK
     * functionalities.
     * <p/>
     * Please note that the registration of additional mandatory permissions is required in case the application will be
     * built against Android M (or above) in order to ask the user for runtime permissions.
     *
     * @return True if all mandatory permissions are registered, false otherwise
     */
    public static boolean checkManifest() {
        // Returns false if a debuggable build lacks a required permission, or on any exception.
        // Release builds pass the required check regardless.
        int targetSdkVersion = 0;
        boolean mandatoryPermissionsRegistered = false;
        try {
            mandatoryPermissionsRegistered = true;

            final Context context = Monitor.getContext();
            final String applicationPackage = context.getPackageName();
            final PackageManager packageManager = context.getPackageManager();
            final boolean debuggable = isDebuggable();

            final PackageInfo packageInfo = packageManager.getPackageInfo(applicationPackage, PackageManager.GET_PERMISSIONS);
            final String requestedPermissions[] = packageInfo.requestedPermissions;
            // Is 0 when application info is missing, and then the Android M hint below is not
            // logged.
            targetSdkVersion = (packageInfo.applicationInfo != null) ? packageInfo.applicationInfo.targetSdkVersion : 0;

            final List<String> requestedPermissionsList = new ArrayList<>();
            if (requestedPermissions != null) {
                for (int i = 0; i < requestedPermissions.length; i++) {
                    requestedPermissionsList.add(requestedPermissions[i]);
                }
            }

            final String[] requiredPermissions = instance.getRequiredPermissions();
            for (int i = 0; i < requiredPermissions.length; i++) {
                final String requiredPermission = requiredPermissions[i];
                if (!requestedPermissionsList.contains(requiredPermission)) {
                    if (debuggable) {
                        Log.e("RO.CoreLib", "Manifest permission check failed, permission " + requiredPermission + " is not registered in the application manifest file.");
                        mandatoryPermissionsRegistered = false;
                    }
                }
            }

            // These optional permissions only produce info logs in debuggable builds and never
            // change the result.
            final List<String> requiredRuntimePermissionsList = new ArrayList<>();
            requiredRuntimePermissionsList.add(Manifest.permission.WAKE_LOCK);
            // Listed here only when it is not already required through the feature flag.
            if (!FeatureFlags.getPhoneStatePermission()) {
                requiredRuntimePermissionsList.add(Manifest.permission.READ_PHONE_STATE);
            }
            requiredRuntimePermissionsList.add(Manifest.permission.READ_CALL_LOG);
            // GET_TASKS is listed only below API 21 and only when one of the app-related feature
            // flags is on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (FeatureFlags.getAppsBgtput() || FeatureFlags.getAppsInstalled() || FeatureFlags.getAppsUsage() || FeatureFlags.getDataAppsMobile() || FeatureFlags.getDataAppsWifi())) {
                requiredRuntimePermissionsList.add(Manifest.permission.GET_TASKS);
            }
            requiredRuntimePermissionsList.add(Manifest.permission.READ_LOGS);

            final String[] requiredRuntimePermissions = requiredRuntimePermissionsList.toArray(new String[requiredRuntimePermissionsList.size()]);
            for (int i = 0; i < requiredRuntimePermissions.length; i++) {
                final String requiredPermission = requiredRuntimePermissions[i];
                if (!requestedPermissionsList.contains(requiredPermission)) {
                    if (debuggable) {
                        if (requiredPermission.equals(Manifest.permission.WAKE_LOCK)) {
                            Log.i("RO.CoreLib", "Manifest permission check information: Permission " + requiredPermission + " is required if you use the speed test feature.");
                        } else {
                            Log.i("RO.CoreLib", "Manifest permission check information: Permission " + requiredPermission + " may enable further measurements on some Android versions.");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mandatoryPermissionsRegistered = false;
        }

        if (mandatoryPermissionsRegistered) {
            Log.i("RO.CoreLib", "Manifest permission check completed successfully, all mandatory permissions registered in the manifest file.");
            // Build.VERSION_CODES.M is API level 23, where runtime permission requests apply.
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                Log.i("RO.CoreLib", "Manifest permission check information: Please ensure asking the user for the required runtime permission groups if the application is build against Android M or later.");
            }
        } else {
            Log.e("RO.CoreLib", "Manifest permission check failed.");
        }

        return mandatoryPermissionsRegistered;
    }
}
