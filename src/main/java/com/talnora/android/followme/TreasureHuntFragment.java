package com.talnora.android.followme;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TreasureHuntFragment extends TimedFragment {

	/**
	 * The hash stored in treasureHuntGoals.codeHash: lower-case hex SHA-1 of the hunt's serverId
	 * followed by the lower-cased code.
	 */
	public static String computeTreasureHuntSha1(String hunt, String code) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest((hunt + code.toLowerCase()).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
