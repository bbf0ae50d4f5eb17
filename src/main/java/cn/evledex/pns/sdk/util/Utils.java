/*
 * Static helpers for UTF-8 conversion between bytes and strings, a check for a connected network,
 * and upkeep of a space-separated uid list that DDS saves. Spaces inside an entry are escaped as
 * "&nbsp;" both when the list is built in concatUid and when entries are removed in clearAvailUid,
 * so a multi-word entry stays one word and still matches on removal.
 */
package cn.evledex.pns.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.evledex.pns.sdk.data.DDS;

import java.io.UnsupportedEncodingException;

public class Utils {

	public static String bytesToString(byte[] bt) {
		// Stays null if the UTF-8 lookup throws, so callers can get null back.
		String result = null;
		try {
			result = new String(bt, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return result;
	}

	/**
	 * 校验网络是否可用
	 */
	public static boolean ckIsNetAvailable(Context ctx) {
		// Only the CONNECTED state gives true; a missing service, no active network or a state
		// such as CONNECTING all give false.
		boolean isNetAvailable = false;
		ConnectivityManager connectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			isNetAvailable = false;
		} else {
			NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
			if (networkInfo == null) {
				isNetAvailable = false;
			} else {
				if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {
					isNetAvailable = true;
				}
			}
		}

		return isNetAvailable;
	}

	/**
	 * 从以空格隔开的字符串中删除指定单词
	 *
	 * @param uidS
	 *            以空格隔开的单词组合成的字符串
	 * @param removeUids
	 *            要删除的单词
	 * @return 没有该单词集 则返回原集
	 */
	public static String clearAvailUid(String uidS, String... removeUids) {
		String temp = uidS;
		// A null or empty list is returned unchanged without looking at removeUids.
		if (!TextUtils.isEmpty(temp)) {
			for (String removeUid : removeUids) {
				// Escapes spaces the same way concatUid does, so "a b" matches the stored
				// "a&nbsp;b".
				if (removeUid.contains(" ")) {
					removeUid = removeUid.replace(" ", "&nbsp;");
				}

				// Padding both sides with spaces matches whole words only, and replace removes
				// every copy. For example, "123 456 578" minus "123" gives " 456 578 " trimmed to
				// "456 578"; minus "578" then gives "456".
				if ((" " + temp + " ").contains(" " + removeUid + " ")) {
					temp = (" " + temp + " ").replace(" " + removeUid + " ", " ").trim();
				}
			}
		}
		return temp;
	}

	/**
	 * 拼接nickId
	 *
	 * @return [nick...] 以空格隔开
	 */
	public static String concatUid(String... nicks) {
		// Stays null when no nicks are given.
		String uids = null;

		if (nicks != null && nicks.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (String nick : nicks) {
				if (nick.contains(" ")) {
					sb.append(nick.replace(" ", "&nbsp;"));
				} else {
					sb.append(nick);
				}
				sb.append(" ");
			}
			// Trim drops the trailing separator: ("a b", "c") becomes "a&nbsp;b c".
			uids = sb.toString().trim();
		}
		return uids;
	}

	/**
	 * 如果不为空，则写入文件
	 */
	public static void saveOrDelUid(DDS dds, String uids) {
		// A null or empty list deletes the stored file instead of writing an empty one.
		if (!TextUtils.isEmpty(uids)) {
			dds.saveUid(uids.trim());
		} else {
			dds.deleteFile();
		}
	}

	public static void main(String[] args) {
		clearAvailUid("123 456 578", "123", "578");
	}

	/**
	 * Returns null if the UTF-8 lookup throws.
	 */
	public static byte[] string2Bytes(String str) {
		byte[] result = null;
		try {
			result = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return result;
	}
}
