/*
 * Stand-in for the phone maker's framework interface android.vrsystem.IVRListener.
 */
package android.vrsystem;

public interface IVRListener {
}
