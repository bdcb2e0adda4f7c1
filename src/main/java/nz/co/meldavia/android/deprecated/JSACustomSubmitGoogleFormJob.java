/*
 * Assembles a row of values for a form submission and hands it to the inherited submitForm. The
 * row holds the app's package name, its version name, a pipe-joined device summary and, only with
 * READ_PHONE_STATE granted, the device id, followed by the caller's form values. The row is stored
 * in the bundle under "row_values" before delegating. execute simply routes into the same path.
 */
package nz.co.meldavia.android.deprecated;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.job.JSASubmitGoogleFormJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;

@Deprecated
public abstract class JSACustomSubmitGoogleFormJob extends JSASubmitGoogleFormJob
{
    @Override
    public Object execute(Context context, Bundle bundle, Handler handler) throws Exception
    {
        return submitForm(context, bundle, handler);
    }

    @Override
    public Result submitForm(Context context, Bundle bundle, Handler handler) throws Exception
    {
        // Requires a String array under "form_values"; a missing entry gives null and is rejected
        // here.
        String[] formValues = (String[])bundle.getSerializable("form_values");
        if(formValues == null)
            throw new IllegalArgumentException();

        List<String> rowValues = new ArrayList();
        rowValues.add(context.getPackageName());

        String appVersion = "unknown";
        // If the package lookup fails, the version column keeps the "unknown" placeholder rather
        // than aborting the submission.
        try{appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;}catch(PackageManager.NameNotFoundException e){}
        rowValues.add(appVersion);

        rowValues.add(JSACustomSubmitGoogleFormJob.deviceInfo());

        boolean permissionGranted = context.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE
                ,context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        // Without the permission the device id column is skipped, so every form value shifts one
        // position left in the row.
        if(permissionGranted)
            rowValues.add(JSADeviceUtil.getDeviceId(context));

        rowValues.addAll(JSAArrayUtil.toList(formValues));

        // The list is converted to a String array so it can travel through the bundle as a
        // Serializable.
        bundle.putSerializable("row_values", JSAArrayUtil.toTypedArray(rowValues, String.class));
        return super.submitForm(context, bundle, handler);
    }

    /**
     * Returns multi-chained result of android.os.Build values
     *
     * Strings are pipe delimited (|)
     */
    private static String deviceInfo()
    {
        // Produces manufacturer|brand|model|product|sdk, five fields with four pipes, the last
        // being the numeric API level such as 30.
        StringBuilder sb = new StringBuilder();
        sb.append(Build.MANUFACTURER);
        sb.append("|");
        sb.append(Build.BRAND);
        sb.append("|");
        sb.append(Build.MODEL);
        sb.append("|");
        sb.append(Build.PRODUCT);
        sb.append("|");
        sb.append(Build.VERSION.SDK_INT);

        return sb.toString();
    }
}
