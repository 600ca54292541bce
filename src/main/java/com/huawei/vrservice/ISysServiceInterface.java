/*
 * Defines a Binder interface of five calls, each taking an int selector and an untyped list, and
 * returning nothing, a boolean, an int or a string. Stub runs on the serving side and turns
 * incoming transactions into calls on the abstract methods. Proxy runs on the calling side and
 * packs each call into a Parcel. Both sides must agree on the descriptor and on the codes 1 set, 2
 * getInt, 3 getString, 4 getBoolean and 5 executeTask. A request holds the interface token, then
 * the int, then the list.
 */
package com.huawei.vrservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ISysServiceInterface extends IInterface {
    boolean executeTask(int type, List valueList) throws RemoteException;

    boolean getBoolean(int type, List valueList) throws RemoteException;

    int getInt(int type, List valueList) throws RemoteException;

    String getString(int type, List valueList) throws RemoteException;

    void set(int type, List valueList) throws RemoteException;

    public abstract static class Stub extends Binder implements ISysServiceInterface {
        /**
         * Written as the token by Proxy and checked by enforceInterface in Stub, so a request
         * built for another interface is rejected.
         */
        private static final String DESCRIPTOR = "com.huawei.vrservice.ISysServiceInterface";

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it when
            // caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in the same process gives the Stub itself, so calls
         * skip parceling; any other binder is wrapped in a Proxy.
         */
        public static ISysServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISysServiceInterface)) {
                return new Proxy(obj);
            }
            return (ISysServiceInterface) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int action, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Booleans are sent as ints, and i stays 0 for false.
            int i = 0;
            boolean _result;
            switch (action) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    set(data.readInt(), data.readArrayList(getClass().getClassLoader()));
                    // The no-exception marker comes before any result, because Proxy calls
                    // readException before reading the value.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    int _result2 = getInt(data.readInt(), data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeInt(_result2);
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    String _result3 = getString(data.readInt(), data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(_result3);
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result4 = getBoolean(data.readInt(), data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    if (_result4) {
                        i = 1;
                    }
                    reply.writeInt(i);
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    _result = executeTask(data.readInt(), data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    if (_result) {
                        i = 1;
                    }
                    reply.writeInt(i);
                    return true;
                // Answers the platform's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(action, data, reply, flags);
            }
        }

        /**
         * Sends each call across the binder and turns the reply back into a return value or an
         * exception.
         */
        private static class Proxy implements ISysServiceInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public boolean executeTask(int taskId, List envInfo) throws RemoteException {
                // Stays false unless the reply int is non-zero, matching the 0 or 1 written by
                // Stub.
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(taskId);
                    _data.writeList(envInfo);
                    // Flags 0 makes the call synchronous, so it blocks until the service has
                    // written the reply.
                    this.mRemote.transact(5, _data, _reply, 0);
                    // Rethrows an exception that the service reported, before the result is read.
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean getBoolean(int tag, List param) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(tag);
                    _data.writeList(param);
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getInt(int tag, List param) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(tag);
                    _data.writeList(param);
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public String getString(int tag, List param) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(tag);
                    _data.writeList(param);
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    // The service may have written a null string, and it comes back as null here.
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * There is no result, but the reply is still read so a service-side exception reaches
             * the caller.
             */
            public void set(int tag, List param) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(tag);
                    _data.writeList(param);
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
