// Stand-in for Google Pay (play-services-wallet is not served here); NOT the real library.
// Hands the task's outcome to the activity's onActivityResult, as the real helper does.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    public static void resolveTask(Task<PaymentData> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(t -> {
            Intent data = new Intent();
            int resultCode = Activity.RESULT_OK;
            if (t.isSuccessful()) {
                data.putExtra(PaymentData.EXTRA, t.getResult().toJson());
            } else {
                resultCode = RESULT_ERROR;
                Exception e = t.getException();
                data.putExtra(EXTRA_STATUS, e instanceof ApiException ? ((ApiException) e).getStatus() : Status.RESULT_INTERNAL_ERROR);
            }
            try {
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                // Calls onActivityResult at once, with no payment sheet shown, unlike Google Pay,
                // which delivers the result after its own screen finishes.
                m.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : (Status) data.getParcelableExtra(EXTRA_STATUS);
    }
}
