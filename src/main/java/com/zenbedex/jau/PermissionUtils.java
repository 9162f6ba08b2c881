/*
 * Checks and requests runtime permissions, one permission at a time. request does nothing and
 * returns false when the permission is held. Otherwise it asks the platform directly, or first
 * shows a non-cancelable rationale dialog whose button makes the same request, and returns true.
 * Either way the answer arrives later in the activity's onRequestPermissionsResult with the given
 * request code.
 */
package com.zenbedex.jau;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils
{
    public static boolean isGranted(Context context, String permission)
    {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean request(Activity activity, String permission, String rationale, int requestCode)
    {
        if (isGranted(activity, permission))
        {
            // Already held: the caller may go ahead at once.
            return false;
        }

        // The platform asks for a rationale after an earlier denial; the dialog explains first and
        // then requests.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
        {
            PermissionDialogFragment.newInstance(permission, rationale, requestCode)
                    .show(activity.getFragmentManager(), null);
        }
        else
        {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }

        // True tells the caller to wait for the result callback.
        return true;
    }

    /**
     * Its inputs live in the arguments bundle, so the framework can rebuild the fragment with them
     * after a configuration change.
     */
    public static class PermissionDialogFragment extends DialogFragment
    {
        private static final String EXTRA_MESSAGE = "message";
        private static final String EXTRA_PERMISSION = "permission";
        private static final String EXTRA_REQUEST_CODE = "request code";

        public static PermissionDialogFragment newInstance(String permission, String message, int requestCode)
        {
            final PermissionDialogFragment fragment = new PermissionDialogFragment();
            final Bundle arguments = new Bundle(3);
            arguments.putString(EXTRA_PERMISSION, permission);
            arguments.putString(EXTRA_MESSAGE, message);
            arguments.putInt(EXTRA_REQUEST_CODE, requestCode);
            fragment.setArguments(arguments);
            // Not cancelable, so the only way out is the button, which issues the request and
            // keeps the activity's chain from stalling on a dismissed dialog.
            fragment.setCancelable(false);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final Bundle arguments = getArguments();
            final String message = arguments.getString(EXTRA_MESSAGE);
            final String permission = arguments.getString(EXTRA_PERMISSION);
            final int requestCode = arguments.getInt(EXTRA_REQUEST_CODE);

            return new AlertDialog.Builder(getActivity())
                            .setMessage(message)
                            .setPositiveButton(getActivity().getResources().getString(R.string.permissions_rationale_dialog_button), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Same request as the direct path; the result goes to the
                                    // hosting activity.
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{permission}, requestCode);
                                }
                            })
                            .create();
        }
    }
}
