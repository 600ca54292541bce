/*
 * Declares a binder interface with three remote calls and the usual Stub/Proxy pair. asInterface
 * hands a caller either the local object or a Proxy. The Proxy writes the arguments into a Parcel
 * and calls transact with code 1, 2 or 3. On the service side, Stub.onTransact checks the
 * interface token, reads the argument, calls the abstract method and writes the result back. Both
 * sides must agree on the descriptor string and on the code numbers, and maps travel untyped
 * through writeMap and readHashMap.
 */
package com.huawei.vrinstaller;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface VrParamsProviderInterface extends IInterface {
    public Map queryThermalParams(Map appParams) throws RemoteException;

    public void reportData(String jsonStringParams) throws RemoteException;

    public Map sendCommand(Map map) throws RemoteException;

    public static abstract class Stub extends Binder implements VrParamsProviderInterface {
        /**
         * The proxy writes this string as the interface token and enforceInterface checks it on
         * arrival, so a mismatch makes the incoming transaction fail.
         */
        private static final String DESCRIPTOR = "com.huawei.vrinstaller.VrParamsProviderInterface";

        public Stub() {
            // Registering here is what lets queryLocalInterface(DESCRIPTOR) return this same
            // object to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static VrParamsProviderInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A Proxy is returned when no local object is registered under the descriptor, which
            // is the case when the binder belongs to another process.
            if (iin == null || !(iin instanceof VrParamsProviderInterface)) {
                return new Proxy(obj);
            }
            return (VrParamsProviderInterface) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes 1 and 2 both read a map and reply with a map, code 3 reads a string and replies
         * with no value, and any unknown code falls through to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Map _result;
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    _result = queryThermalParams(data.readHashMap(getClass().getClassLoader()));
                    // The no-exception marker must come before the result, because the proxy calls
                    // readException before it reads the map.
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    _result = sendCommand(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    reportData(data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements VrParamsProviderInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * The order is token, map, then transact with flags 0, so the call blocks until the
             * reply arrives. readException rethrows whatever the remote side reported, and the
             * finally block recycles both parcels even when transact throws.
             */
            public Map queryThermalParams(Map appParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(appParams);
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Map sendCommand(Map map) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(map);
                    // Code 2 matches the sendCommand case in onTransact. The numbers bind the
                    // calls, not the order in which the methods are declared.
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void reportData(String jsonStringParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jsonStringParams);
                    // This call still waits for a reply, although nothing is read from it after
                    // the exception check.
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
