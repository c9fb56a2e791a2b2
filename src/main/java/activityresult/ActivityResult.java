package activityresult;


import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A container for data that was retrieved from an Activity Result call.
 *
 * @param resultCode The integer representation of the result
 * @param data       A nullable [Intent] as a container for any other data that was part of the result
 */
public final class ActivityResult implements Parcelable {
    public static final Creator<ActivityResult> CREATOR = new ParcelCreator(6);

    public final int resultCode;
    public final Intent data;

    /**
     * Arguments come in the order data, then resultCode.
     */
    public ActivityResult(Intent data, int resultCode) {
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        Intent intent = data;
        // A 0/1 marker goes before the intent so a null data survives parceling. The reader reads
        // the int first and reads an intent only on 1.
        dest.writeInt(intent == null ? 0 : 1);
        if (intent != null) {
            intent.writeToParcel(dest, flags);
        }
    }

    @Override
    public String toString() {
        // Known codes print by name, and others print as the number, for example 5 gives
        // "resultCode=5".
        final String codeName;
        switch (resultCode) {
            case Activity.RESULT_OK:
                codeName = "RESULT_OK";
                break;
            case Activity.RESULT_CANCELED:
                codeName = "RESULT_CANCELED";
                break;
            default:
                codeName = String.valueOf(resultCode);
                break;
        }

        return "ActivityResult{" +
                "resultCode=" + codeName +
                ", data=" + data +
                '}';
    }
}
