/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, Google Play's In-app Billing
 * service (API version 3; the interface apps compile from Google's IInAppBillingService.aidl) with
 * its Stub. The Play Store cannot be had here: whatever binder binding to
 * "com.android.vending.billing.InAppBillingService.BIND" gives, Stub.asInterface answers with the
 * in-process StandInBillingService, which is unpaid: nothing owned, no purchase goes through.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj != null) {
                IInterface local = obj.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService) {
                    return (IInAppBillingService) local;
                }
            }
            return StandInBillingService.get();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
