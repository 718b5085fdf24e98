/*
 * Runs as a foreground service that keeps two overlay windows on screen: a full-screen,
 * non-touchable image tinted with the stored filter color, and a small draggable widget whose
 * taps, double taps and long presses run actions chosen in preferences. Nearly all state is
 * static: the window manager, both views, the widget's layout params, the color and the shared
 * preferences. Static helpers such as refreshWidget and updateOverlay therefore work only after
 * onCreate has loaded prefs and setupViews has created the views. setupViews adds the windows on
 * its first call and re-lays them out on later calls. updateWidget rebuilds the widget's layout
 * params from prefs and the current screen size, and buildNotification builds and posts the
 * ongoing notification used for startForeground.
 */
package com.meldatia.app.bluefpro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.ToggleButton;

import compat.ActionExtras;
import compat.NotificationHelper;
import compat.PeopleHelper;
import compat.PersonInfo;

import ui.AppUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FilterService extends Service {

    /**
     * Holds the service itself so that the inner classes and the static runAction can reach a
     * Context through service.context.
     */
    public Context context = this;
    /**
     * Shared by every static helper and assigned in setupViews, so getScreenSize, updateWidget and
     * refreshWidget need setupViews to have run first.
     */
    public static WindowManager windowManager;
    /**
     * Full-screen filter overlay. A null value means the windows are not added yet: setupViews
     * uses that to choose between adding and re-laying out, and onDestroy resets it to null.
     */
    public static ImageView previewView;
    /**
     * Created in the same branch as previewView, so it is non-null whenever previewView is.
     */
    public static ImageView widgetView;
    public NotificationManager notificationManager;
    /**
     * Widget window params. Each updateWidget call replaces the whole object, and dragging changes
     * its x and y in place.
     */
    public static WindowManager.LayoutParams layoutParams;
    /**
     * ARGB color for the overlay, read from FILTER_COLOR in setupViews and again on starts that
     * carry UPDATE_COLOR.
     */
    public static int filterColor;
    public static SharedPreferences prefs;
    /**
     * Read from FILTER_ON in setupViews and passed to buildNotification to pick the toggle image;
     * onCreate calls setupViews first, so the first notification reflects the stored value.
     */
    public boolean filterOn;
    public GestureDetector gestureDetector;
    /**
     * True when the screen width is less than its height, as set by updateWidget; it selects the
     * PORT_POS_ or LAND_POS_ keys for the widget position.
     */
    public static boolean portrait;

    /**
     * On a configuration change such as rotation, rebuilds the widget params for the new screen
     * size and applies them. Any exception, including one from a null action or a widget that is
     * not attached, is swallowed.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action=intent.getAction();
                if(action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                    updateWidget();
                    windowManager.updateViewLayout(widgetView, layoutParams);
                }
            } catch (Exception ex) {
            }
        }
    }; 
        
    @Override
    public void onCreate() {  
        // Order matters: prefs must be loaded before setupViews reads them, and setupViews must
        // run before buildNotification so that filterOn holds the stored value.
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // From API 26 a notification must belong to a channel, so the IBLUE_PRO channel that
        // buildNotification uses is created here with lights and vibration off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.app_name);
            String channelDescription = context.getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel("IBLUE_PRO", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        setupViews();
        stopForeground(true);
        // buildNotification also posts under the same id 606 itself, so startForeground attaches
        // the service to the notification that is already shown.
        startForeground(606, buildNotification(filterOn));

        // Registered for configuration changes; onDestroy unregisters it.
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        this.registerReceiver(screenReceiver, screenStateFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with UPDATE_COLOR only reloads the color and repaints the overlay. Any other
        // start re-lays out both windows and reposts the foreground notification. A null intent,
        // as a sticky restart can deliver, throws at getBooleanExtra, and the catch falls through
        // to START_STICKY with nothing done.
        try {
            if (intent.getBooleanExtra("UPDATE_COLOR", false)) {
                filterColor = prefs.getInt ("FILTER_COLOR",1070317749);
                updateOverlay();
                return START_STICKY;
            }

            setupViews();
            startForeground(606, buildNotification(filterOn));
        } catch (Exception ex) {}
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the overlay size for the new screen and rebuilds the widget params;
        // screenReceiver reacts to the same change as well.
        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels id 606 and then every other notification this app has posted.
        notificationManager.cancel(606);
        notificationManager.cancelAll();
        try {
            // removeView throws if the view is not attached, so the calls are guarded.
            if (widgetView!=null)
                windowManager.removeView(widgetView);
            if (previewView!=null)
                windowManager.removeView(previewView);
            }catch (Exception ex){}
        // setupViews creates and adds both views again when the service is next created.
        previewView = null;
        try {
            // Guarded because unregisterReceiver throws when the receiver is not registered.
            unregisterReceiver(screenReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // not supporting binding
        return null;
    }

    /**
     * Set by runAction whenever a gesture action runs. The touch listener clears it on each
     * ACTION_DOWN and reads it on ACTION_UP to decide whether to save the drop position.
     */
    public boolean moved=false;

    /**
     * Builds the ongoing notification, whose custom layout shows an on/off image for filterOn and
     * a settings button, posts it under id 606 and returns it for startForeground. Tapping the
     * body opens MainActivity in TOGGLE mode, and the settings button broadcasts the SETTINGS
     * action to MyBootReceiver. The per-API branches set each builder field explicitly from a
     * default template.
     */
    public Notification buildNotification(boolean filterOn ) {
        Intent notificationIntent = new Intent(getApplicationContext(),MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("START_MODE", "TOGGLE");//to change on/off
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code 0 keeps
        // its identity but takes the new extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Explicit broadcast to MyBootReceiver, which matches this action string to open
        // MainActivity in INTERNAL mode.
        Intent settingsIntent = new Intent(getApplicationContext(), MyBootReceiver.class);
        settingsIntent.setAction("com.meldatia.app.bluefpro.SETTINGS");
        PendingIntent settingsPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);

        // The on/off image is a bitmap rendered by createToggleBitmap rather than a resource.
        if (filterOn)
            remoteViews.setImageViewBitmap(R.id.imgOnOff, createToggleBitmap(context, true));
        else
            remoteViews.setImageViewBitmap(R.id.imgOnOff, createToggleBitmap(context, false));

        // imgOnOff gets no click intent of its own here, so taps on it fall through to the content
        // intent set on the builder below.
        remoteViews.setOnClickPendingIntent(R.id.imgSettings, settingsPendingIntent);

        ArrayList<NotificationHelper.ActionInfo> actions = new ArrayList<>();
        ArrayList<PersonInfo> persons = new ArrayList<>();
        ArrayList<NotificationHelper.ActionInfo> invisibleActions = new ArrayList<>();
        // A default Notification serves only as a source of field values copied into the builder;
        // it is never posted itself.
        Notification template = new Notification();
        template.when = System.currentTimeMillis();
        template.audioStreamType = -1;
        List<String> people = new ArrayList<>();
        template.icon = R.drawable.small_icon;
        template.flags |= Notification.FLAG_ONGOING_EVENT;
        template.sound = null;
        template.audioStreamType = -1;
        int sdk = Build.VERSION.SDK_INT;
        // API 21 and later take sound settings as AudioAttributes; below 21 the stream type is
        // passed to setSound further down.
        if (sdk >= 21) {
            template.audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        }
        template.vibrate = null;
        template.defaults = 0;
        ArrayList<Bundle> actionExtrasList = new ArrayList<>();
        Bundle extras = new Bundle();
        Notification.Builder builder;
        // The channel-taking constructor exists from API 26 and must use the channel id created in
        // onCreate.
        if (sdk >= 26) {
            builder = new Notification.Builder(context, "IBLUE_PRO");
        } else {
            builder = new Notification.Builder(context);
        }
        // Copies template fields into the builder. template.flags holds only FLAG_ONGOING_EVENT,
        // so setOngoing is the only flag setter that receives true, and the content view stays
        // null until the custom view is attached later.
        builder.setWhen(template.when).setSmallIcon(template.icon, template.iconLevel)
                .setContent(template.contentView).setTicker(template.tickerText, null)
                .setVibrate(template.vibrate)
                .setLights(template.ledARGB, template.ledOnMS, template.ledOffMS)
                .setOngoing((template.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((template.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((template.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(template.defaults)
                .setContentTitle(null).setContentText(null).setContentInfo(null).setContentIntent(pendingIntent)
                .setDeleteIntent(template.deleteIntent)
                .setFullScreenIntent(null, (template.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon((Bitmap) null).setNumber(0).setProgress(0, 0, false);
        if (sdk < 21) {
            builder.setSound(template.sound, template.audioStreamType);
        }
        // PRIORITY_MAX ranks the notification high on releases before channels; from API 26 the
        // channel importance applies instead.
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_MAX);
        // On API 20 and later each action becomes a Notification.Action with extras under the keys
        // the support library reads. Older releases add a bare action and keep its extras in
        // actionExtrasList for the API 19 and lower build branches.
        for (NotificationHelper.ActionInfo action : actions) {
            if (sdk >= 20) {
                Notification.Action.Builder actionBuilder;
                if (sdk >= 23) {
                    actionBuilder = new Notification.Action.Builder(null, null, null);
                } else {
                    actionBuilder = new Notification.Action.Builder(0, null, null);
                }
                Bundle actionExtras = new Bundle();
                actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
                if (sdk >= 24) {
                    actionBuilder.setAllowGeneratedReplies(false);
                }
                actionExtras.putInt("android.support.action.semanticAction", 0);
                if (sdk >= 28) {
                    actionBuilder.setSemanticAction(0);
                }
                if (sdk >= 29) {
                    actionBuilder.setContextual(false);
                }
                actionExtras.putBoolean("android.support.action.showsUserInterface", false);
                actionBuilder.addExtras(actionExtras);
                builder.addAction(actionBuilder.build());
                continue;
            }
            builder.addAction(0, null, null);
            Bundle actionExtras = new Bundle((Bundle) null);
            actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
            actionExtrasList.add(actionExtras);
        }
        if (sdk >= 17) {
            builder.setShowWhen(true);
        }
        // Only API 19 and 20 store people names in the android.people extra; from API 21 they go
        // through addPerson instead.
        if (sdk >= 19 && sdk < 21) {
            List<String> merged = PeopleHelper.mergePeople(PeopleHelper.getPeopleNames(persons), people);
            if (merged != null && !merged.isEmpty()) {
                extras.putStringArray("android.people", merged.toArray(new String[merged.size()]));
            }
        }
        if (sdk >= 20) {
            builder.setLocalOnly(false).setGroup(null).setGroupSummary(false).setSortKey(null);
        }
        Bundle builderExtras;
        // Invisible actions are packed into the android.car.EXTENSIONS bundle as one sub-bundle
        // per action, keyed by its index as a string ("0", "1", ...), and written both to
        // builderExtras and to a copy in extras.
        if (sdk >= 21) {
            builder.setCategory(null).setColor(0).setVisibility(0).setPublicVersion(null)
                    .setSound(template.sound, template.audioAttributes);
            if (sdk < 28) {
                people = PeopleHelper.mergePeople(PeopleHelper.getPeopleNames(persons), people);
            }
            if (people != null && !people.isEmpty()) {
                for (String person : people) {
                    builder.addPerson(person);
                }
            }
            if (invisibleActions.size() > 0) {
                builderExtras = new Bundle();
                Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
                if (carExtensions == null) {
                    carExtensions = new Bundle();
                }
                Bundle carExtensionsCopy = new Bundle(carExtensions);
                Bundle actionBundles = new Bundle();
                for (int index = 0; index < invisibleActions.size(); index++) {
                    String key = Integer.toString(index);
                    Bundle actionBundle = new Bundle();
                    actionBundle.putInt("icon", 0);
                    actionBundle.putCharSequence("title", null);
                    actionBundle.putParcelable("actionIntent", null);
                    Bundle actionExtras = new Bundle();
                    actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
                    actionBundle.putBundle("extras", actionExtras);
                    actionBundle.putParcelableArray("remoteInputs", ActionExtras.toBundles(null));
                    actionBundle.putBoolean("showsUserInterface", false);
                    actionBundle.putInt("semanticAction", 0);
                    actionBundles.putBundle(key, actionBundle);
                }
                carExtensions.putBundle("invisible_actions", actionBundles);
                carExtensionsCopy.putBundle("invisible_actions", actionBundles);
                builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
                extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
            } else {
                builderExtras = null;
            }
        } else {
            builderExtras = null;
        }
        // From API 24 the custom RemoteViews is attached with setCustomContentView; older releases
        // assign notification.contentView after build.
        if (sdk >= 24) {
            builder.setExtras(builderExtras).setRemoteInputHistory((CharSequence[]) null);
            builder.setCustomContentView(remoteViews);
        }
        // On API 26 and later sound, lights and vibration come from the channel, so the builder
        // values are cleared; the channel id literal is never empty, so this branch runs on every
        // such release.
        if (sdk >= 26) {
            builder.setBadgeIconType(0).setSettingsText(null).setShortcutId(null).setTimeoutAfter(0L)
                    .setGroupAlertBehavior(0);
            if (!TextUtils.isEmpty("IBLUE_PRO")) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        // API 28 and later add persons as Person objects instead of name strings.
        if (sdk >= 28) {
            for (PersonInfo person : persons) {
                builder.addPerson(new Person.Builder().setName(null).setIcon(null).setUri(null).setKey(null)
                        .setBot(false).setImportant(false).build());
            }
        }
        if (sdk >= 29) {
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
        }
        Notification notification;
        // API 19 and lower merge the collected extras and per-action extras by hand. API 18 and
        // lower copy in only the keys the built notification does not already hold, using
        // NotificationHelper.getExtras.
        if (sdk >= 26) {
            notification = builder.build();
        } else if (sdk >= 24) {
            notification = builder.build();
        } else if (sdk >= 21) {
            builder.setExtras(extras);
            notification = builder.build();
            notification.contentView = remoteViews;
        } else if (sdk >= 20) {
            builder.setExtras(extras);
            notification = builder.build();
            notification.contentView = remoteViews;
        } else if (sdk >= 19) {
            SparseArray<Bundle> actionExtrasArray = ActionExtras.toSparseArray(actionExtrasList);
            if (actionExtrasArray != null) {
                extras.putSparseParcelableArray("android.support.actionExtras", actionExtrasArray);
            }
            builder.setExtras(extras);
            notification = builder.build();
            notification.contentView = remoteViews;
        } else {
            notification = builder.build();
            Bundle notificationExtras = NotificationHelper.getExtras(notification);
            Bundle missingExtras = new Bundle(extras);
            for (String key : extras.keySet()) {
                if (notificationExtras.containsKey(key)) {
                    missingExtras.remove(key);
                }
            }
            notificationExtras.putAll(missingExtras);
            SparseArray<Bundle> actionExtrasArray = ActionExtras.toSparseArray(actionExtrasList);
            if (actionExtrasArray != null) {
                NotificationHelper.getExtras(notification).putSparseParcelableArray("android.support.actionExtras", actionExtrasArray);
            }
            notification.contentView = remoteViews;
        }
        // Assigned once more after the branches, so the custom layout is set whichever branch ran.
        notification.contentView = remoteViews;
        // Posts directly under id 606, the same id onCreate and onStartCommand hand to
        // startForeground.
        notificationManager.notify(606, notification);
                
        return  notification;
    }

    /**
     * Params for the full-screen filter overlay, sized to the real screen size from getScreenSize
     * and anchored top-left at 0,0. API 26 and later require TYPE_APPLICATION_OVERLAY for app
     * overlays; older releases use TYPE_SYSTEM_OVERLAY.
     */
    public WindowManager.LayoutParams createLayoutParams(boolean noLimits) {
        // both variants are not touchable and not focusable; the first also lays out without limits
        int flags = (noLimits ? WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS : 0)
                | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY: WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                flags,
                PixelFormat.TRANSLUCENT);
        // Width and height are set explicitly from the full display size rather than left at
        // MATCH_PARENT.
        int[] xy = getScreenSize();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = xy[0];
        params.height = xy[1];
        params.x = 0;
        params.y = 0;
        return params;
    }

    /**
     * The first call, when previewView is null, creates both views and adds them as windows; later
     * calls only re-lay them out for the current screen. Every call then installs the touch
     * handling and applies the color and visibility stored in prefs.
     */
    public void setupViews() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (previewView == null){
            previewView = new ImageView(this);
            previewView.setScaleType(ImageView.ScaleType.FIT_XY);
            // updateOverlay returns early while previewView is null, so it has to run after the
            // view is created.
            updateOverlay();
            widgetView = new ImageView(this);
            // updateWidget assigns layoutParams, which the widget's addView below depends on.
            updateWidget();
            widgetView.setVisibility(View.GONE);
            // The no-limits variant is tried first; if the window manager rejects it, the overlay
            // is added without FLAG_LAYOUT_NO_LIMITS.
            try {
                windowManager.addView(previewView, createLayoutParams(true)); 
            } catch (Exception ex){
                windowManager.addView(previewView, createLayoutParams(false)); 
            }
            windowManager.addView(widgetView, layoutParams);
        }else {
            try {
                windowManager.updateViewLayout(previewView, createLayoutParams(true));
            } catch (Exception ex){
                windowManager.updateViewLayout(previewView, createLayoutParams(false)); 
            }
            updateWidget();
            windowManager.updateViewLayout(widgetView, layoutParams);
        }

        // Each call replaces the previous detector and touch listener with new ones.
        gestureDetector = new GestureDetector(context, new GestureHandler());
        widgetView.setOnTouchListener(new View.OnTouchListener() {
            // Widget origin and raw touch point captured at ACTION_DOWN; moves are applied as
            // offsets from them.
            int startX, startY;
            float touchX, touchY;



            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event, so tap and long-press actions can fire alongside
                // the drag handling. moved is cleared at ACTION_DOWN first, so a double tap, which
                // fires on its second down, still marks its own up.
                if (event.getAction() == MotionEvent.ACTION_DOWN) moved=false;
                gestureDetector.onTouchEvent(event);
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Example: with the widget at x=100 and the finger down at rawX=500,
                        // moving the finger to 540 gives x=140.
                        float diffX = event.getRawX() - touchX;
                        layoutParams.x = startX + (int) diffX;
                        float diffY = event.getRawY() - touchY;
                        layoutParams.y = startY + (int) diffY;
                        windowManager.updateViewLayout(widgetView, layoutParams);
                        return true;

                    case MotionEvent.ACTION_UP:
                        // moved is set by runAction during this gesture. In that case the
                        // position is not saved, and the widget is re-laid out from prefs.
                        // Otherwise the drop position is saved for the current orientation.
                        if (moved) {
                            moved=false;
                            updateWidget();
                            windowManager.updateViewLayout(widgetView, layoutParams);
                        }else {
                            // updateWidget reads these keys back and clamps them to the screen the
                            // next time it runs.
                            String prefix=portrait?"PORT_POS_":"LAND_POS_";
                            prefs.edit().putInt(prefix+"X", layoutParams.x).commit();
                            prefs.edit().putInt(prefix+"Y", layoutParams.y).commit();
                        }
                        return true;
                    

                    default:
                        // Other events, such as ACTION_CANCEL, are not consumed.
                        return false;
                }
            }
        });

        // Reloaded on every setupViews call, so a color written to prefs also takes effect on the
        // next configuration change or service start.
        filterColor = prefs.getInt ("FILTER_COLOR",1070317749);
        updateOverlay();
        // Both the widget and the overlay are shown when their keys are absent.
        boolean showWidget = prefs.getBoolean ("SHOW_WIDGET", true);
        widgetView.setVisibility(showWidget ? View.VISIBLE : View.GONE);
        filterOn = prefs.getBoolean("FILTER_ON", true);
        previewView.setVisibility(filterOn ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns {width, height} in pixels. The values start from getMetrics, then are replaced by
     * the full display size, system bars included, read through getRawWidth/getRawHeight below API
     * 17 or getRealSize from 17 on. If reflection fails, the getMetrics values stand, and they can
     * be smaller. Needs windowManager from setupViews.
     */
    public static int[] getScreenSize() {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT < 17) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                width = (Integer) mGetRawW.invoke(display);
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                height = (Integer) mGetRawH.invoke(display);
            } catch (Exception ex) {
            }
        }

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                Point realSize = new Point();
                Method mGetRealSize = Display.class.getMethod("getRealSize", Point.class);
                mGetRealSize.invoke(display, realSize);
                width = realSize.x;
                height = realSize.y;
            } catch (Exception ex) {
            }
        }
        return new int[]{width, height};
    }

    /**
     * Rebuilds layoutParams from prefs. It picks the widget image and an optional grayscale
     * filter, sizes the widget as a square of min(width, height)/divider, and restores the saved
     * position for the current orientation, clamped on screen. It does not apply the params;
     * callers follow with addView or updateViewLayout.
     */
    public static void updateWidget() {
        String widgetSize = prefs.getString("WIDGET_SIZE", "small");
        widgetView.setImageResource(prefs.getBoolean("TRANSPARENT_WIDGET", true)? R.drawable.dotted_widget : R.drawable.blue_widget);
        if (prefs.getBoolean("GRAY_WIDGET", false)) {
            ColorMatrix matrix = new ColorMatrix();
            // A saturation of 0 turns the widget image grayscale.
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            widgetView.setColorFilter(filter);
        } else
            widgetView.setColorFilter(null);
        // Below API 26 the widget uses TYPE_PHONE. Unlike the overlay, it stays touchable because
        // only FLAG_NOT_FOCUSABLE is set.
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY: WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        int[] xy = getScreenSize();
        int x = xy[0];
        int y = xy[1];
        
        // Unknown size values keep 24. Example: a 1080x2340 screen with "small" gives min =
        // 1080/12 = 90 px.
        int divider=24;
        if (widgetSize.equals("large")) divider=6;
        else if (widgetSize.equals("medium"))  divider=9;
        else if (widgetSize.equals("small")) divider=12;
        int min = Math.min(x, y) / divider;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        portrait=x<y;
        if (portrait) {
            // The default position is the right edge, one widget size above the vertical middle:
            // on 1080x2340 with min 90, x=990 and y=1170-90=1080.
            layoutParams.x = prefs.getInt("PORT_POS_X",(x-min));
            layoutParams.y = prefs.getInt("PORT_POS_Y",(y/2-min));
        }else {
            layoutParams.x = prefs.getInt("LAND_POS_X",(x-min));
            layoutParams.y = prefs.getInt("LAND_POS_Y",(y/2-min));
        }
            
        // Clamping keeps a position saved on another screen size fully visible: with a maximum x
        // of 990, a stored 1200 becomes 990, and a negative value becomes 0.
        if (layoutParams.y<0)
            layoutParams.y=0;
        if (layoutParams.y>(y-min))
            layoutParams.y=(y-min);
        if (layoutParams.x<0)
            layoutParams.x=0;
        if (layoutParams.x>(x-min))
            layoutParams.x=(x-min);

        layoutParams.height = min;
        layoutParams.width = min;
}

    /**
     * Reapplies the overlay color and widget settings after preferences change; it needs
     * setupViews to have run, since it uses the static views and params.
     */
    public static void refreshWidget() {
        updateOverlay();
        updateWidget();
        windowManager.updateViewLayout(widgetView, layoutParams);
    }

    /**
     * Half-screen mode applies only when both ALLOW_HALF_SCREEN and HALF_SCREEN are true. The
     * overlay then shows a diagonal or vertical image tinted with filterColor through SRC_IN, so
     * only the image's opaque part carries the color. Otherwise the whole view is filled with
     * filterColor and the image is cleared.
     */
    public static void updateOverlay() {
        if (previewView==null) return;
        if (prefs.getBoolean("ALLOW_HALF_SCREEN", false) && prefs.getBoolean("HALF_SCREEN", true)) {
            boolean diagonal=prefs.getBoolean("DIAGONAL_PREVIEW", true);
            previewView.setImageResource(diagonal ? R.drawable.diag:R.drawable.vert);
            previewView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
            previewView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            previewView.setBackgroundColor(filterColor);
            previewView.setImageResource(0);
        }
    }

    /**
     * Renders an off-screen ToggleButton for the notification: the button is measured, laid out at
     * its measured size, and its drawing cache is copied onto a new ARGB bitmap of the same size.
     */
    public static Bitmap createToggleBitmap(Context context, boolean checked) {

        ToggleButton toggle = new ToggleButton(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light));
        toggle.setChecked(checked);
        AppUtils.updateToggle(toggle);
        toggle.setDrawingCacheEnabled(true);
        toggle.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        final int width = toggle.getMeasuredWidth();
        final int height = toggle.getMeasuredHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        toggle.layout(0, 0, width, height);
        canvas.drawBitmap(toggle.getDrawingCache(), 0f, 0f, new Paint());
        return bitmap;
    }
        
    /**
     * Maps single tap, double tap and long press on the widget to the actions stored in
     * WIDGET_CLICK, WIDGET_DOUBLE_CLICK and WIDGET_LONG_CLICK, which default to toggle, pause and
     * open.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
       

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            String action = prefs.getString("WIDGET_CLICK", "toggle");
            runAction(FilterService.this, action);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            String action = prefs.getString("WIDGET_DOUBLE_CLICK", "pause");
            runAction(FilterService.this, action);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            String action = prefs.getString("WIDGET_LONG_CLICK", "open");
            runAction(FilterService.this, action);
        }
    }
    
    /**
     * Sets moved first, even for none, so the listener's ACTION_UP does not save the position.
     * none does nothing, pause calls AppUtils.exitApp, and exit records EXIT_APP, removes
     * notifications, stops the service and ends the process. Any other value opens MainActivity,
     * in TOGGLE mode for toggle and in INTERNAL mode otherwise, as for open.
     */
    public static void runAction(FilterService service, String action) {
        service.moved=true;
        if (action.equals("none"))
            return;
        else if (action.equals("pause"))
            AppUtils.exitApp(service.context, prefs);
        else if (action.equals("exit")) {
            // commit writes synchronously, so EXIT_APP is stored before System.exit ends the
            // process.
            prefs.edit().putBoolean("EXIT_APP", true).commit();
            service.notificationManager.cancel(606);
            service.notificationManager.cancelAll();
            service.stopSelf();
            System.exit(0);
        } else {
            Intent mainIntent = new Intent(service, MainActivity.class);
            mainIntent.putExtra("START_MODE", action.equals("toggle") ? "TOGGLE":"INTERNAL");
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP);
            service.startActivity(mainIntent);
        }
    }
}
