/*
 * Passes each received broadcast on to receiver classes named in this receiver's own manifest
 * meta-data, so several handlers can run from one registration. It reads that meta-data through
 * PackageManager, creates each named class by reflection, and calls its onReceive directly with
 * the same context and intent.
 */
package com.dravavan.manifestutil;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

public class MultiInstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i("MultiInstallReceiver", "Received Referral Intent");
		try {
			PackageManager pm = context.getPackageManager();
			if (pm == null) {
				return;
			}
			ComponentName cn = new ComponentName(context,
					MultiInstallReceiver.class);
			// GET_META_DATA is required here, since without it metaData comes back null and
			// nothing is forwarded.
			ActivityInfo act_info = pm.getReceiverInfo(cn,
					PackageManager.GET_META_DATA);
			if (act_info != null && act_info.metaData != null) {
				Bundle bundle = act_info.metaData;

				// Each meta-data entry whose key starts with FORWARD_REFERRAL
				// names a receiver class that gets the same intent.
				Set<String> keys = bundle.keySet();
				if (keys != null) {
					for (String key : keys) {
						if (key.startsWith("FORWARD_REFERRAL")) {
							Log.i("MultiInstallReceiver", "Found Forwarding: "
									+ key);
							String className = "";
							// Each entry has its own try, so one bad class name only skips that
							// entry and the rest still run.
							try {
								className = bundle.getString(key);
								Class receiverToLaunch = Class
										.forName(className);
								// This needs a public no-argument constructor, and the cast fails
								// unless the class extends BroadcastReceiver.
								BroadcastReceiver theReceiver = (BroadcastReceiver) receiverToLaunch
										.newInstance();
								theReceiver.onReceive(context, intent);
								Log.d("MultiInstallReceiver",
										"Successfully forwarded install notification to "
												+ className);
							} catch (Exception e) {
								Log.w("MultiInstallReceiver",
										"Could not forward INSTALL_REFERRER intent to "
												+ className);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// This catches failures outside a single forward, such as getReceiverInfo throwing
			// NameNotFoundException.
			Log.w("MultiInstallReceiver",
					"Unhandled exception while forwarding install intents.  Possibly lost some install information.",
					e);
		}
	}
}
