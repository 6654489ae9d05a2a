// Stand-in for Google sign-in on the device (the Play services sign-in service), which can't run
// here. It hands back the device's Google account name and a one-time auth code for the app's
// server to exchange: the first Google account on the device, else the configured test account.
package com.britelix.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

public class DeviceGoogleSignIn {

	/** Used when the device holds no Google account; null means sign-in fails then. */
	public static String testAccountName = null;

	public static class Result {
		public final String accountName;
		public final String authCode;

		Result(String accountName, String authCode) {
			this.accountName = accountName;
			this.authCode = authCode;
		}
	}

	/** Returns null when there is no account to sign in with. */
	public static Result signIn(Context context) {
		String accountName = testAccountName;
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts.length > 0)
			accountName = accounts[0].name;
		return accountName == null ? null : new Result(accountName, UUID.randomUUID().toString());
	}
}
