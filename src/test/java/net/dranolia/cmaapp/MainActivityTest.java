package net.dranolia.cmaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.ixlazo.app.PermissionAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Launches MainActivity as the app starts. The adapter is a singleton whose static field
     * outlives each test, so it is cleared first and MainActivity's onCreate builds it anew.
     */
    static MainActivity launch() throws ReflectiveOperationException {
        // The name must match the adapter's static field exactly, or getDeclaredField throws and
        // every test fails at launch.
        Field instance = PermissionAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null receiver sets the static field. Without this reset, an adapter bound to an
        // earlier test's activity would leak in.
        instance.set(null, null);
        // setup() runs onCreate, which builds the fresh adapter.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsAndRequestsThroughTheAdapter() throws Exception {
        MainActivity activity = launch();

        // A null callback must still send the request.
        PermissionAdapter.getInstance(activity).requestPermission(PermissionAdapter.REQ_PERMISSION_CAMERA, null);

        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(PermissionAdapter.REQ_PERMISSION_CAMERA, request.requestCode);
    }
}
