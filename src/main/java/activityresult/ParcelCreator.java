/*
 * Rebuilds result objects from a Parcel. The kind fixed at construction picks the type, so one
 * class can serve as the creator of two parcelable types, in both createFromParcel and newArray.
 */
package activityresult;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Parcelable.Creator of kind 6 (ActivityResult) and kind 7 (IntentSenderRequest). Each reads
 * in the order its class writes.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        switch (kind) {
            case 6:
            {
                int resultCode = source.readInt();
                // The marker is 1 only when an intent follows.
                Intent data = source.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(source);
                return new ActivityResult(data, resultCode);
            }
            default:
            {
                // A Parcel has no field names, so these four reads must keep the write order;
                // reading the ints before the two parcelables would misread every field that
                // follows.
                IntentSender intentSender = source.readParcelable(IntentSender.class.getClassLoader());
                Intent fillInIntent = source.readParcelable(Intent.class.getClassLoader());
                int flagsMask = source.readInt();
                int flagsValues = source.readInt();
                return new IntentSenderRequest(intentSender, fillInIntent, flagsMask, flagsValues);
            }
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 6:
                return new ActivityResult[size];
            // Any kind other than 6 lands here, so an unexpected kind still yields an
            // IntentSenderRequest array.
            default:
                return new IntentSenderRequest[size];
        }
    }
}
