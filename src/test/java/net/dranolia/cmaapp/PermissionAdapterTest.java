/*
 * Drives the PermissionAdapter singleton through Robolectric the way the app does: each test
 * relaunches MainActivity, whose onCreate rebuilds the cleared singleton, then calls the adapter
 * and inspects what the shadowed activity started or showed. System answers are fed back through
 * the activity's result path, so they reach the adapter only by way of
 * MainActivity.onRequestPermissionsResult. A shared callback records each report as "get" or
 * "lost" in order, so tests can assert both which outcome arrived and how many times. Grants,
 * rationale flags and dialogs are staged through Robolectric shadows.
 */
package net.dranolia.cmaapp;

import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.ixlazo.app.PermissionAdapter.REQ_PERMISSION_CALL_PHONE;
import static com.ixlazo.app.PermissionAdapter.REQ_PERMISSION_CAMERA;
import static com.ixlazo.app.PermissionAdapter.REQ_PERMISSION_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.ixlazo.app.PermissionAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionAdapterTest {
    private MainActivity activity;
    private PermissionAdapter adapter;
    /**
     * Holds reports in arrival order. JUnit builds a new test instance for each method, so entries
     * never carry over from one test to the next.
     */
    private final List<String> told = new ArrayList<>();
    private final PermissionAdapter.PermissionVerifyCallBack callback = new PermissionAdapter.PermissionVerifyCallBack() {
        @Override
        public void onPermissionGet() {
            told.add("get");
        }

        @Override
        public void onPermissionLost() {
            told.add("lost");
        }
    };

    @Before
    public void launch() throws ReflectiveOperationException {
        // The singleton is reset before onCreate runs, so the adapter fetched on the next line is
        // the one bound to this activity, not one left over from an earlier test.
        activity = MainActivityTest.launch();
        adapter = PermissionAdapter.getInstance(activity);
    }

    /** The system request that the adapter made, checked for its permission and code. */
    private IntentForResult requested(String permission, int code) {
        // Takes the next queued request; if none was started, reading requestCode throws, which
        // fails the test. The array check also proves the request named only that one permission.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(code, request.requestCode);
        assertArrayEquals(new String[]{permission}, request.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES));
        return request;
    }

    /** Answers a request as the system does, which reaches MainActivity.onRequestPermissionsResult. */
    private void answer(IntentForResult request, int result) {
        // Echoes the requested names with a single result code, so the answer pairs the same
        // permission with exactly one result.
        Intent data = new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, request.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void requestsEachPermissionNotYetGrantedAndReportsTheSystemsAnswer() {
        // Neither permission is granted beforehand, so each call reaches the system; camera is
        // answered granted and call-phone denied, so the callback must record get, then lost, in
        // that order.
        adapter.requestPermission(REQ_PERMISSION_CAMERA, callback);
        answer(requested(Manifest.permission.CAMERA, REQ_PERMISSION_CAMERA), PERMISSION_GRANTED);
        adapter.requestPermission(REQ_PERMISSION_CALL_PHONE, callback);
        answer(requested(Manifest.permission.CALL_PHONE, REQ_PERMISSION_CALL_PHONE), PERMISSION_DENIED);

        assertEquals(Arrays.asList("get", "lost"), told);
    }

    @Test
    public void dialogsRunOnTheLatestActivityThatGotTheAdapter() {
        // A second activity is launched without clearing the singleton, so getInstance reuses the
        // existing adapter; the assertion checks that the dialog's base context is this newer
        // activity, not the one built in setup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        PermissionAdapter.getInstance(activity).showPermissionReasonDialog(REQ_PERMISSION_CAMERA);

        assertSame(activity, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }

    @Test
    public void grantedPermissionIsReportedAtOnceWithoutARequest() {
        // With both permissions already granted, each call reports get at once and starts nothing,
        // so no request is queued on the activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);

        adapter.requestPermission(REQ_PERMISSION_CAMERA, callback);
        adapter.requestPermission(REQ_PERMISSION_CALL_PHONE, callback);

        assertEquals(Arrays.asList("get", "get"), told);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void emptyAnswerIsALossAndTheCallbackIsToldOnce() {
        adapter.requestPermission(REQ_PERMISSION_CAMERA, callback);

        // An empty answer to a pending request counts as lost; the later granted answer for the
        // same code must not reach the callback again, so the list holds one entry.
        activity.onRequestPermissionsResult(REQ_PERMISSION_CAMERA, new String[0], new int[0]);
        activity.onRequestPermissionsResult(REQ_PERMISSION_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PERMISSION_GRANTED});

        assertEquals(Collections.singletonList("lost"), told);
    }

    @Test
    public void negativeCodeMakesNoRequestAndNeverCallsBack() {
        // With a negative code no request starts, and even a later camera answer does not call
        // back.
        adapter.requestPermission(-1, callback);
        activity.onRequestPermissionsResult(REQ_PERMISSION_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PERMISSION_GRANTED});

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(told.isEmpty());
    }

    @Test
    public void rationaleFollowsTheSystemForEachPermissionOnly() {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Flags are set per permission, so camera's true must not leak into call-phone, and
        // storage stays false after call-phone is set.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertTrue(adapter.shouldShowRequestPermissionRationale(REQ_PERMISSION_CAMERA));
        assertFalse(adapter.shouldShowRequestPermissionRationale(REQ_PERMISSION_CALL_PHONE));

        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        assertTrue(adapter.shouldShowRequestPermissionRationale(REQ_PERMISSION_CALL_PHONE));
        assertFalse(adapter.shouldShowRequestPermissionRationale(REQ_PERMISSION_STORAGE));
    }

    @Test
    public void reasonDialogExplainsEachPermissionAndLeadsToTheAppsSettings() {
        adapter.showPermissionReasonDialog(REQ_PERMISSION_CALL_PHONE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To go on, allow CMA App to make phone calls in Settings.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the queued click handling run before the dismissal is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        adapter.showPermissionReasonDialog(REQ_PERMISSION_CAMERA);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To go on, allow CMA App to use the camera in Settings.", shadowOf(dialog).getMessage().toString());
        // The positive button must open the app's details screen in system settings; action,
        // package URI and the new-task flag are all checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.relianceco.cma.allen", settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void reasonDialogIsNotShownForCodeZero() {
        adapter.showPermissionReasonDialog(0);

        // Robolectric resets shadow state between tests, so null here means code zero built no
        // dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void appNameIsTheManifestLabel() {
        // This label must match the name used inside the reason-dialog messages checked above.
        assertEquals("CMA App", adapter.getAppName());
    }
}
