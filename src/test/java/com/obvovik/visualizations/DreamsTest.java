/*
 * Runs the ObvovikDreams screensaver under Robolectric against MW rows written straight into the
 * AIRS airs_values table. setUp opens the writable database and calls ViewsTest.cameraFolder(ctx)
 * before each test. Each test inserts rows pointing at camera or audio files, then attach binds
 * the service, routes its dream-manager calls to a proxy, and starts the DreamActivity the proxy
 * captured, so the dream lays out its window. The tests then read the dream's fields and advance
 * the main looper to check photo rotation on the interval picked in the settings screen, or the
 * placeholder when no listed photo exists.
 */
package com.obvovik.visualizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.preference.ListPreference;
import android.service.dreams.DreamActivity;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.OBVOVIK_dreamsettings;
import com.obvovik.R;
import com.obvovik.ViewsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;

/** The screensaver attached as the system does it, on MW rows and photo files made here. */
@RunWith(RobolectricTestRunner.class)
public class DreamsTest {

    private Context ctx;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Handle that row() uses to insert the MW entries the dream reads once it is attached.
        db = AirsDatabaseHelper.getInstance(ctx).getWritableDatabase();
        ViewsTest.cameraFolder(ctx);
    }

    /**
     * Symbol is fixed to 'MW'; the value is a 'kind:file' string such as 'camera:a.jpg', bound as
     * a parameter so file names need no quoting.
     */
    private void row(long timestamp, String value) {
        db.execSQL("INSERT INTO airs_values (Timestamp, Symbol, Value) VALUES (?, 'MW', ?)", new Object[]{timestamp, value});
    }

    /**
     * Binds and attaches the dream as the dream manager does: attach asks the manager to start the
     * DreamActivity that hosts the dream's window.
     */
    private ObvovikDreams attach() throws Exception {
        ObvovikDreams dream = Robolectric.buildService(ObvovikDreams.class).create().get();
        // One-element array so the lambda below can hand back the intent it captures from
        // startDreamActivity.
        Intent[] started = new Intent[1];
        // Dynamic proxy for the IDreamManager interface: boolean and int returns get false and 0
        // so unboxing never meets null, every other return is null, and only startDreamActivity is
        // recorded.
        Object manager = Proxy.newProxyInstance(IDreamManager.class.getClassLoader(), new Class<?>[]{IDreamManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity"))
                        started[0] = (Intent) args[0];
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                });
        // Replaces the service's manager reference by reflection, so attach talks to the proxy
        // instead of a system service.
        ReflectionHelpers.setField(dream, "mDreamManager", manager);
        // Going through onBind and asInterface makes attach take the same IDreamService binder
        // path the system uses.
        IDreamService service = IDreamService.Stub.asInterface(dream.onBind(new Intent(ctx, ObvovikDreams.class)));
        // A fresh Binder serves as the window token; whatever result is sent back to the callback
        // is ignored.
        service.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
        // Runs what attach posted to the main looper, so startDreamActivity has been called and
        // started[0] is set before it is used.
        ShadowLooper.idleMainLooper();
        // Launches the captured intent as the hosting activity; the second idle runs what that
        // posts, so the dream's state is settled before the test reads it.
        Robolectric.buildActivity(DreamActivity.class, started[0]).setup();
        ShadowLooper.idleMainLooper();
        return dream;
    }

    @Test
    public void settingsIntervalSwitchesPhotos() throws Exception {
        // Two camera rows and one audio row: the itemCount of 2 asserted below shows only the
        // camera entries are counted.
        row(1000, "camera:a.jpg");
        row(2000, "camera:b.jpg");
        row(3000, "audio:c.3gp");

        OBVOVIK_dreamsettings settings = Robolectric.buildActivity(OBVOVIK_dreamsettings.class).setup().get();
        // The interval is picked from a list, so it can't be left empty
        ListPreference interval = (ListPreference) settings.findPreference("OBVOVIK:dreamInterval");
        // Index 0 of the interval list is the choice that yields the 5000 ms switchInterval
        // asserted after attach.
        interval.setValueIndex(0);

        ObvovikDreams dream = attach();
        assertEquals(5000, dream.switchInterval);
        assertEquals(2, dream.itemCount);
        assertTrue(dream.imageShown);
        Bitmap first = dream.currentBitmap;
        assertNotNull(first);
        // The image view must show the very bitmap held in currentBitmap, not another instance.
        assertSame(first, ((BitmapDrawable) dream.imageView.getDrawable()).getBitmap());

        // Advancing exactly one interval must trigger one switch: the new bitmap differs from the
        // first and is the one now displayed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNotSame(first, dream.currentBitmap);
        assertSame(dream.currentBitmap, ((BitmapDrawable) dream.imageView.getDrawable()).getBitmap());
    }

    @Test
    public void withoutPhotosShowsPlaceholder() throws Exception {
        // A camera row whose file is absent is not counted, so the dream falls back to the
        // placeholder drawable.
        row(1000, "camera:gone.jpg");
        ObvovikDreams dream = attach();
        assertEquals(0, dream.itemCount);
        assertFalse(dream.imageShown);
        assertEquals(R.drawable.no_location_vertical, shadowOf(dream.imageView.getDrawable()).getCreatedFromResId());
        // Custom camera folders 2 to 9 are unset: another folder is none of them
        assertFalse(CameraFigureLoader.containsDirectory(ctx.getCacheDir().toString()));
    }
}
