/*
 * Stand-in for the Google Play Store's in-app billing service interface (AIDL IInAppBillingService, API 3),
 * which apps bind with action "com.android.vending.billing.InAppBillingService.BIND" in package
 * "com.android.vending". Only the calls IabHelper makes. The service itself is InAppBillingService.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		/**
		 * On a device the binder leads to the Play Store's process; here the Play Store is the one
		 * InAppBillingService of this JVM, whatever binder the bind handed over.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			// Unlike AIDL's asInterface, null or a foreign binder still gives the shared service.
			if (obj instanceof IInAppBillingService) {
				return (IInAppBillingService) obj;
			}
			return InAppBillingService.installed();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
