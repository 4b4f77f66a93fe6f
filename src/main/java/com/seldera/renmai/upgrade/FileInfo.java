/*
 * Holds one upgrade package's details, filled from the server reply and the download step.
 */
package com.seldera.renmai.upgrade;

public class FileInfo {

	public String apk_name;
	public String apk_package;
	public String apk_ver;
	public long apk_size;
	public String apk_intro;
	public String apk_url;
	public String apk_icon;
	public String localPath;
	public String size_info;

	public FileInfo() {
	}
}
