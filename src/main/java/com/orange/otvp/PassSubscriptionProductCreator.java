/*
 * Rebuilds PassSubscriptionProduct objects from a Parcel through its Parcel constructor and
 * allocates typed arrays of the requested size.
 */
package com.orange.otvp;

import android.os.Parcel;
import android.os.Parcelable;

final class PassSubscriptionProductCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new PassSubscriptionProduct(parcel);
    }

    @Override
    public final Object[] newArray(int i) {
        return new PassSubscriptionProduct[i];
    }
}
