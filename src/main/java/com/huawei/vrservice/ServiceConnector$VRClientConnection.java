/*
 * Receives the bind callbacks for the client service and keeps the connector's client Messenger in
 * step with the connection state.
 */
package com.huawei.vrservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class ServiceConnector$VRClientConnection implements ServiceConnection {
   
   private ServiceConnector connector;
   
   private ServiceConnector$VRClientConnection(ServiceConnector connector){
       this.connector = connector;
   }

   ServiceConnector$VRClientConnection(ServiceConnector connector, byte unused) {
       this(connector);
   }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Stored before the send, so isClientServiceBindSuccess already reports true when the
        // client handles the message.
        connector.mClientMessenger = new Messenger(binder);
        Message msg = new Message();
        Bundle data = new Bundle();
        // send messenger to client service.
        data.putBinder("system_service_binder", connector.mSysInterface);
        // The bundle passes the connector's stub Binder under "system_service_binder", so the
        // client can call back into the system interface.
        msg.what = VRConstant$Connect.MSG_START_VR_PREPARE;
        msg.setData(data);
        try {
            connector.mClientMessenger.send(msg);
        } catch (RemoteException e) {
            VRLog.e("VRService_System_ServiceConnector", "send msg to client service error.");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        VRLog.i("VRService_System_ServiceConnector", "system - client disconnected.");
        // Clearing the Messenger makes isClientServiceBindSuccess return false until the next
        // onServiceConnected.
        connector.mClientMessenger = null;
    }
}
