/*
 * Declares the command interface of the remote stylus service together with its Binder plumbing.
 * Proxy methods on the client side write a descriptor token and their arguments into a Parcel and
 * send them under a numeric transaction code. onTransact on the service side checks the token,
 * reads the arguments in the same order and calls the matching method. asInterface picks between a
 * local object and a proxy, so a caller uses either through the same interface. Sender and
 * receiver must agree on every code, argument order and the descriptor string.
 */
package net.soldavia.handwrite;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface StylusEvent extends IInterface {

    /**
     * Transaction code 1, carrying one string.
     */
    public void registerPackage(String packageName) throws RemoteException;

    /**
     * Transaction code 11, carrying one string.
     */
    public void sendAction(String arg) throws RemoteException;

    /**
     * Transaction code 10, carrying one string.
     */
    public void requestInfo(String arg) throws RemoteException;

    /**
     * Transaction code 9, carrying one string.
     */
    public void sendCommand(String arg) throws RemoteException;

    /**
     * Transaction code 8: the string is written first and the int second, and onTransact reads
     * them in that order.
     */
    public void sendIntCommand(String action, int param) throws RemoteException;

    /**
     * Transaction code 7: a string key followed by a float.
     */
    public void setFloatParameter(String key, float value) throws RemoteException;

    /**
     * Transaction code 6: a string key followed by an int.
     */
    public void setIntParameter(String key, int value) throws RemoteException;

    /**
     * Transaction code 3, with no arguments after the token.
     */
    public void stopStylus() throws RemoteException;

    /**
     * Transaction code 4, carrying the serial string.
     */
    public void notifyDeviceConnected(String serial) throws RemoteException;

    /**
     * Transaction code 5, carrying the serial string.
     */
    public void notifyDeviceDisconnected(String serial) throws RemoteException;

    /**
     * Transaction code 2, with no arguments after the token.
     */
    public void startStylus() throws RemoteException;

    /**
     * Transaction code 12. The boolean travels as an int, 1 or 0, and any non-zero value read back
     * counts as true.
     */
    public void setHandwriting(boolean isHandwriting) throws RemoteException;

    /**
     * Transaction code 13, with the same int encoding of the boolean as setHandwriting.
     */
    public void setEnabled(boolean isEnabled) throws RemoteException;

    /**
     * Transaction code 14, carrying one float.
     */
    public void setBrushSize(float brushSize) throws RemoteException;

    /**
     * Transaction codes 15, 16 and 17 each carry two ints, x then y.
     */
    public void setPosition(int x, int y) throws RemoteException;

    public void setOffset(int x, int y) throws RemoteException;

    public void setScale(int x, int y) throws RemoteException;

    public static abstract class StylusEventBinder extends Binder implements StylusEvent {
        /**
         * Returns null for a null binder. If the binder has a local object registered under the
         * descriptor that implements StylusEvent, that object is returned and calls skip
         * parceling. Otherwise every call goes through a StylusEventProxy.
         */
        public static StylusEvent asInterface(IBinder service) {
            if (service == null) {
                return null;
            }
            IInterface iinterface = service.queryLocalInterface("net.soldavia.handwrite.IStylusEvent");

            if (iinterface instanceof StylusEvent) {
                return (StylusEvent) iinterface;
            }
            return new StylusEventProxy(service);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the system's descriptor query with the same string that the proxies
                // write as their token.
                case INTERFACE_TRANSACTION:
                    reply.writeString("net.soldavia.handwrite.IStylusEvent");
                    return true;
                case 1: {
                    // enforceInterface throws if the caller's token differs from this descriptor,
                    // so a parcel meant for another interface never reaches registerPackage.
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.registerPackage(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.startStylus();
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.stopStylus();
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.notifyDeviceConnected(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.notifyDeviceDisconnected(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    // Argument reads must follow the proxy's write order; for example,
                    // setIntParameter writes the key and then the value, so the string is read
                    // before the int.
                    this.setIntParameter(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.setFloatParameter(data.readString(), data.readFloat());
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.sendIntCommand(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 9: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.sendCommand(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 10: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.requestInfo(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 11: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.sendAction(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 12: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    // The int written by the proxy is turned back into a boolean: 1 becomes true
                    // and 0 becomes false.
                    this.setHandwriting(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case 13: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.setEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case 14: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.setBrushSize(data.readFloat());
                    reply.writeNoException();
                    return true;
                }
                case 15: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    // Java evaluates arguments left to right, so the first readInt fills x and the
                    // second fills y, matching the proxy's write order.
                    this.setPosition(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 16: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.setOffset(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 17: {
                    data.enforceInterface("net.soldavia.handwrite.IStylusEvent");
                    this.setScale(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling, which answers the standard
            // system transactions and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class StylusEventProxy implements StylusEvent {
            /**
             * The remote binder passed in by asInterface; every call in this proxy is sent through
             * it.
             */
            private IBinder remote;

            StylusEventProxy(IBinder binder) {
                this.remote = binder;
            }

            /**
             * Returns the wrapped remote binder, not the proxy itself, so callers identify the
             * proxy by the remote service's binder.
             */
            public IBinder asBinder() {
                return remote;
            }

            public void registerPackage(String packageName) throws RemoteException {
                // Both parcels come from Android's pool and are returned in the finally block even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // The token must come first because onTransact checks it before reading any
                    // argument.
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    data.writeString(packageName);

                    // Flags 0 makes this a blocking call: it waits until the remote onTransact has
                    // finished and filled the reply.
                    remote.transact(1, data, reply, 0);
                    // Rethrows an exception that the remote side recorded in the reply. When the
                    // reply holds writeNoException, nothing is thrown.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendAction(String arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");
                    data.writeString(arg);
                    // Codes are not in declaration order: sendAction uses 11 and requestInfo 10,
                    // and they must match the cases in onTransact.
                    remote.transact(11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void requestInfo(String arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");
                    data.writeString(arg);
                    remote.transact(10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendCommand(String arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    data.writeString(arg);

                    remote.transact(9, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendIntCommand(String action, int param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    data.writeString(action);
                    // The int follows the string, mirroring the read order in case 8.
                    data.writeInt(param);

                    remote.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setFloatParameter(String key, float value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    data.writeString(key);
                    // The float follows the key, mirroring the read order in case 7.
                    data.writeFloat(value);

                    remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setIntParameter(String key, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    data.writeString(key);
                    data.writeInt(value);

                    remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopStylus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");
                    // No arguments follow the token; the code alone selects stopStylus.
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void notifyDeviceConnected(String serial) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    data.writeString(serial);

                    remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void notifyDeviceDisconnected(String serial) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    data.writeString(serial);

                    remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startStylus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setHandwriting(boolean isHandwriting) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    // Encodes true as 1 and false as 0 for case 12, which tests the value against
                    // zero.
                    data.writeInt(isHandwriting ? 1 : 0);
                    remote.transact(12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setEnabled(boolean isEnabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    // Same encoding as setHandwriting, read back by case 13.
                    data.writeInt(isEnabled ? 1 : 0);
                    remote.transact(13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setBrushSize(float brushSize) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    // A single float, read back by case 14 with readFloat.
                    data.writeFloat(brushSize);
                    remote.transact(14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPosition(int x, int y) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    data.writeInt(x);
                    // y is written after x, so case 15 reads x first.
                    data.writeInt(y);
                    remote.transact(15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOffset(int x, int y) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    data.writeInt(x);
                    data.writeInt(y);
                    // Code 16; the x-then-y order matches setPosition.
                    remote.transact(16, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setScale(int x, int y) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("net.soldavia.handwrite.IStylusEvent");

                    data.writeInt(x);
                    data.writeInt(y);
                    // Code 17, the highest code, again with x written before y.
                    remote.transact(17, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

}
