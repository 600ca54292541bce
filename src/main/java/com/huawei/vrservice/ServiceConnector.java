/*
 * Shared singleton that links the system side of the VR service to a bound client service. It owns
 * the bind callback and the Binder stub, both tied to this instance. It also holds the state they
 * read: the context for permission checks, the work Handler for posted requests and the client
 * Messenger. setContext and setWorkHandler must run before client calls arrive, and sending to the
 * client needs a live connection.
 */
package com.huawei.vrservice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

public class ServiceConnector {
    private static final String TAG = "VRService_System_ServiceConnector";

    private static final int GET_VR_STATUS_CODE = 2;

    private static final String SYSTEM_SERVICE_BINDER = "system_service_binder";

    private ServiceConnector() {
    }

    // Used by the singleton holder class
    ServiceConnector(byte unused) {
        this();
    }

    public static ServiceConnector getInstance() {
        return ServiceConnector$Instance.sInstance;
    }

    private ServiceConnector$VRClientConnection mClientConnection =
            new ServiceConnector$VRClientConnection(this, (byte) 0);

    /**
     * Held weakly so this singleton does not keep the Handler alive; once the Handler is
     * collected, posted requests are dropped.
     */
    WeakReference<Handler> mWorkHandlerRef;
    /**
     * Null until onServiceConnected runs, and null again after a disconnection.
     */
    Messenger mClientMessenger;
    ServiceConnector$SysServiceInterface mSysInterface = new ServiceConnector$SysServiceInterface(this, (byte) 0);
    Context mContext;

    public ServiceConnector$VRClientConnection getServiceConnection() {
        return mClientConnection;
    }

    public boolean isClientServiceBindSuccess() {
        if (mClientMessenger != null) {
            return true;
        } else {
            return false;
        }
    }

    public void sendMessageToClient(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        sendMessageToClient(msg);
    }

    /**
     * Callers must make sure a client is connected, since the Messenger is used directly; a null
     * message is ignored.
     */
    public void sendMessageToClient(Message msg) {
        if (msg != null) {
            try {
                mClientMessenger.send(msg);
            } catch (RemoteException e) {
                VRLog.e(TAG, "send msg to client service error.");
            }
        }
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setWorkHandler(Handler handler) {
        mWorkHandlerRef = new WeakReference<Handler>(handler);
    }
}
