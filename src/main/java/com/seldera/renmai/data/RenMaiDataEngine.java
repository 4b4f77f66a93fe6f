/*
 * Sends requests to the app's server and hands each response body to a manager object for parsing,
 * then returns that manager's result. Most public methods build an "op=..." query string and turn
 * it into a URI with Function_Utility.getURI, using the "register" path for account setup and
 * "rapi" for most other calls. The request is either a GET or a UTF-8 form POST whose single field
 * holds hand-built XML. A non-null response stream goes to RenmaiPreLoginManager,
 * UserMessageManager, UserDataManager, UserSearchManager, UpgradeDataManager or WeiboManager, and
 * a null response usually yields 0, null or false. File upload and download move raw bytes
 * separately, and download progress goes to callbacks keyed by link.
 */
package com.seldera.renmai.data;

import android.util.Xml;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.bindweibo.WeiboManager;
import com.seldera.renmai.upgrade.FileInfo;
import com.seldera.renmai.upgrade.UpgradeDataManager;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

import weibo4android.User;

/**
 * 这个类的定位：只负责网络数据的获取传送和解析，不存储数据。
 */
public class RenMaiDataEngine {
	/**
	 * Lazily created by getRenMaiDataEngine; releaseInstance drops it, so the next call builds a
	 * fresh engine with new managers and an empty download-callback map.
	 */
	static RenMaiDataEngine mInstance;
	
	/**
	 * Each OP_ constant is sent verbatim as the op query value, so editing the text changes the
	 * request the server receives.
	 */
	static String OP_GET_MSG = "get_msg";
	static String OP_SETMSG = "set_msg";
	static String OP_SEND_PM = "send_message";
	static String OP_CHECKIMSI = "checkmsi";
	static String OP_REGISTER = "register";
	//短信通道
	static String OP_AUTH = "request_sms_auth";
	static String OP_LOGIN = "login";
	static String OP_REQUEST_AUTH = "request_auth";
	static String OP_UPDATE_CARD = "update_card";
	static String OP_GET_USERINFO = "get_card_info";
	static String OP_GET_FRIENDS = "get_friends";
	//填写性别及昵称
	static String OP_PRE_REGISTER = "add_card";
	static String OP_UPDATE_CONTACT = "set_friend_info";
	
	static String OP_SEARCH_USER = "search_user";
	static String OP_GET_CONTACTS = "get_contacts";
	static String OP_GET_COMMON = "get_commen_friends";
	
	static String OP_DEL_FRIEND = "delete_friend";
	static String OP_SEND_SYSMSG = "send_sysmsg";
	static String OP_DEL_MSG = "del_msg";
	static String OP_CHECK_PB = "checkphonebook";
	static String OP_SEND_CARD = "send_card_info";
	static String OP_DOWNLOAD = "download";
	static String OP_RESET_PASSWD = "reset_passwd";
	static String OP_SET_PRIVACY = "set_privacy";
	static String OP_FORGET_PASSWD = "forget_passwd";
	static String OP_CHECK_FRRESH = "get_fresh";
	
	//升级
	static String OP_UPGRADE = "upgrade";
	
	
	//weibo
	static String OP_SET_WEIBO = "set_weibo_info";
	static String OP_SEARCH_WEIBO = "check_weibo_friend";
	
	
	static String OP_CLEAN_CVS = "msg_clean";
	static String OP_FEEDBACK = "feedback";
	static String OP_GET_APP = "get_app_info";
	//删除自己的用户
	static String OP_DELETE_USER = "delete_account";
	
	//上传头像的ip
	static String mUploadServ = "";
	
	//key is link ,value is callback;
	Map<String,UpgradeDataManager.DownLoadCallBack> mDownloadLsMap = new HashMap<String, UpgradeDataManager.DownLoadCallBack>();
	
	
	/**
	 * These three start null and are created only by their getters; several send methods
	 * dereference the fields directly, so the matching getter must have run since the engine was
	 * built or clearAllManager last ran.
	 */
	UserMessageManager mUserMessageManager;
	UserDataManager mContactDataManager;
	UpgradeDataManager mUpgradeDataManager;
	
	/**
	 * Built together with the engine and not touched by clearAllManager, so pre-login and search
	 * state survive logout until releaseInstance.
	 */
	RenmaiPreLoginManager mRPLManager = new RenmaiPreLoginManager();
	UserSearchManager mUserSearch = new UserSearchManager();
	
	/**
	 * Creates the manager on first use; later calls return the same object until clearAllManager
	 * resets the field.
	 */
	public UserMessageManager getUserMessageManager(){
		if(mUserMessageManager==null){
			mUserMessageManager = new UserMessageManager();
		}
		return mUserMessageManager;
	}
	
	public UserDataManager getContactDataManager(){
		if(mContactDataManager==null){
			mContactDataManager = new UserDataManager();
		}
		return mContactDataManager;
	}
	
	public UpgradeDataManager getUpgradeDataManager(){
		if(mUpgradeDataManager == null){
			mUpgradeDataManager = new UpgradeDataManager();
		}
		return mUpgradeDataManager;
	}
	/**
	 * 用户退出时清除内存数据
	 */
	public void clearAllManager(){
		// Only the message and contact managers are dropped; the upgrade manager, the search and
		// pre-login managers, and the download-callback map keep their state.
		mUserMessageManager = null;
		mContactDataManager = null;
	}
	
	
	public UserSearchManager getUserSearchManager(){
		return mUserSearch;
	}
	
	public RenmaiPreLoginManager getRenmaiPreLoginManager(){
		return mRPLManager;
	}
	
	/**
	 * No locking here, so two threads racing on the first call could each construct an engine.
	 */
	public static RenMaiDataEngine getRenMaiDataEngine(){
		if(mInstance==null){
			mInstance = new RenMaiDataEngine();
		}
		return mInstance;
	}
	
	/**
	 * After this, holders of the old engine still use their copy, while new getRenMaiDataEngine
	 * calls get a separate one.
	 */
	public static void releaseInstance(){
		mInstance = null;
	}
	
	
	/**
	 * 检查msi
	 * @param msi
	 * @return 网络异常时返回0
	 * @throws Exception
	 */
	public int checkUserMsi(String msi)throws Exception{
		int nRet = 0;
		// msi is appended as given, without encodeParam. When no response arrives, nRet stays at
		// 0.
		String op = "op="+OP_CHECKIMSI+"&msi="+msi;
		URI uri = Function_Utility.getURI("register", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = mRPLManager.parseCheckMsi(response.getEntity().getContent());
		}
		return nRet;
	}
	
	
	public int sendLogin(String phone,String password)throws Exception{
		//获得数据传输状态
		int ret = 0;
		// Phone and password go through encodeParam, so a null becomes the text "null". Device
		// details travel separately as the "info" POST field.
		String op = "op="+OP_LOGIN+"&phone="+encodeParam(phone)+"&pass="+encodeParam(password);
		URI uri =  Function_Utility.getURI("register", op);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		StringBuilder sb = new StringBuilder();
		
		// The values are appended without XML escaping, so the body has the shape
		// <info><mobilemodel>..</mobilemodel><os>android</os><resolution>..</resolution><os_version>..</os_version></info>.
		sb.append("<info>")
		.append("<mobilemodel>").append(Function_Utility.getDeviceID()).append("</mobilemodel>")
		.append("<os>").append("android").append("</os>")
		.append("<resolution>").append(Function_Utility.getResolution()).append("</resolution>")
		.append("<os_version>").append(Function_Utility.getAndroidVersion()).append("</os_version>");
		sb.append("</info>");
		params.add(new BasicNameValuePair("info", sb.toString()));
		
		// The form entity URL-encodes the whole XML string as one UTF-8 field, so the markup
		// survives the POST body intact.
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
		HttpResponse response = Function_Utility.postRequest(uri,entity);
		if(response!=null){
			ret = mRPLManager.parseLogin(response.getEntity().getContent());
		}
		return ret;
	}
	public int sendForgetPasswd(String phone)throws Exception{
		int ret = 0;
		StringBuilder op = new StringBuilder();
		op.append("op=");
		op.append(OP_FORGET_PASSWD);
		op.append("&msi=");
		// The msi value comes from getRegisterSrc rather than from the caller, and phone is
		// appended unencoded.
		op.append(Function_Utility.getRegisterSrc());
		op.append("&phone=");
		op.append(phone);
		URI uri = Function_Utility.getURI("register", op.toString());
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			ret = mRPLManager.parseResetPasswd(response.getEntity().getContent());
		}
		return ret;
	}
	/**
	 * 开启短信通道，客户端与服务器端连接，之后才能发短信。
	 * @param phone
	 * @param password
	 * @param msi
	 * @return 收到响应返回1，否则返回0
	 */
	public int sendGetAuthCmd(String phone,String password,String msi){
		int ret = 0;
		String op = "op="+OP_REGISTER+"&phone="+encodeParam(phone)+"&msi="+encodeParam(msi)+"&passwd="+encodeParam(password);
		URI uri = Function_Utility.getURI("register", op);
		// Returns 1 for any non-null response without reading the body, so a server-side error
		// reply still counts as success.
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			ret = 1;
		}
		return ret;
	}
	
	public int sendAuthCmd(String phone,String password,String auth)throws Exception{
		int ret = 0;
		String uid = RenMaiApplicataion.getUserid();
		// uid is read from RenMaiApplicataion at call time, and msi again comes from
		// getRegisterSrc. parseAuth receives false and the phone for its own handling.
		String op = "op="+OP_AUTH+"&phone="+encodeParam(phone)+"&passwd="+encodeParam(password)+"&auth="+encodeParam(auth)+"&uid="+uid+"&msi="+Function_Utility.getRegisterSrc();
		URI uri = Function_Utility.getURI("register", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			ret = mRPLManager.parseAuth(response.getEntity().getContent(),false,phone);
		}
		return ret;
	}
	
	/**
	 * 第一次拿到认证序列后进行用户的默认注册
	 * @param curUser
	 * @throws Exception 
	 */
	public int sendRegister(UserInfo curUser) throws Exception{
		// u_msi is overwritten before retRegXmlInfo serializes curUser, so the registration XML
		// carries the current register source; swapping these two steps would send the old value.
		curUser.u_msi = Function_Utility.getRegisterSrc();
		int nRet = 0;
		String op = "op="+OP_REGISTER;
		URI uri = Function_Utility.getURI("register",op);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("info",curUser.retRegXmlInfo()));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
		HttpResponse response = Function_Utility.postRequest(uri, entity);
		if(response!=null){
			nRet = mRPLManager.parseRegister(response.getEntity().getContent());
		}
		return nRet;
	}
	
	//请求服务器生成验证码
	public int sendRequestAuthSeq(String userid,String phone)throws Exception{
		int nRet = 0;
		// userid and phone are appended raw. The phone is also handed to parseGetAuthSeq along
		// with the response.
		String op = "op="+OP_REQUEST_AUTH +"&uid="+userid+"&phone="+phone;
		URI uri = Function_Utility.getURI("register", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = mRPLManager.parseGetAuthSeq(response.getEntity().getContent(),phone);
		}
		
		return nRet;
	}
	

	/**
	 * 从网络获取与某个用户的消息。
	 * @param peerid
	 * @return 网络异常时返回0
	 */
	public int getUserMessagesFromNet(String peerid,long timeStamp)throws Exception{
		int nRet;
		// Parameters are built first and op is prefixed after. For example, peerid "42" and
		// timeStamp 1000 give "op=get_msg&userid=42&ts=1000&read=ignore".
		String op = "userid="+peerid+"&ts="+timeStamp+"&read=ignore";
		op = "op="+OP_GET_MSG+"&"+op;
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			//解析
			nRet = mUserMessageManager.parseGetUserMsgs(response.getEntity().getContent(),peerid);
		}
		else {
			//网络异常
			nRet = 0;
		}
		return nRet;
	}
	
	public int getAllMessage(long timeStamp) throws Exception{
		int nRet;
		// This is the same request as getUserMessagesFromNet without a userid parameter, and it is
		// parsed by parseGetAllUserMsgs instead.
		String op =  "op="+OP_GET_MSG+"&ts="+timeStamp+"&read=ignore";
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = mUserMessageManager.parseGetAllUserMsgs(response.getEntity().getContent());
		}
		else {
			//网络异常
			nRet = 0;
		}
		return nRet;
	}
	
	
	/**
	 * 将消息设置为已读
	 * @param msgidList
	 * @throws Exception
	 */
	public int sendSetMessageRead(List<Long> msgidList)throws Exception{
		int nRet = 0;
		// An empty list returns 0 without any request, the same value as a network failure.
		if(msgidList.size()==0){
			return nRet;
		}
		String op = "op="+OP_SETMSG;
		URI uri = Function_Utility.getURI("rapi", op);
		StringBuilder sb = new StringBuilder();
		// For ids 5 and 7 the posted "list" field is
		// "<list><msgid>5</msgid><msgid>7</msgid></list>". Any non-null response returns 1.
		sb.append("<list>");
		for(Long msgid:msgidList){
			sb.append("<msgid>").append(msgid).append("</msgid>");
		}
		sb.append("</list>");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("list",sb.toString()));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
		HttpResponse response = Function_Utility.postRequest(uri, entity);
		if(response!=null){
			nRet = 1;
		}
		return nRet;
	}
	
	public int sendPrivateMsg(UserMessage msg)throws Exception{
		int nRet = 0;
		// Only the message text is URL-encoded as UTF-8; peerid and createtime are numeric-style
		// values appended directly into the GET query.
		String encodemsg = URLEncoder.encode(msg.message,"utf-8");
		String op = "op="+OP_SEND_PM+"&tid="+msg.peerid+"&time="+msg.createtime+"&msg="+encodemsg;
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			// The original msg object is passed along with the stream to parseSendPM.
			nRet = mUserMessageManager.parseSendPM(response.getEntity().getContent(),msg);
		}
		return nRet;
	}
	public int sendFeedBack(String content)throws Exception{
		int nRet = 0;
		String encodemsg = URLEncoder.encode(content,"utf-8");
		// uid is taken from the application at call time. The result is 1 on any response, and the
		// body is never parsed.
		String op = "op="+OP_FEEDBACK +"&uid="+RenMaiApplicataion.getUserid()+"&msg="+encodemsg;
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = 1;
		}
		return nRet;
	}
	
	
	public int sendDelMsg(UserMessage msg)throws Exception{
		int nRet = 0;
		// The server-side id comes from msg.getMessgeID(), and the same msg object is given to
		// parseDelMsg.
		String op = "op="+OP_DEL_MSG+"&msgid="+msg.getMessgeID();
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = mUserMessageManager.parseDelMsg(response.getEntity().getContent(),msg);
		}
		return nRet;
	}
	public int sendCleanConversation(long peerid)throws Exception{
		int nRet = 0;
		String op = "op="+OP_CLEAN_CVS +"&userid="+peerid;
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			// The numeric peerid is both sent as userid and passed to parseCleanCvs.
			nRet = mUserMessageManager.parseCleanCvs(response.getEntity().getContent(),peerid);
		}
		return nRet;
	}
	
	/**
	 * 将名片信息发给 Set中的每一个，phoneSet为要分享名片的用户电话号码。
	 * @param phoneSet 要发送名片的第三方用户手机号码的集合
	 * @param ps 发送名片后第三用户收到的系统推送消息的内容
	 * @throws Exception
	 */
	public int sendCardToContact(Set<String> phoneSet,String ps)throws Exception{
		int nRet = 0;
		// An empty set returns 1 with no request, unlike sendSetMessageRead, which returns 0 for
		// an empty list.
		if(phoneSet.size()==0){
			return 1;
		}
		
		String op = "op="+OP_SEND_CARD;
		URI uri = Function_Utility.getURI("rapi", op);
		
		StringBuilder sb = new StringBuilder();
		sb.append("<list>");
		// For phones {"111","222"} the "info" field becomes
		// "<list><phone>111</phone><phone>222</phone></list>". The order follows the Set's
		// iteration order.
		for(String phoneNumber:phoneSet){
			sb.append("<phone>").append(phoneNumber).append("</phone>");
		}
		sb.append("</list>");
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("info",sb.toString()));
		params.add(new BasicNameValuePair("ps",ps));
		
		
		UrlEncodedFormEntity entity =new UrlEncodedFormEntity(params, "UTF-8");
		HttpResponse response = Function_Utility.postRequest(uri, entity);
		if(response!=null){
			// Uses the mContactDataManager field directly and forwards ps to parsePhoneList.
			nRet = mContactDataManager.parsePhoneList(response.getEntity().getContent(),ps);
		}
		return nRet;
	}
	
	/**
	 * 向用户发送交换名片的请求
	 * @param peerid
	 * @param body
	 * @param ispbfriend
	 * @throws Exception
	 */
	public int sendRequsetExchangeCard(long peerid,String body,String ispbfriend)throws Exception{
		int nRet = 0;
		// The query ends with "&info=" so that the encoded body is appended as that parameter's
		// value. ispbfriend is added only when it is exactly "1".
		String op = "op="+OP_SEND_SYSMSG +"&type=request_exchange&tid="+peerid+"&info=";
		op = op + URLEncoder.encode(body,"utf-8");
		if("1".equals(ispbfriend)){
			op = op +"&ispbfriend="+ispbfriend;
		}
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			// parseResponseState on the search manager decides the result, keyed by peerid.
			nRet = mUserSearch.parseResponseState(response.getEntity().getContent(),peerid);
		}
		
		return nRet;
		
	}
	
	/**
	 * 请求推荐
	 * @param tid
	 * @param uid
	 * @param ps
	 * @throws Exception
	 */
	public int sendRequsetRec(long tid,long uid,String ps)throws Exception{
		int nRet = 0;
		// Only ps is encoded; tid and uid are numbers. Any non-null response gives 1.
		String op = "op="+OP_SEND_SYSMSG +"&type=request_rec&tid="+tid+"&uid="+uid+"&info="+ URLEncoder.encode(ps,"utf-8");
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = 1;
		}
		
		return nRet;
		
	}
	
	public int sendRecCard(long tid,long uid)throws Exception{
		int nRet = 0;
		// Sends rec_card with the two ids and no body; 1 is returned on any response.
		String op = "op="+OP_SEND_SYSMSG +"&type=rec_card&tid="+tid+"&uid="+uid;
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = 1;
		}
		
		return nRet;
		
	}
	/**
	 * 同意或拒绝好友请求。
	 * @param bApproved true 同意 false 拒绝
	 * @param peerid
	 * @return 是否成功提交参数给服务器
	 * @throws Exception
	 */
	public int sendExchangeAction(boolean bApproved,String peerid)throws Exception{
		int nRet = 0;
		String op = "op="+OP_SEND_SYSMSG;
		String type;
		
		// The flag picks the type. For example, false with peerid "9" sends
		// "op=send_sysmsg&type=ignore_exchange&tid=9".
		if(bApproved){
			type = "agree_exchange";
		}else{
			type = "ignore_exchange";
		}
		op = op + "&type="+type+"&tid="+peerid;
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = 1;
		}
		return nRet;
	}
	
	
	public int sendRecCardAction(boolean bApproved,String peerid,String senderid)throws Exception{
		int nRet = 0;
		String op = "op="+OP_SEND_SYSMSG;
		String type;
		
		// Same pattern as sendExchangeAction with the rec types, plus senderid as uid.
		if(bApproved){
			type = "agree_rec";
		}else{
			type = "ignore_rec";
		}
		op = op + "&type="+type+"&tid="+peerid+"&uid="+senderid;
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = 1;
		}
		return nRet;
	}
	
	
	/**
	 * 向服务器获取某个用户的名片信息
	 * @param userid
	 * @throws Exception 
	 */
	public int sendGetUserInfo(String userid,String flag,String ispbfriend)throws Exception{
		int nRet = 0;
		// ispbfriend is added whenever it is non-null, unlike sendRequsetExchangeCard, which
		// requires it to equal "1".
		String op = "op="+OP_GET_USERINFO+"&uid="+userid+"&flag="+flag;
		if(ispbfriend!=null){
			op = op +"&ispbfriend="+ispbfriend;
		}
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = mContactDataManager.parseGetUserInfo(response.getEntity().getContent(),userid);
		}
		return nRet;
	}
	
	public int sendUpdateUserInfo(UserInfo curUser,boolean bavatarChange)throws Exception{
		int nRet = 0;
		String op = "op="+OP_UPDATE_CARD;
		URI uri = Function_Utility.getURI("rapi", op);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Posts the card XML from retUserCardInfo. bavatarChange is not sent and only reaches
		// parseUpdateUserinfo.
		params.add(new BasicNameValuePair("info",curUser.retUserCardInfo()));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
		HttpResponse response = Function_Utility.postRequest(uri, entity);
		if(response!=null){
			nRet = mContactDataManager.parseUpdateUserinfo(response.getEntity().getContent(),curUser,bavatarChange);
		}
		return nRet;
	}
	
	public int preRegister(UserInfo curUser)throws Exception{
		int nRet = 0;
		String op = "op="+OP_PRE_REGISTER;
		URI uri = Function_Utility.getURI("rapi", op);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sends the same card payload as sendUpdateUserInfo, but with the add_card op and
		// parsePreRegister handling the reply.
		params.add(new BasicNameValuePair("info",curUser.retUserCardInfo()));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
		HttpResponse response = Function_Utility.postRequest(uri, entity);
		if(response!=null){
			nRet = mContactDataManager.parsePreRegister(response.getEntity().getContent(),curUser);
		}
		return nRet;
	}
	
	/**
	 * 上传用户头像，这里都上传png
	 * @param path 头像文件路径
	 * @return 上传服务器的响应码
	 * @throws Exception
	 */
	public int uploadUserAvatar(String path)throws Exception{
		long ts = RenMaiApplicataion.getAvatarTempTs();
		// The avatar name is derived from the temp avatar timestamp plus ".png". filelen comes
		// from File.length, which is 0 for a missing file.
		String file_name = Function_Utility.getSelfAvatarName(ts) + ".png";
		File f = new File(path);
		long filelen = f.length();
		// The header is one line ending in CRLF, and uploadFile writes the file bytes right after
		// it in the same body.
		String op = "op=upload"+"&uid="+RenMaiApplicataion.getUserid()+"&filename="+ file_name+"&filelen="+filelen+"\r\n";
		// mUploadServ is initialized empty, which makes uploadFile pick its fallback host.
		int nRet = uploadFile(op, path,mUploadServ,false);
		return nRet;
	}
	
	
	/**
	 * 上传文件到上传服务器
	 * @param op 请求头
	 * @param path 本地路径
	 * @param host 上传服务器，为空时使用默认主机的20000端口
	 * @param needCheckContent 为true时不上传文件内容
	 * @return 上传服务器的响应码
	 */
	public int uploadFile(String op,String path,String host,boolean needCheckContent)throws Exception{
		int nRet;
		String urlStr;
		if(host==null||host.length()==0){
			host = RenMaiApplicataion.getHost()+":20000";
		}
		File f = new File(path);
		// The upload goes through HttpURLConnection to the /rupload path rather than through
		// Function_Utility.
		urlStr = "http://"+host+"/rupload";
		URL url = new URL(urlStr);
		HttpURLConnection httpurl = (HttpURLConnection)url.openConnection();
		httpurl.setDoOutput(true);
		httpurl.setDoInput(true);
		// Chunked streaming with 8 KB chunks lets the body be sent without buffering the whole
		// file or knowing its length up front.
		httpurl.setChunkedStreamingMode(1024*8);
		httpurl.setUseCaches(false);
		httpurl.setRequestMethod("POST");
		OutputStream os = httpurl.getOutputStream();
		// The op header is written first as UTF-8, so the receiver sees the header line before any
		// file bytes.
		os.write(op.getBytes("utf-8"));
		
		// When needCheckContent is true, only the header is posted and the status code is read.
		if(!needCheckContent){
			FileInputStream fin = new FileInputStream(f);
			byte[] bbuf = new byte[1024*8];
			int readlen;
			while ((readlen = fin.read(bbuf)) != -1) {
				os.write(bbuf, 0, readlen);
			}
			os.flush();
			// getResponseCode completes the request and waits for the reply. The return value is
			// the HTTP status, such as 200, not the 0/1 convention used by the other methods.
			nRet = httpurl.getResponseCode();
			UmsLog.info("code", "code="+nRet);
			os.close();
			fin.close();
			httpurl.disconnect();
			return nRet;
		}
		nRet = httpurl.getResponseCode();
		UmsLog.info("code", "code="+nRet);
		os.close();
		return nRet;
	}
	
	/**
	 * 获取所有好友
	 * @throws Exception 
	 */
	public int sendGetAllFriends(int count)throws Exception{
		int nRet = 0;
		UmsLog.printStackTrace();
		// The stored contacts base timestamp is sent as ts together with the caller's count.
		long ts = RenMaiApplicataion.getContactsBaseTs();
		String op = "op="+OP_GET_FRIENDS+"&ts="+ts+"&count="+count;
		URI uri = Function_Utility.getURI("rapi", op);
		
		long startTime = System.currentTimeMillis();
		
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			// Uses the mContactDataManager field directly; on a null response only a timing line
			// is logged.
			nRet = mContactDataManager.parseGetAllFriends(response.getEntity().getContent());
		}else{
			UmsLog.info("Contact", "parse cost:"+(System.currentTimeMillis()-startTime));
		}
		return nRet;
	}
	public int sendDelContact(UserInfo cInfo)throws Exception{
		int nRet = 0;
		// The friend id sent is cInfo.getUserid(), and the same cInfo goes to parseDeleteContact.
		String op = "op="+OP_DEL_FRIEND+"&fid="+cInfo.getUserid();
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet =mContactDataManager.parseDeleteContact(response.getEntity().getContent(),cInfo);
		}
		return nRet;
	}
	
	public int sendUpdateContactInfo(List<UserInfo> cList)throws Exception{
		int nRet = 0;
		// An empty list returns 1 without a request. Otherwise each user's retContactInfo fragment
		// is concatenated inside one <list>.
		if(cList.size()==0){
			return 1;
		}
		String op = "op="+OP_UPDATE_CONTACT;
		URI uri = Function_Utility.getURI("rapi", op);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		StringBuilder sb = new StringBuilder();
		sb.append("<list>");
		for(UserInfo user:cList){
			sb.append(user.retContactInfo());
		}
		sb.append("</list>");
		params.add(new BasicNameValuePair("info",sb.toString()));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
		HttpResponse response = Function_Utility.postRequest(uri, entity);
		if(response!=null){
			nRet = mContactDataManager.parseUpdateContactInfo(response.getEntity().getContent(),cList);
		}
		return nRet;
	}
	
	/**
	 * 搜用户,flag 为搜索方式
	 * @param flag
	 * @param condition
	 * @throws Exception
	 */
	public int sendSearchUser(String flag,String condition,int page,int page_count,int requsetID)throws Exception{
		int nRet = 0;
		// Only condition is encoded. page and count select a result page, and requsetID is passed
		// to the parser with the reply.
		String op = "op="+OP_SEARCH_USER+"&type="+flag+"&value="+encodeParam(condition)+"&page="+page+"&count="+page_count;
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = mUserSearch.parseUserSearchData(response.getEntity().getContent(),requsetID);
		}
		return nRet;
	}
	
	
	public int sendGetRefresh(int limit,int requset)throws Exception{
		int nRet = 0;
		// Reuses parseUserSearchData, so refresh results go through the same parsing path as a
		// user search.
		String op = "op="+OP_CHECK_FRRESH +"&limit="+limit;
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = mUserSearch.parseUserSearchData(response.getEntity().getContent(),requset);
		}
		return nRet;
		
	}
	
	public int sendCheckSecondRenmai(int page, int page_count,int requsetID)throws Exception{
		int nRet = 0;
		// flag is fixed to "second"; paging works as in sendSearchUser.
		String op = "op="+OP_GET_CONTACTS+"&flag="+"second"+"&page="+page+"&count="+page_count;
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = mUserSearch.parseUserSearchData(response.getEntity().getContent(),requsetID);
		}
		return nRet;
	}
	
	public int sendGetCommonFriends(long uid,int requsetID)throws Exception{
		int nRet = 0;
		String op = "op="+OP_GET_COMMON+"&userid="+uid;
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			// Both the uid and the caller's request id are forwarded to parseGetCommonFriends.
			nRet = mUserSearch.parseGetCommonFriends(response.getEntity().getContent(),uid,requsetID);
		}
		return nRet;
	}
	
	public int sendCheckPhoneBook(String pbEntry,int requsetID)throws Exception{
		int nRet = 0;
		String op = "op="+OP_CHECK_PB;
		URI uri = Function_Utility.getURI("rapi", op);
		// The whole phonebook string is logged before being posted as the "pb" form field, and the
		// round-trip time is logged after.
		UmsLog.info("pb", pbEntry);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pb", pbEntry));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
		long start = System.currentTimeMillis();
		HttpResponse response = Function_Utility.postRequest(uri, entity);
		UmsLog.info("scanpb", "web cost"+(System.currentTimeMillis()-start));
		if(response!=null){
			nRet = mUserSearch.parseCheckPbResult(response.getEntity().getContent(),requsetID);
		}
		return nRet;
	}
	
	/**
	 * 注册下载进度回调，同一链接只保留第一个回调
	 * @param url 下载链接
	 * @param cb
	 */
	public void addDownloadCb(String url,UpgradeDataManager.DownLoadCallBack cb){
		// Only the first callback per link is kept. The entry's presence is also what
		// isDownloading treats as "in progress", until removeDownloadCb or downloadFile removes
		// it.
		if(!mDownloadLsMap.containsKey(url)){
			mDownloadLsMap.put(url,cb);
		}
	}
	public void removeDownloadCb(String url){
		mDownloadLsMap.remove(url);
	}
	
	URI getDownloadUri(String name)throws Exception{
		URI uri = null;
		// A null, empty or literal "null" name yields a null URI, which makes downloadFile return
		// false.
		if(name == null || "null".equals(name) || name.length() == 0)
			return uri;
		
		// Only the last path segment is sent. For example, "a/b/c.png" becomes filename=c.png,
		// while a name with no slash gives index -1+1=0 and is kept whole.
		String fileName = name.substring(name.lastIndexOf("/")+1);
		String op = "op="+OP_DOWNLOAD+"&flag=rmimg&"+"filename="+fileName;
		uri = Function_Utility.getURI("rapi", op);
		// Names containing this marker replace the built rapi URI and are used verbatim as the
		// download address.
		if(name.contains("apk.downloads.example"))
			uri = new URI(name);
		return uri;
	}
	public boolean downloadFile(String name,String destPath)throws Exception{
		boolean bRet = false;
		URI uri = getDownloadUri(name);
		// An unusable URI returns false without touching the callback map.
		if(uri==null||uri.getHost()==null){
			return bRet;
		}
		UmsLog.info("Link", name);
		HttpResponse response = Function_Utility.sendRequest(uri);
		long rcv_size = 0L;
		if(response!=null){
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				// The callback is looked up by the original name, the same key the caller gave
				// addDownloadCb.
				UpgradeDataManager.DownLoadCallBack cb = mDownloadLsMap.get(name);
				// getContentLength can be negative when the length is unknown, and that value is
				// passed to the callback unchanged.
				long filelen = response.getEntity().getContentLength();
				BufferedInputStream is = new BufferedInputStream(response.getEntity().getContent());
				File f = new File(destPath);
				if(!f.exists()){
					f.createNewFile();
				}
				// append=false truncates any existing file, so each download starts the
				// destination file from the beginning.
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f,false));
				try {
					int length ;
					byte[] bbuf = new byte[1024*8];
					while ((length = is.read(bbuf)) != -1) {
						bos.write(bbuf, 0, length);
						// Each chunk is flushed before progress is reported, so the reported size
						// matches what is on disk. For example, two 8192-byte reads report 8192
						// and then 16384.
						bos.flush();
						rcv_size += length;
						if(cb!=null){
							cb.receiveDataLength(name, rcv_size, filelen);
						}
					}
				} finally {
					is.close();
					bos.close();
				}
				// After a completed copy, a non-200 status or a null response, the link's entry is
				// removed so isDownloading stops reporting it.
				mDownloadLsMap.remove(name);
				bRet = true;
			}
			else{
				mDownloadLsMap.remove(name);
			}
		}
		else{
			mDownloadLsMap.remove(name);
		}
		return bRet;
	}
	
	/**
	 * 
	 * @param oldpass
	 * @param newpass
	 * @param bLoginSuc 是否已登录，true表示已登录，false表示未登录。
	 * @throws Exception
	 */
	
	public int sendModifyPasswd(String oldpass,String newpass,boolean bLoginSuc)throws Exception{
		int nRet = 0;
		// Both passwords are encoded. The endpoint path depends on bLoginSuc: "rapi" when logged
		// in, "register" before login.
		String op = "op="+OP_RESET_PASSWD +"&oldpass="+encodeParam(oldpass)+"&newpass="+encodeParam(newpass)+"&uid="+RenMaiApplicataion.getUserid();
		URI uri;
		if(bLoginSuc){
			uri = Function_Utility.getURI("rapi", op);
		}else{
			uri = Function_Utility.getURI("register", op);
		}
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			// Unlike the other contact calls, this creates the contact manager if it is missing,
			// so it also works before login.
			if(mContactDataManager==null){
				mContactDataManager = getContactDataManager();
			}
			nRet = mContactDataManager.parseUpdateUserPasswd(response.getEntity().getContent(), newpass);
		}
		return nRet;
	}
	
	
	public int sendSetPrivacy(boolean bAllowSearch,boolean bAllowRec,boolean bIsOpen)throws Exception{
		int nRet = 0;
		// The booleans are appended as the text "true" or "false".
		String op = "op="+OP_SET_PRIVACY+"&visible="+bAllowSearch+"&smsrec="+bAllowRec+"&isopen="+bIsOpen;
		URI uri;
		uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = mContactDataManager.parseSetPrivacy(response.getEntity().getContent());
		}
		return nRet;
	}
	
	
	/**
	 * 获取最新版本信息。
	 * @param pname 程序包名
	 * @param cur_vercode 当前程序版本
	 * @throws Exception
	 */
	public FileInfo sendCheckUpgrade(String pname,int cur_vercode)throws Exception{
		FileInfo nRet = null;
		String op = "op="+OP_UPGRADE +"&pname="+pname +"&apk_vercode="+cur_vercode;
		// The request uses getUpgradeUri instead of getURI. The whole response, not just its
		// stream, goes to parseUpgradeInfo through the mUpgradeDataManager field.
		URI uri = Function_Utility.getUpgradeUri("upgrade", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = mUpgradeDataManager.parseUpgradeInfo(response);
		}
		return nRet;
	}
	
	
	/**
	 * 判断当前是不是已经在下载该链接
	 * @return true当前正在下载，false则没有下载
	 */
	public boolean isDownloading(String apkLink){
		boolean bRet = false;
		// As a side effect, a true result also shows the downloading toast for 2000 ms.
		if(mDownloadLsMap.containsKey(apkLink)){
			bRet = true;
			RenMaiApplicataion.popToast(R.string.downloading, 2000);
		}
		
		return bRet;
	}
	
	
	public int setUserWeiboInfo(String weiboname,String authToken)throws Exception{
		int nRet = 0;
		String op = "op="+OP_SET_WEIBO;
		URI uri = Function_Utility.getURI("rapi", op);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		StringBuilder sb = new StringBuilder();
		// The name and token are placed in <info> without XML escaping.
		sb.append("<info>")
		.append("<weibo_name>").append(weiboname).append("</weibo_name>")
		.append("<weibo_auth>").append(authToken).append("</weibo_auth>");
		sb.append("</info>");
		params.add(new BasicNameValuePair("info",sb.toString()));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
		HttpResponse response = Function_Utility.postRequest(uri, entity);
		if(response!=null){
			// The reply is parsed by the WeiboManager singleton, not by one of this engine's
			// managers.
			nRet = WeiboManager.getWeiboManager().parseSetWeiboInfo(response.getEntity().getContent());
		}
		return nRet;
	}
	
	public int searchWeibo(List<User> weiboFriends,int requestID)throws Exception{
		int nRet = 0;
		String op = "op="+OP_SEARCH_WEIBO;
		URI uri = Function_Utility.getURI("rapi", op);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		StringBuilder sb = new StringBuilder();
		sb.append("<list>");
		// Each friend contributes <name>..</name> from getName, in list order.
		for(User weibouser:weiboFriends){
			sb.append("<name>").append(weibouser.getName()).append("</name>");
		}
		sb.append("</list>");
		
		
		params.add(new BasicNameValuePair("info",sb.toString()));
		
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
		HttpResponse response = Function_Utility.postRequest(uri, entity);
		if(response!=null){
			// Reuses parseCheckPbResult, so weibo matches go through the same parser as a
			// phonebook check.
			nRet = mUserSearch.parseCheckPbResult(response.getEntity().getContent(),requestID);
		}
		return nRet;
	}
	
	public RenmaiPreLoginManager.AppInfo sendGetAppInfo()throws Exception{
		RenmaiPreLoginManager.AppInfo info = null;
		String op = "op="+OP_GET_APP;
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			// Returns null when no response arrives; otherwise the returned value comes from
			// parseGetApp.
			info = mRPLManager.parseGetApp(response.getEntity().getContent());
		}
		return info;
	}
	
	public int deleteUser()throws Exception{
		int nRet = 0;
		String uid = RenMaiApplicataion.getUserid();
		// Deletes the account of the currently stored user id; parseDelete interprets the reply.
		String op = "op="+OP_DELETE_USER+"&uid="+uid;
		URI uri = Function_Utility.getURI("rapi", op);
		HttpResponse response = Function_Utility.sendRequest(uri);
		if(response!=null){
			nRet = mRPLManager.parseDelete(response.getEntity().getContent());
		}
		return nRet;
	}
	
	
	/**
	 * Unlike the other senders, every exception is caught and logged, so callers only ever get
	 * true or false.
	 */
	public boolean sendUncaughtException(String errorContext){
		boolean bRet = false;
		String op = "op=upload_uncaughtex";
		URI uri = Function_Utility.getURI("rapi", op);
		UmsLog.info("UNC", "sendUncaughtException");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("exception",errorContext));
		
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(params,"UTF-8");
			HttpResponse response = Function_Utility.postRequest(uri, entity);
			if(response!=null){
				// True only when parseMsgSendResult returns 0; a null response or any nonzero code
				// leaves false.
				if(parseMsgSendResult(response.getEntity().getContent())==0){
					bRet = true;
				}
			}
		} catch (Exception e) {
			UmsLog.error(e);
		}
		return bRet;
	}
	
	
	/**
	 * A null value becomes the string "null", and the raw value is returned only if UTF-8 were
	 * unsupported.
	 */
	private static String encodeParam(String value){
		if(value == null){
			return String.valueOf(value);
		}
		try {
			return URLEncoder.encode(value,"utf-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	/**
	 * Scans for a response start tag and checks its attributes in document order, so the first
	 * decisive one wins. For example, errcode="3" before result returns 3, and result="ok" first
	 * returns 0. A non-numeric errcode makes parseInt throw. If neither attribute decides, the
	 * scan reaches the end and returns 0.
	 */
	private int parseMsgSendResult(InputStream is)throws Exception{
		int nRet = 0;
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the pull parser take the encoding from the XML declaration or its
		// default.
		parser.setInput(is, null);
		int evenType = parser.getEventType();
		while(evenType!=XmlPullParser.END_DOCUMENT){
			switch (evenType) {
			case XmlPullParser.START_TAG:
				if(parser.getName().equals("response")){
					int iCount = parser.getAttributeCount();
					for(int i=0;i<iCount;i++){
						String attname = parser.getAttributeName(i);
						String attvalue = parser.getAttributeValue(i);
						if(attname.equals("result")){
							if("ok".equals(attvalue)){
								return 0; 
							}
						}
						else if(attname.equals("errcode")){
							nRet = Integer.parseInt(attvalue);
							return nRet;
						}
					}
				}
				break;
			default:
				break;
			}
			evenType = parser.next();
		}
		return nRet;
		
	}

}
