/*
 * Stand-in for the phone maker's framework interface android.vrsystem.IVRSystemService and its
 * binder stub: a Binder with the methods that the system VR service answers.
 */
package android.vrsystem;

import android.os.Binder;

public interface IVRSystemService {
    abstract class Stub extends Binder {
        public abstract boolean isVRmode();

        public abstract void registerExpandListener(IVRListener callback);

        public abstract void addVRListener(IVRListener callback);

        public abstract void deleteVRListener(IVRListener callback);

        public abstract int getHelmetBattery();

        public abstract int getHelmetBrightness();

        public abstract void setHelmetBrightness(int brightness);

        public abstract String getContactName(String phoneNumber);

        public abstract void acceptInCall();

        public abstract void endInCall();
    }
}
