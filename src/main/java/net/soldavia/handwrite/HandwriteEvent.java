/*
 * Defines a two-call Binder interface through which a client reports that handwriting started or
 * stopped. The abstract binder registers itself under a fixed descriptor and maps incoming
 * transaction codes to the two callbacks.
 */
package net.soldavia.handwrite;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HandwriteEvent extends IInterface{
	
	public void onHandwriteStarted();
	
	public void onHandwriteStopped();
	
	public static abstract class HandwriteEventBinder extends Binder implements HandwriteEvent {
        public HandwriteEventBinder() {
            // Registering under this descriptor lets queryLocalInterface in the same process
            // return this object directly instead of a proxy.
            attachInterface(this, "net.soldavia.handwrite.IHandwriteEvent");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        	switch (code) {
        	case INTERFACE_TRANSACTION:
                reply.writeString("net.soldavia.handwrite.IHandwriteEvent");
                return true;
        	// Code 1 means stopped and code 2 means started; a caller must use these numbers and
        	// write the same descriptor token, or enforceInterface throws.
        	case 1: {
                data.enforceInterface("net.soldavia.handwrite.IHandwriteEvent");
                onHandwriteStopped();
                reply.writeNoException();
                return true;
        	}
        	case 2: {
                data.enforceInterface("net.soldavia.handwrite.IHandwriteEvent");
                onHandwriteStarted();
                reply.writeNoException();
                return true;
        	}
        	}
        	return super.onTransact(code, data, reply, flags);
        }
	}
}
