/*
 * Pairs two `UserInfo` objects, each created empty and exposed through its getter.
 */
package com.seldera.renmai.data;

public class UserInfoExtend {
	public UserInfo getFirstInfo() {
		return firstInfo;
	}

	public UserInfo getSecondInfo() {
		return secondInfo;
	}

	UserInfo firstInfo = new UserInfo();
	UserInfo secondInfo = new UserInfo();
}
