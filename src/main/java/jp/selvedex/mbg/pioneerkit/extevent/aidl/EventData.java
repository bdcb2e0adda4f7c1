/*
 * Parcelable with no state: nothing is written and no file descriptors are reported, so an
 * instance conveys only that it is there.
 */
package jp.selvedex.mbg.pioneerkit.extevent.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The event data parcel ExtEventControl sends to the head unit. It carries no fields of its own: the
 * proxy writes it behind a presence marker.
 */
public class EventData implements Parcelable {

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
  }
}
