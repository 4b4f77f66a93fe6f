package com.seldera.sms;

/**
 * 短信回调接口
 */
public interface UmsSmsListener {
	/**
	 * 获取短信信息回调
	 * @param sender 发送方号码
	 * @param receiver 接受者号码
	 * @param content 短信内容
	 * @param sendtime 发送时间
	 * @param serialno 收件箱服务器端的短信记录号
	 */
	public void newSmsReceived(String sender,String receiver,String content,long sendtime,long serialno);
	/**
	 * 短信发送成功回调
	 * @param serialno 发件箱服务器端的短信记录号
	 */
	public void smsSentSuccess(String serialno);

	
}
