/*
 * Carries an install's success flag, message and package name across a Parcel, written and read
 * back in that same order.
 */
package top.drararen.blackbox.entity.pm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the virtual-app engine's install result (the engine is not rebuilt): whether the
 * install worked, the installed package and a message.
 */
public class InstallResult implements Parcelable {
    public boolean success;
    public String msg;
    public String packageName;

    public InstallResult(boolean success, String packageName, String msg) {
        this.success = success;
        this.packageName = packageName;
        this.msg = msg;
    }

    protected InstallResult(Parcel in) {
        success = in.readInt() != 0;
        msg = in.readString();
        packageName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(success ? 1 : 0);
        dest.writeString(msg);
        dest.writeString(packageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InstallResult> CREATOR = new Creator<InstallResult>() {
        @Override
        public InstallResult createFromParcel(Parcel in) {
            return new InstallResult(in);
        }

        @Override
        public InstallResult[] newArray(int size) {
            return new InstallResult[size];
        }
    };
}
