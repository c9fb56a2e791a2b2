/*
 * Holds one incoming call; every field is fixed except a settable avatar bitmap, and equality is
 * by value over all six fields.
 */
package app.call;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

/** One incoming call. avatar is mutable; everything else is fixed. */
public final class CallInfo {
    public final String id;
    public final String from;
    public final String name;
    public final String picture;
    public final boolean video;
    /**
     * Starts null. equals and hashCode both read it, so setting it changes an instance's hash,
     * which matters if the instance sits in a hashed collection.
     */
    public Bitmap avatar;

    public CallInfo(String id, String from, String name, String picture, boolean video) {
        this.id = id;
        this.from = from;
        this.name = name;
        this.picture = picture;
        this.video = video;
        this.avatar = null;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CallInfo)) return false;
        CallInfo other = (CallInfo) o;
        if (!Intrinsics.areEqual(id, other.id)) return false;
        if (!Intrinsics.areEqual(from, other.from)) return false;
        if (!Intrinsics.areEqual(name, other.name)) return false;
        if (!Intrinsics.areEqual(picture, other.picture)) return false;
        if (video != other.video) return false;
        return Intrinsics.areEqual(avatar, other.avatar);
    }

    @Override
    public final int hashCode() {
        // hashCode dereferences id, from, name and picture directly, so these must be non-null;
        // equals tolerates nulls through areEqual.
        int result = id.hashCode();
        result = 31 * result + from.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + picture.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = 31 * result + (video ? 1231 : 1237);
        result = 31 * result + (avatar == null ? 0 : avatar.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "Call(id=" + id + ", from=" + from + ", name=" + name + ", picture=" + picture + ", video=" + video + ", avatar=" + avatar + ")";
    }
}
