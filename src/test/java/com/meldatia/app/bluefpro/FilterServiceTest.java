/*
 * Robolectric tests that start FilterService with chosen shared preferences and check its overlay
 * window, the half-screen image, the widget's size, image and position, touch gestures, the pause
 * and exit actions, and the ongoing notification. Each test writes preferences, starts the service
 * with start(), and then calls the service's static update methods or sends it more start
 * commands. Results are read from FilterService's static fields (previewView, widgetView,
 * layoutParams, windowManager), so setUp clears the views before every test. Activities the
 * service launches are read back one at a time through startedMode().
 */
package com.meldatia.app.bluefpro;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * At mdpi one dp is one pixel, so the 360 by 720 screen gives the pixel sizes asserted below.
 * Native graphics gives bitmaps real pixels, which the notification test reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-mdpi")
public class FilterServiceTest {

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The views live in static fields, so without this reset a test could see views left by an
        // earlier test.
        FilterService.previewView = null;
        FilterService.widgetView = null;
    }

    FilterService start() {
        // Builds, creates and sends one start command with start id 1, as a normal service start
        // would.
        Intent intent = new Intent(app, FilterService.class);
        return Robolectric.buildService(FilterService.class, intent).create().startCommand(0, 1).get();
    }

    static int background(View view) {
        // Casts, so it only works while the view's background is a ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock so that delayed posts, such as a pending tap action,
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void overlayIsAFullScreenWindowInTheFilterColourAndUpdateColorOnlyRepaints() {
        prefs.edit().putInt("FILTER_COLOR", 0x59FF0000).commit();
        FilterService service = start();
        ShadowWindowManagerImpl windows = Shadow.extract(FilterService.windowManager);
        assertTrue(windows.getViews().contains(service.previewView));
        assertTrue(windows.getViews().contains(service.widgetView));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.previewView.getLayoutParams();
        assertEquals(360, params.width);
        assertEquals(720, params.height);
        assertEquals(0x59FF0000, background(service.previewView));
        assertEquals(View.VISIBLE, service.previewView.getVisibility());

        prefs.edit().putInt("FILTER_COLOR", 0x2000FF00).putBoolean("FILTER_ON", false).commit();
        // UPDATE_COLOR only repaints: the new colour shows but FILTER_ON false is not applied
        // until the plain start command that follows, which hides the overlay.
        service.onStartCommand(new Intent(app, FilterService.class).putExtra("UPDATE_COLOR", true), 0, 2);
        assertEquals(0x2000FF00, background(service.previewView));
        assertEquals(View.VISIBLE, service.previewView.getVisibility());
        service.onStartCommand(new Intent(app, FilterService.class), 0, 3);
        assertEquals(View.GONE, service.previewView.getVisibility());

        // Stopped, the service takes its windows away; started again, it adds fresh ones.
        ImageView overlay = service.previewView;
        // After onDestroy neither window remains, and a fresh start adds new ones.
        service.onDestroy();
        assertFalse(windows.getViews().contains(overlay));
        assertFalse(windows.getViews().contains(service.widgetView));
        service = start();
        assertTrue(windows.getViews().contains(service.previewView));
        assertTrue(windows.getViews().contains(service.widgetView));
    }

    @Test
    public void halfScreenNeedsBothFlagsAndPaintsDiagOrVert() {
        FilterService service = start();
        // Columns are ALLOW_HALF_SCREEN, HALF_SCREEN and DIAGONAL_PREVIEW. All three true gives
        // diag and diagonal off gives vert, each with a colour filter; either half-screen flag off
        // gives no image, written as 0.
        boolean[][] cases = {{true, true, true}, {true, true, false}, {true, false, true}, {false, true, true}};
        int[] images = {R.drawable.diag, R.drawable.vert, 0, 0};
        for (int i = 0; i < cases.length; i++) {
            prefs.edit().putBoolean("ALLOW_HALF_SCREEN", cases[i][0]).putBoolean("HALF_SCREEN", cases[i][1])
                    .putBoolean("DIAGONAL_PREVIEW", cases[i][2]).commit();
            FilterService.updateOverlay();
            if (images[i] == 0) {
                assertNull(service.previewView.getDrawable());
            } else {
                assertEquals(images[i], shadowOf(service.previewView.getDrawable()).getCreatedFromResId());
                assertNotNull(service.previewView.getColorFilter());
            }
        }
    }

    @Test
    public void widgetSizeImageGreyAndPositionFollowTheSettings() {
        FilterService service = start();
        WindowManager.LayoutParams params = FilterService.layoutParams;
        assertEquals(30, params.width);
        assertEquals(30, params.height);
        // The default widget is 30 px and sits at the right edge, half way down: x = 360 - 30 =
        // 330 and y = 720 / 2 - 30 = 330.
        assertEquals(360 - 30, params.x);
        assertEquals(720 / 2 - 30, params.y);
        assertEquals(R.drawable.dotted_widget, shadowOf(service.widgetView.getDrawable()).getCreatedFromResId());
        assertNull(service.widgetView.getColorFilter());

        String[] sizes = {"large", "medium", "small", "other"};
        // Any size name other than large, medium or small gets 15 px.
        int[] sides = {60, 40, 30, 15};
        for (int i = 0; i < sizes.length; i++) {
            prefs.edit().putString("WIDGET_SIZE", sizes[i]).commit();
            FilterService.updateWidget();
            assertEquals(sides[i], FilterService.layoutParams.width);
        }

        prefs.edit().putBoolean("TRANSPARENT_WIDGET", false).putBoolean("GRAY_WIDGET", true)
                .putInt("PORT_POS_X", -50).putInt("PORT_POS_Y", 5000).commit();
        FilterService.updateWidget();
        assertEquals(R.drawable.blue_widget, shadowOf(service.widgetView.getDrawable()).getCreatedFromResId());
        assertNotNull(service.widgetView.getColorFilter());
        assertEquals(0, FilterService.layoutParams.x);
        assertEquals(720 - 15, FilterService.layoutParams.y);
    }

    MotionEvent event(long down, long at, int action, float x, float y) {
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    @Test
    public void draggingMovesTheWidgetAndSavesItsPositionForTheOrientation() {
        FilterService service = start();
        int x = FilterService.layoutParams.x, y = FilterService.layoutParams.y;
        // A tap comes first, and the one-second idle lets its pending action run before the drag
        // starts.
        tap(service.widgetView, SystemClock.uptimeMillis());
        idleFor(1000);
        long t = SystemClock.uptimeMillis();
        service.widgetView.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 100, 100));
        // The finger moves by (-40, +50), so the saved and applied position is the start position
        // plus those amounts.
        service.widgetView.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_MOVE, 60, 150));
        service.widgetView.dispatchTouchEvent(event(t, t + 40, MotionEvent.ACTION_UP, 60, 150));
        assertEquals(x - 40, prefs.getInt("PORT_POS_X", 0));
        assertEquals(y + 50, prefs.getInt("PORT_POS_Y", 0));
        assertEquals(x - 40, ((WindowManager.LayoutParams) service.widgetView.getLayoutParams()).x);

        // Landscape keeps its own saved position under LAND_POS_*. After the configuration
        // broadcast is handled, the service is no longer in portrait and moves the widget to those
        // values.
        prefs.edit().putInt("LAND_POS_X", 10).putInt("LAND_POS_Y", 20).commit();
        RuntimeEnvironment.setQualifiers("+land");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.widgetView.getLayoutParams();
        assertFalse(FilterService.portrait);
        assertEquals(10, params.x);
        assertEquals(20, params.y);
    }

    void tap(View view, long t) {
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 10, 10));
        view.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, 10, 10));
    }

    String startedMode() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Each call removes one started activity from the queue, so a following null shows that
        // only one was started.
        return intent == null ? null : intent.getStringExtra("START_MODE");
    }

    @Test
    public void tapDoubleTapAndLongPressRunTheirActions() {
        // Only the double-tap action is set here, yet a single tap is also expected to start
        // TOGGLE. Two taps 100 ms apart must start it once, not twice.
        prefs.edit().putString("WIDGET_DOUBLE_CLICK", "toggle").commit();
        FilterService service = start();
        long t = SystemClock.uptimeMillis();
        tap(service.widgetView, t);
        idleFor(1000);
        assertEquals("TOGGLE", startedMode());
        assertNull(startedMode());

        t = SystemClock.uptimeMillis();
        tap(service.widgetView, t);
        tap(service.widgetView, t + 100);
        idleFor(1000);
        assertEquals("TOGGLE", startedMode());
        assertNull(startedMode());

        t = SystemClock.uptimeMillis();
        // A press with no release, held for a second, counts as a long press and opens the main
        // screen in INTERNAL mode.
        service.widgetView.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 10, 10));
        idleFor(1000);
        assertEquals("INTERNAL", startedMode());

        prefs.edit().putString("WIDGET_CLICK", "none").commit();
        // The "none" action starts nothing.
        FilterService.runAction(service, "none");
        assertNull(startedMode());
    }

    @Test
    public void pauseAndExitActionsEndTheApp() {
        FilterService service = start();
        // Both actions run through TimerTest.stopExit. Pause must leave PAUSE_MODE set.
        TimerTest.stopExit(() -> FilterService.runAction(service, "pause"));
        assertTrue(prefs.getBoolean("PAUSE_MODE", false));

        // Clearing first makes sure the PAUSE_MODE checked below comes from exit and not from the
        // pause call above.
        prefs.edit().clear().commit();
        TimerTest.stopExit(() -> FilterService.runAction(service, "exit"));
        assertTrue(prefs.getBoolean("EXIT_APP", false));
        assertFalse(prefs.getBoolean("PAUSE_MODE", false));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void ongoingNotificationShowsTheToggleImageAndItsButtonsWork() throws Exception {
        FilterService service = start();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(606, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("IBLUE_PRO", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.layout.custom_notification, notification.contentView.getLayoutId());

        // The RemoteViews are inflated into a real view so that their image and buttons can be
        // checked.
        View content = notification.contentView.apply(app, new FrameLayout(app));
        Bitmap toggle = ((BitmapDrawable) ((ImageView) content.findViewById(R.id.imgOnOff)).getDrawable()).getBitmap();
        assertTrue(toggle.getWidth() > 0);
        // The pixel one eighth across and half way down must be exactly this green.
        assertEquals(Color.parseColor("#2E7D32"), toggle.getPixel(toggle.getWidth() / 8, toggle.getHeight() / 2));

        // The notification's tap starts TOGGLE. The settings button's click is only handled once
        // the main looper is idled.
        notification.contentIntent.send();
        assertEquals("TOGGLE", startedMode());
        content.findViewById(R.id.imgSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("INTERNAL", startedMode());
    }
}
