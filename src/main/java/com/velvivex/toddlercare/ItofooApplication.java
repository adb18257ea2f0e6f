/*
 * Application class for the main app. In the main process, startup wires the router, the network
 * system info and a "loginOK" observer; on login that observer sets up push, the database and
 * online state, and on logout it tears them down. It forwards foreground and background changes to
 * the work-time block and keeps the scan shortcut in step with the account. It also routes event,
 * web-app and native-app openings requested by fragments to the matching activity or fragment. Its
 * push and logging hooks are empty here, so a subclass can supply them.
 */
package com.velvivex.toddlercare;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.IStrategy;
import com.velvivex.itofoolibrary.ViewPhotoActivity;
import com.velvivex.itofoolibrary.ViewVideoActivity;
import com.velvivex.itofoolibrary.WebViewActivity;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.ViewPhotoFragment;
import com.velvivex.itofoolibrary.home.BabyProfileFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.ShortcutUtility;
import com.velvivex.itofoolibrary.video.VideoViewFragment;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.children.BabyEventListFragment;
import com.velvivex.toddlercare.data.Options;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.network.SystemInfo;
import com.velvivex.toddlercare.storage.DatabaseHelper;
import com.velvivex.toddlercare.toolbox.CommunityDailyTabFragment;
import com.velvivex.toddlercare.toolbox.MamiCallFragment;
import com.velvivex.toddlercare.toolbox.StandardPhotoSettingsFragment;
import com.velvivex.toddlercare.toolbox.recordnotify.RecordNotifyFragment;
import com.velvivex.toddlercare.ui.toolbox.ActivityGroupTabFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class ItofooApplication extends BaseApplication
{
    /**
     * The cast succeeds only when the running application is this class or a subclass of it.
     */
    public static ItofooApplication sharedApplication() {
        return (ItofooApplication)BaseApplication.sharedApplication();
    }

    /**
     * Called when the application is starting, before any activity, service,
     * or receiver objects (excluding content providers) have been created.
     * Implementations should be as quick as possible (for example using
     * lazy initialization of state) since the time spent in this function
     * directly impacts the performance of starting the first activity,
     * service, or receiver in a process.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Setup below runs only in the main process. Other processes of the app skip the router,
        // network and push wiring.
        if (mIsMainProcess)
        {
            if (getEnableLog()) {
                super.directLog2File("toddlercare.log");
            }
            AppRouter.get().setRouterMap(ToddlerCareService.class, new ToddlerCareServiceImpl());

            Network.setSystemInfo(new SystemInfo(this));

            // The observer is added before Network.initialize runs, so it is already in place when
            // initialization starts.
            Network.getInstance().addObserverForKey("loginOK", new Network.OnVariableChangeObserver()
            {
                @Override
                public void onKeyChangedListener(String key, JSONObject value)
                {
                    // Every change to the key re-reads the login state. On login it sets up push,
                    // then the database, then online state, then push registration. On logout it
                    // marks the app offline and frees the database helper.
                    if (Network.getInstance().isLoginOK())
                    {
                        ItofooApplication.this.onCreatePush();
                        // A database failure is only printed, so the login path still goes on to
                        // online state and push registration.
                        try
                        {
                            ItofooApplication.this.initializeDatabase();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        OnlineFragment.onLogin();
                        ItofooApplication.this.registerPush();
                    }
                    else
                    {
                        OnlineFragment.onLogout();
                        DatabaseHelper.freeInstance();
                    }
                }
            });
            Network.initialize(this);
        }
    }

    @Override
    public Class getMainActivityClass()
    {
        return MainActivity.class;
    }

    /**
     * This method is for use in emulated process environments. It will never
     * be called on a production Android device, where processes are removed by
     * simply killing them; no user code (including this callback) is executed
     * when this happens.
     */
    @Override
    public void onTerminate()
    {
        if (mIsMainProcess)
        {
            onDestroyPush();
        }
        super.onTerminate();
    }

    /**
     * Called by the system when the device configuration changes while your
     * component is running. On a locale change the shortcut is refreshed and,
     * on older systems, the process exits when the app is not in the foreground.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mIsMainProcess)
        {
            // On a locale change the shortcut is rebuilt. On API level 30 or lower, if the app is
            // not in the foreground, every activity is finished and the process exits.
            if (mLocaleChanged == true)
            {
                updateShortcut(getApplicationContext());
                if (Build.VERSION.SDK_INT <= 30)
                {
                    if (!mLocaleForeground)
                    {
                        finishAllActivity();
                        Runtime.getRuntime().exit(0);
                    }
                }
            }
        }
    }

    public static void updateShortcut(Context context)
    {
        // Nothing changes while logged out.
        if (!Network.getInstance().isLoginOK())
        {
            return;
        }
        // A nonzero trial value or a manager account leaves no scan shortcut. Any other account
        // has the shortcut removed and then added again, so it is recreated from the current
        // string and icon resources.
        if (Network.getInstance().getTrial() != 0 || EventOperation.isManager())
        {
            ShortcutUtility.removeShortcut(context, R.string.scan_qrcode_title);
        }
        else
        {
            ShortcutUtility.removeShortcut(context, R.string.scan_qrcode_title);
            ShortcutUtility.addShortcut(context, MainActivity.class, R.string.scan_qrcode_title, R.drawable.ic_scan_code);
        }
    }
    public static void removeShortcut(Context context)
    {
        ShortcutUtility.removeShortcut(context, R.string.scan_qrcode_title);
    }
    // Called when the activity changes from not-foreground to foreground state.
    @Override
    protected void changeToForeground(Activity activity)
    {
        // Coming to the foreground cancels every notification this app has posted, then resumes
        // the work-time block checks.
        final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        BlockAccessActivity.onChangeToForeground();
    }
    // Called when the activity changes from foreground to not-foreground state.
    @Override
    protected void changeToBackground(Activity activity)
    {
        BlockAccessActivity.onChangeToBackground();
    }

    /**
     * Default hooks: logging is off, every push method does nothing and guardian care reports
     * false. JPushApplication overrides the push methods.
     */
    @Override public void addModuleApplication() {}
    public boolean getEnableLog() { return false; }
    public void onCreatePush() {}
    public void onDestroyPush() {}
    public void checkRegisterPush(Activity activity) {}
    public void registerPush() {}
    public void unRegisterPush() {}
    public boolean isApplicationGuardianCare() { return false; }

    public void initializeDatabase() throws Exception
    {
        DatabaseHelper.initializeDatabase(this);
    }

    public BabyProfileFragment createBabyProfileFragment(int eventId)
    {
        return com.velvivex.toddlercare.home.BabyProfileFragment.newInstance(eventId);
    }
    @Override
    public int getLaunchDrawable()
    {
        return R.drawable.ic_launcher;
    }

    @Override
    public void registerEventCreator()
    {
        // The event UI creator is the registry later used to check whether an event type can open
        // and to pick its fragment class.
        mEventUICreator = MapFavorConfig.sInstance.createEventUIEditor();
    }

    @Override
    public void initializeInstances()
    {
        // getInstance is called only to create these singletons early; the results are not kept.
        BabyData.getInstance();
        Options.getInstance();
    }
    @Override
    public IStrategy getStrategy()
    {
        return mStrategy;
    }
    /**
     * A single Strategy is created with the application and returned by every getStrategy call.
     */
    private Strategy mStrategy = new Strategy();

    @Override
    public void openEventActivity(BaseFragment fragment, final JSONObject search, boolean editMode)
    {
        // Opening requires a positive "eventid" and a "baby" object whose "babyid" is positive;
        // otherwise nothing opens. For example, eventid 12 with baby {babyid 3} proceeds, while
        // babyid 0 stops here.
        int event_id = Network.parseIntValue(search, "eventid", 0);
        JSONObject baby = search.optJSONObject("baby");
        if (event_id > 0 && baby != null)
        {
            int baby_id = baby.optInt("babyid");
            if (baby_id > 0)
            {
                EventInformation eventinfo = new EventInformation();
                eventinfo._eventId = event_id;
                eventinfo.updateData(search);
                // This check is a separate if, so a diary-sign event shows the evaluation alert
                // and still goes on to the photo, video and registered-type dispatch below.
                if (eventinfo._type == ItofooProtocol.BabyEvent.PARENTS_DIARY_SIGN.getEvent())
                {
                    showEvaluationAlert(fragment, baby_id, eventinfo);
                }
                // Photo and video events open their dedicated viewers. Any other type opens only
                // if it maps to an enum value registered with the event UI creator, in editor mode
                // or search mode according to editMode.
                if (eventinfo._type == ItofooProtocol.BabyEvent.PHOTO.getEvent())
                {
                    startViewPhotoActivity(fragment.getActivity(), baby_id, eventinfo);
                }
                else if (eventinfo._type == ItofooProtocol.BabyEvent.VIDEO.getEvent())
                {
                    startViewVideoActivity(fragment.getActivity(), baby_id, eventinfo);
                }
                else
                {
                    ItofooProtocol.BabyEvent baby_event = ItofooProtocol.BabyEvent.valueOf(eventinfo._type);
                    if (baby_event != null && sharedApplication().getEventUICreator().isEventTypeRegistered(baby_event))
                    {
                        if (editMode == true)
                        {
                            startEventActivityForEditor(fragment.getActivity(), baby_id, baby, baby_event, eventinfo);
                        }
                        else
                        {
                            startEventActivityForSearch(fragment.getActivity(), baby_id, baby, baby_event, eventinfo);
                        }
                    }
                }
            }
        }
    }
    @Override
    public void openKeyEventActivity(BaseFragment fragment, final JSONObject search)
    {
        // This applies the same eventid and babyid rules as openEventActivity. It also requires an
        // "event" object holding a non-empty "key"; each failed check logs an error and returns.
        int event_id = Network.parseIntValue(search, "eventid", 0);
        JSONObject baby = search.optJSONObject("baby");
        if (event_id > 0 && baby != null)
        {
            int baby_id = baby.optInt("babyid");

            if (baby_id > 0)
            {
                JSONObject eventObj = search.optJSONObject("event");
                if (eventObj == null)
                {
                    Log.e("Application", "openKeyEventActivity has no event");
                    return;
                }
                if (!eventObj.has("key"))
                {
                    Log.e("Application", "openKeyEventActivity event no key");
                    return;
                }
                // has() also passes when the key's value is an empty string, so this check rejects
                // that case.
                if (TextUtils.isEmpty(eventObj.optString("key")))
                {
                    Log.e("Application", "openKeyEventActivity event key is empty");
                    return;
                }
                EventInformation eventinfo = new EventInformation();
                eventinfo._eventId = event_id;
                eventinfo.updateData(search);
                ItofooProtocol.BabyEvent baby_event = ItofooProtocol.BabyEvent.valueOf(eventinfo._type);
                if (baby_event != null && sharedApplication().getEventUICreator().isEventTypeRegistered(baby_event))
                {
                    startEventActivityForKeyEntry(fragment.getActivity(), baby_id, baby, baby_event, eventinfo);
                }
            }
        }
    }

    private void showEvaluationAlert(BaseFragment fragment, int baby_id, EventInformation eventinfo)
    {
        BabyEventListFragment.showEvaluationAlert(fragment, baby_id, eventinfo);
    }
    private void startViewPhotoActivity(Activity activity, int baby_id, EventInformation eventinfo)
    {
        final Intent intent = new Intent();
        intent.setClass(activity, ViewPhotoActivity.class);
        intent.putExtra("args",  ViewPhotoFragment.createArguments(baby_id, eventinfo));
        activity.startActivity(intent);
    }
    private void startViewVideoActivity(Activity activity, int baby_id, EventInformation eventinfo)
    {
        // Whether the video can be edited is decided by the itofoo EventOperation class, not the
        // toddlercare one imported in this file.
        boolean isEditable = com.velvivex.itofoo.event.EventOperation.canEditable(eventinfo);
        final Intent intent = new Intent();
        intent.setClass(activity, ViewVideoActivity.class);
        intent.putExtra("args", VideoViewFragment.createArguments(baby_id, eventinfo, isEditable, true));
        activity.startActivity(intent);
    }
    private void startEventActivityForEditor(Activity activity, int baby_id, JSONObject baby_obj, ItofooProtocol.BabyEvent baby_event, EventInformation eventinfo)
    {
        // The three start methods differ only in the argument builder they use. Each takes the
        // fragment class from the event UI creator, uses its name as the tag and launches it
        // through the reflect activity.
        BaseReflectActivity.ReflectData reflectData = new BaseReflectActivity.ReflectData();
        reflectData.args = EventBaseFragment.createArguments(baby_id, baby_obj, eventinfo);
        reflectData.clz = getEventUICreator().getEventClass(baby_event, eventinfo);
        reflectData.tag = reflectData.clz.getName();
        BaseReflectActivity.startReflectActivity(activity, reflectData);
    }
    private void startEventActivityForSearch(Activity activity, int baby_id, JSONObject baby_obj, ItofooProtocol.BabyEvent baby_event, EventInformation eventinfo)
    {
        BaseReflectActivity.ReflectData reflectData = new BaseReflectActivity.ReflectData();
        reflectData.args = EventBaseFragment.createArgumentsForSearch(baby_id, baby_obj, eventinfo);
        reflectData.clz = getEventUICreator().getEventClass(baby_event, eventinfo);
        reflectData.tag = reflectData.clz.getName();
        BaseReflectActivity.startReflectActivity(activity, reflectData);
    }
    private void startEventActivityForKeyEntry(Activity activity, int baby_id, JSONObject baby_obj, ItofooProtocol.BabyEvent baby_event, EventInformation eventinfo)
    {
        BaseReflectActivity.ReflectData reflectData = new BaseReflectActivity.ReflectData();
        reflectData.args = EventBaseFragment.createArgumentsForKeyEntry(baby_id, baby_obj, eventinfo);
        reflectData.clz = getEventUICreator().getEventClass(baby_event, eventinfo);
        reflectData.tag = reflectData.clz.getName();
        BaseReflectActivity.startReflectActivity(activity, reflectData);
    }

    @Override
    public void openWebViewApp(BaseFragment fragment, JSONObject info, ArrayList<Integer> ids)
    {
        String appid = info.optString("appid");
        String name = info.optString("name");
        String type = info.optString("type");
        String uri = info.optString("uri");
        String version = info.optString("version");
        String url = null;
        // A url is built only from a non-empty uri. For example, a "web" type with uri "a" gives
        // the SSL domain plus "/app/a?communityid=" and the current community id.
        if (!TextUtils.isEmpty(uri))
        {
            if (type.compareTo("web") == 0)
            {
                url = String.format("%s/app/%s", Network.getInstance().getDomainSSL(), uri);
                url += "?communityid=" + BabyList.getInstance().getCommunityId();
            }
            else
            {
                // uri is non-empty here, so charAt(0) exists. A leading slash is not doubled, so
                // "/a" and "a" both give the SSL domain plus "/app/a".
                if (uri.charAt(0) == '/')
                {
                    url = String.format("%s/app%s", Network.getInstance().getDomainSSL(), uri);
                }
                else
                {
                    url = String.format("%s/app/%s", Network.getInstance().getDomainSSL(), uri);
                }
            }
        }
        // An empty uri leaves url null, and nothing opens.
        if (TextUtils.isEmpty(url))
        {
            return;
        }
        Bundle args = new Bundle();
        args.putString("title", name);
        args.putString("url", url);
        args.putString("app_type", type);
        WebViewActivity.startWebViewActivity(fragment.getActivity(), args);
    }

    @Override
    public void openNativeApp(BaseFragment fragment, JSONObject info)
    {
        ActionBarBaseActivity activity = fragment.getActionBarBaseActivity();
        String appid = info.optString("appid");
        String name = info.optString("name");
        String version = info.optString("version");
        // App ids are matched without regard to case. An id matching none of the five pushes no
        // fragment.
        if (appid != null && appid.equalsIgnoreCase("pickupremind"))
        {
            MamiCallFragment frag = MamiCallFragment.newInstance();
            activity.pushZFragment(frag);
        }
        else if (appid != null && appid.equalsIgnoreCase("calendar"))
        {
            CommunityDailyTabFragment frag = CommunityDailyTabFragment.newInstance();
            activity.pushZFragment(frag);
        }
        else if (appid != null && appid.equalsIgnoreCase("facerecognize"))
        {
            StandardPhotoSettingsFragment frag = StandardPhotoSettingsFragment.newInstance();
            activity.pushZFragment(frag);
        }
        else if (appid != null && appid.equalsIgnoreCase("activitygroup"))
        {
            ActivityGroupTabFragment frag = ActivityGroupTabFragment.newInstance();
            activity.pushZFragment(frag);
        }
        else if (appid != null && appid.equalsIgnoreCase("communityroutine"))
        {
            RecordNotifyFragment frag = RecordNotifyFragment.newInstance();
            activity.pushZFragment(frag);
        }
    }
}
