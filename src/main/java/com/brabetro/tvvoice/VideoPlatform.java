/*
 * Lists the video apps a search can target, each with a display label and its candidate package
 * names; AUTO has none.
 */
package com.brabetro.tvvoice;

enum VideoPlatform {
	AUTO("自动选择", new String[0]),
	TENCENT("腾讯视频", new String[]{"com.ktcp.video", "com.tencent.qqlivetv", "com.tencent.qqlive"}),
	YOUKU("优酷", new String[]{"com.youku.tv", "com.cibn.tv", "com.youku.phone"}),
	IQIYI("爱奇艺", new String[]{"com.gitvdemo.video", "com.qiyi.video", "com.qiyi.video.pad"});

	final String label;
	final String[] packages;

	VideoPlatform(String label, String[] packages) {
		this.label = label;
		this.packages = packages;
	}
}
