// Stand-in for Google sign-in on the device (the Play services sign-in service), which can't run
// here. It hands back the device's Google account name and a one-time auth code for the app's
// server to exchange, for the first Google account on the device.
package com.britelix.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

public class DeviceGoogleSignIn {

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
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		return accounts.length == 0 ? null : new Result(accounts[0].name, UUID.randomUUID().toString());
	}
}
