/*
 * Serves as the app's Application object and as a static hub for process-wide state: the context,
 * a main-thread Handler, one shared progress dialog, the cookie store, a lazily built thread pool
 * and an in-memory group list. Most other static methods are typed getter and setter pairs over
 * the default SharedPreferences, keyed by the constants below. mSetting is assigned in onCreate,
 * so a static preference accessor called before onCreate finds it null. At startup onCreate seeds
 * the default groups, sends a shortcut request on first launch, bumps the launch counter and
 * starts watching screen on/off to run a cache cleaner. initialAll undoes the saved profile,
 * binding tokens, sync timestamps, cookies and in-memory data.
 */
package com.seldera.renmai;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.seldera.renmai.data.GroupData;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UMSCacheManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.exception.CaughtException;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.MyCookieStore;
import com.seldera.renmai.util.UMSHttpFilePool;
import com.seldera.renmai.util.UmsLog;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.xmlpull.v1.XmlPullParser;

public class RenMaiApplicataion extends Application{
	public static final String WEB_HOST_STRING = "server.example";
	public static final String LOCAL_HOST_STRING = "192.168.1.127";
	/**
	 * The version code and the version name follow each other, so 107 pairs with "1.0.7".
	 */
	public static final int CURRENT_APK_VERSION = 107;
	public static final String CURRENT_APK_VERSION_NAME = "1.0.7";
	public static final String PROMOTION = "android_market";
	
	/**
	 * The user id is stored as a String under this key, not a number, and getUserInfo parses it
	 * back.
	 */
	public static final String USER_ID = "uid";
	public static final String KEY_AVATAR_LINK = "avatar_link";
	public static final String SAVE_COOKIE = "cookie_saved";
	public static final String USER_NAME = "user_name";
	public static final String PASSWD = "passwd";
	public static final String KEY_AVATARTS = "avatar_ts";
	public static final String KEY_AVATARTS_TEMP = "avatar_ts_temp";	//使用临时时间戳保存用户头像

	public static final String KEY_LAST_REFRESH = "msg_last_refresh";
	public static final String KEY_CONTACT_BT = "contact_basets";
	public static final String KEY_WEIBO_NAME = "weibo_name";
	public static final String KEY_WEIBO_TOKEN = "weibo_token";
	public static final String KEY_WEIBO_TOKENSEC = "weibo_tockensec";
	public static final String KEY_WEIBO_AUTH = "weibo_auth";
	public static final String KEY_HOST = "host";
	public static final String KEY_LOCAL_GROUP = "local_group";
	public static final String GROUP_TAG = "group";

	/**
	 * Despite the names, these keys hold int counters that setLoginTime and setLaunchTime
	 * increment, not clock times.
	 */
	private static final String LOGIN_TIME = "login_time";
	private static final String LAUNCH_TIME = "launch";
	public static final String KEY_USERI_IMSI = "user_imsi";
	
	public static final String KEY_ALLOW_SERACH = "allow_search";	//本手机是否允许被搜索
	public static final String KEY_IS_OPEN = "isopen";	//是否公开name，记录当前状态
	public static final String KEY_ALLOW_REC = "allow_rec"; 		//是否允许被推荐
	
	/**
	 * Stays null until attachBaseContext runs; every helper that calls getString or
	 * getSystemService on it depends on that.
	 */
	static Context mContext;
	/**
	 * The no-argument Handler binds to the looper of the thread that initializes this class, which
	 * for the Application is the main thread, so runnables posted here run on the UI thread.
	 */
	static Handler mHandler = new Handler();
	/**
	 * Only one dialog is tracked: showProgressDialog replaces the reference, and a posted dismiss
	 * sets it back to null.
	 */
	static ProgressDialog mProgressDialog = null;
	static CookieStore mCookieStore = null;
	static UMSHttpFilePool mPool = null;
	public static boolean mbShowHint = false;
	private static SharedPreferences mSetting;
	/**
	 * An instance field rather than a static one, because only the screen receiver registered by
	 * this instance sets and stops it.
	 */
	UMSCacheManager mUmsCacheManager;
	/**
	 * Kept only in memory and never written to preferences, so it is empty again after the process
	 * restarts.
	 */
	static List<GroupData> mGroupDatas;
	
	/**
	 * Sets the static context before onCreate too, since a host may create the manifest's receivers
	 * (RenmaiMsgAutoFetch reads getInstance() as it loads) before it calls onCreate.
	 */
	@Override
	protected void attachBaseContext(Context base){
		super.attachBaseContext(base);
		mContext = this;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		mContext = this;
		Function_Utility.setAppContext(mContext);
		UmsLog.initFile();
		// Must come before the counter checks below, because getLoginTime and getLaunchTime read
		// mSetting.
		mSetting = PreferenceManager.getDefaultSharedPreferences(this);
		// A login count of 0 holds on a fresh install and again after initialHint or
		// initialLoginTime reset it, so the default groups are seeded again in those cases.
		if (getLoginTime() == 0){	//初始化分组
			initialGroupSet();
		}
		// The launch counter is only reset by clearing app data, so the shortcut request is
		// normally sent once.
		if (getLaunchTime() == 0){	//第一次启动程序,创建快捷方式
			createShortcut();
		}
		// Incrementing after the check means the second launch sees 1 and skips createShortcut.
		setLaunchTime();	//启动时递增该值
		get_exit_normal();
		// The flag stays false until some later call sets it true, so a false value at the next
		// start means that call did not happen.
		set_exit_normal(false);	//用于标识是否程序退出为正常情况
		registerCacheDetect();
		
	}
	
	/**
	 * Screen on and off broadcasts reach only receivers registered in code, not ones declared in
	 * the manifest, so the receiver is registered here and lives as long as the process.
	 */
	private void registerCacheDetect(){
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		BroadcastReceiver receiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_SCREEN_OFF)){
					//开启清理缓存线程
					mUmsCacheManager = new UMSCacheManager();
					mUmsCacheManager.setCacheManagerFolder(Function_Utility.getAvatarRootPath());
					mUmsCacheManager.setCacheLimitSize(-1L); //清理所有缓存
					mUmsCacheManager.start();
				}else if (action.equals(Intent.ACTION_SCREEN_ON)){
					// Screen-on can arrive before any screen-off, when the field is still null.
					if (mUmsCacheManager != null){
						mUmsCacheManager.stopRunning();
					}
				}

			}
		};
		
		registerReceiver(receiver,filter);
	}
	
	/**
	 * Replaces the whole stored group list with the four default names; a HashSet keeps no order,
	 * and two resources that resolve to the same text collapse into one entry.
	 */
	public static void initialGroupSet(){
		Set<String> gSet = new HashSet<String>();
		gSet.add(mContext.getString(R.string.contact_all));
		gSet.add(mContext.getString(R.string.contact_classmates));
		gSet.add(mContext.getString(R.string.contact_colleges));
		gSet.add(mContext.getString(R.string.contact_business));
		saveLocalGroup(gSet);
	}
	
	private void createShortcut(){

	    //设置需要快捷的Intent，设置点击快捷方式时，它启动的对象是哪个。
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    // The target is set by class, so tapping the shortcut opens RenMaiActivity through the
	    // launcher's main intent.
	    intent.setClass( getBaseContext(), RenMaiActivity.class);
	 
	    //创建快捷方式的Intent，不会有重复的
	    Intent shortcut_Intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
	    //是否允许重复，即是否可以创建多个一样的快捷方式。
	    shortcut_Intent.putExtra("duplicate", false);
	    //快捷方式的标题
	    shortcut_Intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContext.getString(R.string.app_name));
	    //快捷方式的图标
	    Parcelable icon = Intent.ShortcutIconResource.fromContext(mContext, R.drawable.ic_app);
	    shortcut_Intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
	    //快捷方式启动的对象
	    shortcut_Intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
	    //发送广播，以广播的方式发送消息
	    mContext.sendBroadcast(shortcut_Intent);
	}
	
	/**
	 * Returns the Application once attachBaseContext has run, and null before that.
	 */
	public static Context getInstance(){
		return mContext;
	}
	
	/**
	 * Tests the FLAG_DEBUGGABLE bit of the manifest flags, so it follows the build's debuggable
	 * setting rather than any runtime switch.
	 */
	public static boolean isDebuggable(){
		int appflags = mContext.getApplicationInfo().flags;
		return (appflags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	
	public static void saveUserImsi(String imsi){
		mSetting.edit().putString(KEY_USERI_IMSI, imsi).commit();
	}
	public static String getUserImsi(){
		return mSetting.getString(KEY_USERI_IMSI, "");
	}
	/**
	 * Compares the saved IMSI with the current value from Function_Utility; getUserImsi never
	 * returns null because it defaults to an empty string.
	 */
	public static boolean isSameSIMCard(){
		return getUserImsi().equals(Function_Utility.getRegisterSrc());
	}
	/**
	 * Most keys are string resources rather than constants, so renaming one of those resources
	 * changes the storage key and leaves earlier saved values unread.
	 */
	public static void saveUserInfo(UserInfo info){
		SharedPreferences.Editor editor = mSetting.edit();
		editor.putString(KEY_AVATAR_LINK, info.u_avatar);
		editor.putString(USER_ID, "" + info.user_id);
		editor.putInt(mContext.getString(R.string.friend_count), info.friend_count);
		editor.putString(mContext.getString(R.string.u_name), info.u_name);
		editor.putString(mContext.getString(R.string.u_company), info.u_company);
		editor.putString(mContext.getString(R.string.u_email), info.u_email);
		editor.putString(mContext.getString(R.string.u_mobile), info.u_mobile);
		editor.putString(mContext.getString(R.string.u_position), info.u_position);
		editor.putString(mContext.getString(R.string.u_address), info.u_address);
		editor.putString(mContext.getString(R.string.u_fixline), info.u_fixline);
		editor.putString(mContext.getString(R.string.u_fax), info.u_fax);
		
		editor.putString(mContext.getString(R.string.u_qq), info.u_qq);
		editor.putString(mContext.getString(R.string.u_msn), info.u_msn);
		editor.putString(mContext.getString(R.string.u_weibo), info.u_weibo);
		editor.putString(mContext.getString(R.string.u_web), info.u_web);
		editor.putString(mContext.getString(R.string.u_tag), info.u_tag);
		
		editor.putString(mContext.getString(R.string.u_business), info.u_business);
		editor.putString(mContext.getString(R.string.u_signature), info.u_signature);
		editor.putString(KEY_WEIBO_NAME,info.u_weibonname);
		editor.putString(KEY_WEIBO_AUTH,info.u_weiboauth);
		// The profile fields go out in one commit; the tokens and the name below are written by
		// separate commits afterwards.
		editor.commit();
		
		//存储两个token
		if (info.isWeiboAuthAvailable()){
			// String.split takes a regex, but this delimiter has no regex metacharacters, so it
			// matches literally: "a" + delimiter + "b" gives ["a", "b"]. Only the first two pieces
			// are used, and with fewer than two the stored tokens stay unchanged.
			String[]tokens =  info.u_weiboauth.split("!@##TOKEN_SPLIT##@!");
			if (tokens.length >= 2){
				saveWeiboToken(tokens[0]);
				saveWeiboTokenSec(tokens[1]);
			}
		}
		saveUserName(info.u_name);	//单独保存个人名片中的用户名
	}
	
	/**
	 * Reads back the fields saveUserInfo writes, with null for missing strings and 0 for a missing
	 * friend count; the two weibo tokens are not read into the object.
	 */
	public static UserInfo getUserInfo(){

		UserInfo info = new UserInfo();
		try{
			String idString = getUserid();
			if (idString != null){
				// getUserid defaults to "0", so an unsaved id parses to 0; a non-numeric value is
				// logged and leaves the id as new UserInfo set it.
				info.user_id = Long.parseLong(idString);
			}
		}catch(Exception e){
			UmsLog.error(e);
		}
		
		info.u_avatar = getAvatarLink();
		info.u_name = mSetting.getString(mContext.getString(R.string.u_name), null);
			
		info.u_company = mSetting.getString(mContext.getString(R.string.u_company), null);
		info.u_email = mSetting.getString(mContext.getString(R.string.u_email), null);
		info.u_mobile = mSetting.getString(mContext.getString(R.string.u_mobile),null);
		info.u_position = mSetting.getString(mContext.getString(R.string.u_position), null);
		
		info.u_address = mSetting.getString(mContext.getString(R.string.u_address), null);
		info.u_fixline = mSetting.getString(mContext.getString(R.string.u_fixline), null);
		info.u_fax = mSetting.getString(mContext.getString(R.string.u_fax), null);
		info.u_qq = mSetting.getString(mContext.getString(R.string.u_qq), null);
		info.u_msn = mSetting.getString(mContext.getString(R.string.u_msn), null);
		
		info.u_weibo = mSetting.getString(mContext.getString(R.string.u_weibo), null);
		info.u_web = mSetting.getString(mContext.getString(R.string.u_web), null);
		info.u_tag = mSetting.getString(mContext.getString(R.string.u_tag),null);
		info.u_business = mSetting.getString(mContext.getString(R.string.u_business), null);
		info.u_signature = mSetting.getString(mContext.getString(R.string.u_signature), null);
		info.friend_count = mSetting.getInt(mContext.getString(R.string.friend_count), 0);
		
		info.u_weibonname = getWeiboName();
		info.u_weiboauth = getWeiboAuth();
		return info;
	}
	
	public static String getAvatarLink(){
		return mSetting.getString(RenMaiApplicataion.KEY_AVATAR_LINK,null);
	}
	
	public static void setAvatarLink(String avatarlink){
		mSetting.edit().putString(KEY_AVATAR_LINK,avatarlink).commit();
	}
	
	public static long getAvatarTs() {
		return mSetting.getLong(RenMaiApplicataion.KEY_AVATARTS, 0);
	}

	public static void setAvatarTs(long ts){
		mSetting.edit().putLong(KEY_AVATARTS,ts).commit();
	}

	public static long getAvatarTempTs(){
		return mSetting.getLong(KEY_AVATARTS_TEMP,0);
	}
	
	public static void setAvatarTempTs(long ts){
		mSetting.edit().putLong(KEY_AVATARTS_TEMP,ts).commit();
	}
	public static CookieStore getCookieStore() {
		return mCookieStore;
	}

	public static void setCookieStore(CookieStore cookieStore) {
		RenMaiApplicataion.mCookieStore = cookieStore;
	}
	
	/**
	 * Needs both a store and at least one cookie in it; an empty store counts as unavailable.
	 */
	public static boolean isCookieAvailable(){
		return (mCookieStore != null && mCookieStore.getCookies().size() != 0);
	}

	public static boolean isCookieSaved(){
		return mSetting.getBoolean(SAVE_COOKIE, false);
	}
	public static void saveCookie(boolean bsave) {
		mSetting.edit().putBoolean(SAVE_COOKIE, bsave).commit();
	}
	
	public static void setLoginTag(boolean login){
		mSetting.edit().putBoolean("login_tag", login).commit();
	}
	
	public static boolean getLoginTag(){
		return mSetting.getBoolean("login_tag", false);
	}
	
	/**
	 * Reads, adds one, then commits: starting from 0 one call stores 1, which is the value
	 * isFirstRegLogin looks for.
	 */
	public static void setLoginTime() {
		mSetting.edit().putInt(LOGIN_TIME,getLoginTime() + 1).commit();
	}

	public static void setLaunchTime() {
		mSetting.edit().putInt(LAUNCH_TIME,getLaunchTime() + 1).commit();
	}
	
	/**
	 * Resetting the login count to 0 makes the next onCreate seed the default groups again, and
	 * setting reg_suc true means one later setLoginTime makes isFirstRegLogin return true.
	 */
	public static void initialHint(){
		initialLoginTime();
		mbShowHint = false;
		setRegisterSuc(true);
		set_show_sendHint(true);
		set_showAddHint(true);
		set_showSendHintB(true);
		set_showSelectHint(true);
	}

	public static void initialLoginTime() {
		mSetting.edit().putInt(LOGIN_TIME,0).commit();
	}
	
	public static int getLoginTime() {
		return mSetting.getInt(LOGIN_TIME, 0);
	}
	
	public static int getLaunchTime() {
		return mSetting.getInt(LAUNCH_TIME, 0);
	}
	
	
	/**
	 * Posting to mHandler lets background threads call this; the final parameters are captured by
	 * the runnable and shown later on the UI thread.
	 */
	public static void popToast(final String msg,final int duration) {
		mHandler.post(new Runnable() {		
			public void run() {
				Toast.makeText(mContext, msg, duration).show();
			}
		});
	}
	
	/**
	 * The resource is resolved on the caller's thread, and only the resulting text is posted.
	 */
	public static void popToast(int msgid,final int duration){
		final String msg = mContext.getString(msgid);
		popToast(msg,duration);
	}
	
	public static void setProgressCancelable(boolean bCancel){
		if (mProgressDialog != null){
			mProgressDialog.setCancelable(bCancel);
		}
	}
	
	/**
	 * Unlike the update and dismiss helpers, this builds and shows the dialog directly, so it has
	 * to run on the UI thread with a context that can host a dialog, such as an Activity.
	 */
	public static void showProgressDialog(Context ct,int titleId,String msg) {

		mProgressDialog = new ProgressDialog(ct);
		// Called after the field is assigned, because setProgressCancelable acts on
		// mProgressDialog and does nothing while it is null.
		setProgressCancelable(true);
		// Passing -1 as the title id leaves the dialog without a title.
		if (titleId != -1){
			mProgressDialog.setTitle(titleId);
		}
		mProgressDialog.setMessage(msg);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.show();
	}

	/**
	 * When the dialog has already been dismissed, the posted update finds null and does nothing.
	 */
	public static void updateProgressDialog(final String message) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.setMessage(message);
				}
			}
		});
		
	}
	
	public static ProgressDialog getProgressDialog(){
		return mProgressDialog;
	}
	
	public static void dismissProgresDialog(){
		mHandler.post(new Runnable() {
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					// Clearing the reference makes later updates and cancel changes no-ops until
					// showProgressDialog builds a new dialog.
					mProgressDialog = null;
				}
			}
		});
	}
	
	public static String getUserid(){
		return mSetting.getString(USER_ID, "0");
	}

	public static void saveUserid(String uid){
		mSetting.edit().putString(USER_ID, uid).commit();
	}
	
	
	
	public static void saveUserName(String u_name) {
		mSetting.edit().putString(mContext.getString(R.string.u_name), u_name).commit();
	}
	
	public static String getUserName(){
		return mSetting.getString(mContext.getString(R.string.u_name), null);
	}
	
	/**
	 * Shares the u_mobile key with saveUserInfo, so saving a profile also replaces the registered
	 * number.
	 */
	public static String getRegPbNum(){
		return mSetting.getString(mContext.getString(R.string.u_mobile), null);
	}
	
	public static void saveRegPbNum(String regnum) {
		mSetting.edit().putString(mContext.getString(R.string.u_mobile), regnum).commit();
	}
	
	public static String getPasswd(){
		return mSetting.getString(RenMaiApplicataion.PASSWD,null);
	}
	
	public static void savePasswd(String passwd){
		mSetting.edit().putString(PASSWD, passwd).commit();
	}
		
	public static void saveGetAllMsgFreshTs(long lastRefreshTs){
		mSetting.edit().putLong(KEY_LAST_REFRESH, lastRefreshTs).commit();
	}
	
	public static long getLastMsgRefreshTs(){
		return mSetting.getLong(KEY_LAST_REFRESH, 0);
	}
	
	public static void setContactsBaseTs(long ts){
		mSetting.edit().putLong(KEY_CONTACT_BT, ts).commit();
	}
	
	public static long getContactsBaseTs(){
		return mSetting.getLong(KEY_CONTACT_BT,0);
	}
	
	/**
	 * Stores the caller's list reference, so changes the caller makes to that list later show
	 * through getAllGroups.
	 */
	public static void saveAllGroups(List<GroupData> groupDatas) {
		mGroupDatas = groupDatas;
	}
	
	public static List<GroupData> getAllGroups(){
		return mGroupDatas;
	}
	
	/**
	 * Stores the set as a small XML string. htmlEncode escapes markup, so "A&B" is written as
	 * <group>A&amp;B</group>; a null entry is appended by StringBuilder as the text "null".
	 */
	public static void saveLocalGroup(Set<String> groupSet){
			
			StringBuilder builder = new StringBuilder();
			builder.append("<glist>");
			for (String group : groupSet){
				//转义分组名，避免破坏XML结构
				builder.append("<group>").append(group == null ? null : TextUtils.htmlEncode(group)).append("</group>");
			}
			builder.append("</glist>");
			mSetting.edit().putString(KEY_LOCAL_GROUP, builder.toString()).commit();
		
	}
	
	/**
	 * An absent or empty value yields an empty set; otherwise each group element's text is
	 * collected, and any parse error propagates to the caller.
	 */
	public static Set<String> getLoaclGroupSet() throws Exception{
		String groupxml =  mSetting.getString(KEY_LOCAL_GROUP, null);
		Set<String> groupSet = new HashSet<String>();
		if (groupxml == null || groupxml.length() == 0){
			
		}else{	
			XmlPullParser parser = Xml.newPullParser();	
			ByteArrayInputStream inputStream = new ByteArrayInputStream(groupxml.getBytes());
			parser.setInput(inputStream, null);
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_TAG:
					if (parser.getName().equals(GROUP_TAG)){
						// nextText returns the decoded text, so the stored "A&amp;B" comes back as
						// "A&B", matching what saveLocalGroup received.
						String gname = parser.nextText();	//添加group内容
						groupSet.add(gname);
					}
					break;
				}		
				eventType = parser.next();
			}	
		}
		return groupSet;
	}
	
	/**
	 * Built on the first call and the same instance is returned afterwards.
	 */
	public static UMSHttpFilePool getThreadPool(){
		if (mPool == null){
			mPool = new UMSHttpFilePool();
		}
		return mPool;
	}
	
	public static void setAllowSearch(boolean bAllow){
		mSetting.edit().putBoolean(KEY_ALLOW_SERACH, bAllow).commit();
	}
	
	public static boolean getAllowSearch(){
		// Defaults to true, so search is allowed until set otherwise; getIsOpen below defaults to
		// false.
		return mSetting.getBoolean(KEY_ALLOW_SERACH, true);
	}
	public static void setIsOpen(boolean bAllow){
		mSetting.edit().putBoolean(KEY_IS_OPEN,bAllow).commit();
	}
	
	public static boolean getIsOpen(){
		return mSetting.getBoolean(KEY_IS_OPEN, false);
	}
	public static void setAllowRecommend(boolean bAllow){
		mSetting.edit().putBoolean(KEY_ALLOW_REC, bAllow).commit();
	}
	
	public static boolean getAllowRecommand(){
		return mSetting.getBoolean(KEY_ALLOW_REC, true);
	}
	
	/**
	 * Falls back to WEB_HOST_STRING until setHost stores another host.
	 */
	public static String getHost(){
		return mSetting.getString(KEY_HOST, WEB_HOST_STRING);
	}
	
	public static void setHost(String host){
		mSetting.edit().putString(KEY_HOST,host).commit();
	}
	
	/**
	 * Asks for only the most recent task and compares its top activity's package with this app's
	 * package; with no task returned the answer is false.
	 */
	public static boolean isTopActivity(){
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = manager.getRunningTasks(1);
		if (tasksInfo.size() > 0){
			String packageName = mContext.getPackageName();
			if (packageName.equals(tasksInfo.get(0).topActivity.getPackageName())){
				return true;
			}
		}
		return false;
	}
	/**
	 * 以下方法用于存储绑定信息的相关内容
	 */
	
	public static void saveWeiboName(String name){
		mSetting.edit().putString(KEY_WEIBO_NAME, name).commit();
	}
	
	public static void saveWeiboAuth(String auth){
		mSetting.edit().putString(KEY_WEIBO_AUTH, auth).commit();
	}
	public static void saveWeiboToken(String token){
		mSetting.edit().putString(KEY_WEIBO_TOKEN,token).commit();
	}
	
	public static void saveWeiboTokenSec(String tokensec){
		mSetting.edit().putString(KEY_WEIBO_TOKENSEC,tokensec).commit();
	}
	
	public static String getWeiboName(){
		return mSetting.getString(KEY_WEIBO_NAME, null);
	}
	
	public static String getWeiboToken(){
		return mSetting.getString(KEY_WEIBO_TOKEN,null);
	}
	
	public static String getWeiboTokenSec(){
		return mSetting.getString(KEY_WEIBO_TOKENSEC,null);
	}
	public static String getWeiboAuth(){
		return mSetting.getString(KEY_WEIBO_AUTH, null);
	}
	
	/**
	 * Writes the two tokens as two separate commits, not as one.
	 */
	public static void saveBindingItem(String token,String tokensec){
		saveWeiboToken(token);
		saveWeiboTokenSec(tokensec);
	}
	
	/**
	 * Saves a freshly constructed UserInfo over the profile keys, clears the weibo binding
	 * strings, reseeds the default groups and zeroes both sync timestamps before dropping cookies
	 * and in-memory manager data. No call here writes the password, host, IMSI or launch and login
	 * counters.
	 */
	public static void initialAll(){
		UserInfo info = new UserInfo();
		saveWeiboAuth("");
		saveWeiboName("");
		saveWeiboToken("");
		saveWeiboTokenSec("");
		saveUserInfo(info);
		initialGroupSet();
		saveGetAllMsgFreshTs(0);
		setContactsBaseTs(0);
		setCookieStore(null);
		saveCookie(false);
		MyCookieStore.clearCookie();
		//清除所有的内存数据
		RenMaiDataEngine engine = RenMaiDataEngine.getRenMaiDataEngine();
		engine.getContactDataManager().clearData();
		engine.getUserMessageManager().clearData();
		engine.clearAllManager();
	}
	
	/**
	 * Both request-token values are written in a single commit, so they are saved together.
	 */
	public static void saveRequsetToken(String token,String tokenSec){
		mSetting.edit().putString("req_token", token).
		putString("req_tokenSec",tokenSec).commit();
	}
	
	public static String getRequestToken(){
		return mSetting.getString("req_token",null);
	}
	public static String getRequestTokenSec(){
		return mSetting.getString("req_tokenSec",null);
	}
	public static boolean isAuthDone(){
		// Defaults to true, so authorization counts as done until setAuthDone(false) is stored.
		return mSetting.getBoolean("auth_done", true);
	}
	public static void setAuthDone(boolean bAuthDone){
		mSetting.edit().putBoolean("auth_done", bAuthDone).commit();
	}
	
	public static void saveExitStatus(boolean bExitLogin){
		mSetting.edit().putBoolean("exit_login", bExitLogin).commit();
	}
	public static boolean getExitStatus(){
		return mSetting.getBoolean("exit_login", false);
	}
	public static void save_ps(String ps){
		mSetting.edit().putString("ps_string",ps).commit();
	}
	public static String get_ps(){
		return mSetting.getString("ps_string", null);
	}
	
	public static void set_showAddHint(boolean bshow){
		mSetting.edit().putBoolean("show_add_hint", bshow).commit();
	}
	
	public static boolean get_showAddHint(){
		return mSetting.getBoolean("show_add_hint", true);
	}
	
	public static void set_show_sendHint(boolean bshow){
		mSetting.edit().putBoolean("show_send_hint", bshow).commit();
	}
	
	public static boolean get_show_sendHint(){
		return mSetting.getBoolean("show_send_hint", true);
	}
	
	public static void set_exit_normal(boolean bexitnormal){
		mSetting.edit().putBoolean("exit_normal", bexitnormal).commit();
	}
	
	public static boolean get_exit_normal(){
		return mSetting.getBoolean("exit_normal",false);
	}
	
	public static void saveLastCacheCleanTs(){
		long timeStamp = System.currentTimeMillis();
		mSetting.edit().putLong("ums_cache_clean", timeStamp).commit();
	}
	
	/**
	 * With nothing saved, the default is computed on each call as now minus def, so a caller
	 * passing one day in milliseconds sees a clean exactly one day ago.
	 */
	public static long getLastCacheCleanTs(long def){
		return mSetting.getLong("ums_cache_clean", System.currentTimeMillis() - def);
	}
	
	public static void set_showSendHintB(boolean bshow){
		mSetting.edit().putBoolean("show_send_hintb", bshow).commit();
	}
	
	public static boolean get_show_sendHintB(){
		return mSetting.getBoolean("show_send_hintb", true);
	}
	
	public static void set_showSelectHint(boolean bshow){
		mSetting.edit().putBoolean("showSelectHint", bshow).commit();
	}
	
	public static boolean get_showSelectHint(){
		return mSetting.getBoolean("showSelectHint", true);
	}
	
	public static void setRegisterSuc(boolean breg){
		mSetting.edit().putBoolean("reg_suc", breg).commit();
	}
	
	public static boolean isRegisterSuc(){
		return mSetting.getBoolean("reg_suc", false);
	}
	
	/**
	 * True only when the login count is exactly 1 and registration succeeded, for example right
	 * after initialHint followed by one setLoginTime; a second login makes it false.
	 */
	public static boolean isFirstRegLogin(){
		return (getLoginTime() == 1) && RenMaiApplicataion.isRegisterSuc();
	}
	
	/**
	 * Delegates to CaughtException, which decides what is sent.
	 */
	public static void sendEx(){
		CaughtException.sendUnCaughtException();
	}
}
