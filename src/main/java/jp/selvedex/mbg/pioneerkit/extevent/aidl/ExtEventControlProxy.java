/*
 * Client-side binder proxy that turns ExtEventControl calls into Binder transactions on a wrapped
 * IBinder. Each call method except asBinder obtains a Parcel, writes the interface token string,
 * writes its arguments in a fixed order and calls transact with its own code, a null reply parcel
 * and flag 1, which is IBinder.FLAG_ONEWAY. The 25 call methods use each code from 1 to 25 exactly
 * once. The receiving stub must check the same token and read fields in the same order for each
 * code. Because calls are one-way, nothing comes back to the caller, and the parcel is recycled in
 * finally whether or not transact throws.
 */
package jp.selvedex.mbg.pioneerkit.extevent.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Package-private, so only code in this package can wrap a binder in it; the ExtEventControl
 * methods are implemented by forwarding rather than handling locally.
 */
class ExtEventControlProxy implements ExtEventControl {

  /**
   * Target of every transaction and the value asBinder hands back; the proxy holds no other state.
   */
  private IBinder remote;

  /**
   * Stores the binder without checking it; a null binder only fails, with a NullPointerException,
   * on the first call.
   */
  ExtEventControlProxy(IBinder binder) {
    this.remote = binder;
  }

  @Override
  public void sendStop()
      throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // Carries only the token; with a null reply and the one-way flag, errors thrown on the
      // remote side never reach here, so RemoteException reports only transport failures such as a
      // dead binder.
      this.remote.transact(11, parcel, null, 1);
    } finally {
      parcel.recycle();
    }
  }

  @Override
  public void sendByteCommand(byte command, byte[] bytes)
      throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // The byte goes first and the array second; writeByteArray records a length before the data,
      // and for a null array writes -1, so the receiver can tell null from empty.
      parcel.writeByte(command);
      parcel.writeByteArray(bytes);
      this.remote.transact(17, parcel, null, 1);
    } finally {
      parcel.recycle();
    }
  }

  @Override
  public void setState(int state) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      parcel.writeInt(state);
      // The int is written raw, so the stub sees any value, negatives included, without range
      // checks here.
      this.remote.transact(1, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void setRange(int first, int second) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // Both ints go in parameter order; the stub reads them positionally, so swapping these
      // writes swaps first and second on the receiving side.
      parcel.writeInt(first);
      parcel.writeInt(second);
      this.remote.transact(21, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void dispatchKeyEvent(KeyEvent keyEvent, boolean flag) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // A 1/0 presence marker comes before the event, so a null event is sent as just the 0 and
      // the flag still follows; for example, null with flag true writes 0 then 1.
      if (keyEvent != null) {
        parcel.writeInt(1);
        keyEvent.writeToParcel(parcel, 0);
      } else {
        parcel.writeInt(0);
      }
      parcel.writeInt((flag) ? 1 : 0);
      this.remote.transact(3, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void dispatchMotionEvent(MotionEvent motionEvent) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      if (motionEvent != null) {
        parcel.writeInt(1);
        // Flags 0 asks for plain serialisation of the event; this method writes no trailing flag
        // int, unlike the WithFlag and touch variants.
        motionEvent.writeToParcel(parcel, 0);
      } else {
        parcel.writeInt(0);
      }
      this.remote.transact(14, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void dispatchMotionEventWithFlag(MotionEvent motionEvent, boolean flag)
      throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      if (motionEvent != null) {
        parcel.writeInt(1);
        motionEvent.writeToParcel(parcel, 0);
      } else {
        parcel.writeInt(0);
      }
      parcel.writeInt((flag) ? 1 : 0);
      // Same layout as dispatchTouchEvent, marker, event, flag, but code 2 instead of 4, so the
      // stub tells the two apart only by code.
      this.remote.transact(2, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void sendEventInfo(EventInfo info) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      if (info != null) {
        parcel.writeInt(1);
        // The payload layout is whatever EventInfo.writeToParcel writes; the stub must unparcel it
        // with the matching reader after seeing marker 1.
        info.writeToParcel(parcel, 0);
      } else {
        parcel.writeInt(0);
      }
      this.remote.transact(10, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void sendEventCommand(EventCommand command) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      if (command != null) {
        parcel.writeInt(1);
        // Same marker-then-object layout as sendEventInfo, under code 7.
        command.writeToParcel(parcel, 0);
      } else {
        parcel.writeInt(0);
      }
      this.remote.transact(7, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void sendEventData(EventData eventData) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      if (eventData != null) {
        parcel.writeInt(1);
        // Same marker-then-object layout, under code 5.
        eventData.writeToParcel(parcel, 0);
      } else {
        parcel.writeInt(0);
      }
      this.remote.transact(5, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void setEnabled(boolean enabled) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // Booleans travel as ints, 1 for true and 0 for false; setActiveFlag, setLocked, setHold and
      // setDisplay use the same encoding.
      parcel.writeInt((enabled) ? 1 : 0);
      this.remote.transact(6, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void sendBytes(byte[] bytes) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // sendBytes, sendExtraBytes and sendControlBytes share this single-array layout and differ
      // only by code: 13, 16 and 25.
      parcel.writeByteArray(bytes);
      this.remote.transact(13, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public IBinder asBinder() {
    // Returns the wrapped binder itself without any transaction.
    return this.remote;
  }

  @Override
  public void sendRelease()
      throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // Token-only call like sendStop, under code 15.
      this.remote.transact(15, parcel, null, 1);
    } finally {
      parcel.recycle();
    }
  }

  @Override
  public void setLevel(int level) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // setLevel and setMode both write one raw int; only codes 8 and 12 distinguish them.
      parcel.writeInt(level);
      this.remote.transact(8, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void dispatchTouchEvent(MotionEvent motionEvent, boolean flag)
      throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      if (motionEvent != null) {
        parcel.writeInt(1);
        motionEvent.writeToParcel(parcel, 0);
      } else {
        parcel.writeInt(0);
      }
      parcel.writeInt((flag) ? 1 : 0);
      // Code 4 marks a touch event; the encoding is identical to dispatchMotionEventWithFlag.
      this.remote.transact(4, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void setActiveFlag(boolean active) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      parcel.writeInt((active) ? 1 : 0);
      // Code 9.
      this.remote.transact(9, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void sendExtraBytes(byte[] bytes) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      parcel.writeByteArray(bytes);
      // Code 16; the array layout matches sendBytes.
      this.remote.transact(16, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void sendReset() throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // Token-only, code 18.
      this.remote.transact(18, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void setMode(int mode) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      parcel.writeInt(mode);
      // Code 12.
      this.remote.transact(12, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void setLocked(boolean locked) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      parcel.writeInt((locked) ? 1 : 0);
      // Code 20.
      this.remote.transact(20, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void sendControlBytes(byte[] bytes) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      parcel.writeByteArray(bytes);
      // Code 25, the highest code used here.
      this.remote.transact(25, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void sendClear() throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // Token-only, code 19.
      this.remote.transact(19, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void setHold(boolean hold) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      parcel.writeInt((hold) ? 1 : 0);
      // Code 23.
      this.remote.transact(23, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void sendCancel() throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // Token-only, code 22.
      this.remote.transact(22, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }

  @Override
  public void setDisplay(boolean displayFlag) throws RemoteException {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      parcel.writeInt((displayFlag) ? 1 : 0);
      // Code 24.
      this.remote.transact(24, parcel, null, 1);
    } finally {
      parcel.recycle();
    }

  }
}
