/*
 * Declares the calls one side makes on the other over a binder. Every method returns nothing, so a
 * caller learns of a failed call only through a RemoteException. Arguments are primitives, byte
 * arrays, the framework's parcelable KeyEvent and MotionEvent, and the field-less parcels
 * EventInfo, EventCommand and EventData. As an IInterface, an implementation also supplies
 * asBinder, the binder these calls travel over.
 */
package jp.selvedex.mbg.pioneerkit.extevent.aidl;

import android.os.IInterface;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The head unit's event-control binder interface (jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl).
 * ExtEventControlProxy sends each call to the remote binder; RemoteService takes it as a callback.
 */
public interface ExtEventControl extends IInterface {

  void sendStop() throws RemoteException;

  void sendByteCommand(byte command, byte[] bytes) throws RemoteException;

  void setState(int state) throws RemoteException;

  void setRange(int first, int second) throws RemoteException;

  void dispatchKeyEvent(KeyEvent keyEvent, boolean flag) throws RemoteException;

  void dispatchMotionEvent(MotionEvent motionEvent) throws RemoteException;

  void dispatchMotionEventWithFlag(MotionEvent motionEvent, boolean flag) throws RemoteException;

  /**
   * EventInfo writes nothing to its parcel, so apart from the choice of method this call passes no
   * data.
   */
  void sendEventInfo(EventInfo info) throws RemoteException;

  void sendEventCommand(EventCommand command) throws RemoteException;

  void sendEventData(EventData eventData) throws RemoteException;

  void setEnabled(boolean enabled) throws RemoteException;

  void sendBytes(byte[] bytes) throws RemoteException;

  void sendRelease() throws RemoteException;

  void setLevel(int level) throws RemoteException;

  void dispatchTouchEvent(MotionEvent motionEvent, boolean flag) throws RemoteException;

  void setActiveFlag(boolean active) throws RemoteException;

  void sendExtraBytes(byte[] bytes) throws RemoteException;

  void sendReset() throws RemoteException;

  void setMode(int mode) throws RemoteException;

  void setLocked(boolean locked) throws RemoteException;

  void sendControlBytes(byte[] bytes) throws RemoteException;

  void sendClear() throws RemoteException;

  void setHold(boolean hold) throws RemoteException;

  void sendCancel() throws RemoteException;

  void setDisplay(boolean displayFlag) throws RemoteException;
}
