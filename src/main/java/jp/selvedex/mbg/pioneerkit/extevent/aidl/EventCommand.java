/*
 * Parcelable with no state: writeToParcel writes nothing and describeContents reports no file
 * descriptors, so an instance's whole content is its presence.
 */
package jp.selvedex.mbg.pioneerkit.extevent.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The event command parcel ExtEventControl sends to the head unit. It carries no fields of its own: the
 * proxy writes it behind a presence marker.
 */
public class EventCommand implements Parcelable {

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
  }
}
