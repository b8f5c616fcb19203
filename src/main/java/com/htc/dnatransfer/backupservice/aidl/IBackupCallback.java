/*
 * Defines a one-method Binder callback that tells a remote process a backup item has finished,
 * identified by a URI string and a package name. Stub decodes incoming transactions and calls
 * onCompleted on the receiving implementation.
 */
package com.htc.dnatransfer.backupservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBackupCallback extends IInterface {
	public static abstract class Stub extends Binder implements
			IBackupCallback {
		public Stub() {
			this.attachInterface(this, "com.htc.dnatransfer.backupservice.aidl.IBackupCallback");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.htc.dnatransfer.backupservice.aidl.IBackupCallback");
				return true;
			}
			// Transaction 1 is onCompleted. The two strings are read as uri, then packageName, so
			// the sender must write them in that same order.
			case 1: {
				data.enforceInterface("com.htc.dnatransfer.backupservice.aidl.IBackupCallback");
				String uri = data.readString();
				String packageName = data.readString();

				this.onCompleted(uri, packageName);
				reply.writeNoException();

				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	public void onCompleted(String uri, String packageName) throws RemoteException;
}
