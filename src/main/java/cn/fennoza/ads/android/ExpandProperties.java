/*
 * A Parcelable that carries an expanded ad's background settings and custom-close flag. Both
 * booleans travel as ints, written as 1 or 0 and read back as true for any nonzero value. Fields
 * go the same order both ways: useBackground, backgroundColor, backgroundOpacity, useCustomClose.
 */
package cn.fennoza.ads.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How an expanded ad looks: its background and whether it shows its own close control.
 */
final class ExpandProperties implements Parcelable {
	public boolean useBackground;
	public int backgroundColor;
	public float backgroundOpacity;
	public boolean useCustomClose;

	public static final Parcelable.Creator<ExpandProperties> CREATOR = new Parcelable.Creator<ExpandProperties>() {
		public ExpandProperties createFromParcel(Parcel in) {
			ExpandProperties p = new ExpandProperties();
			p.useBackground = in.readInt() != 0;
			p.backgroundColor = in.readInt();
			p.backgroundOpacity = in.readFloat();
			p.useCustomClose = in.readInt() != 0;
			return p;
		}

		public ExpandProperties[] newArray(int size) {
			return new ExpandProperties[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(useBackground ? 1 : 0);
		out.writeInt(backgroundColor);
		out.writeFloat(backgroundOpacity);
		out.writeInt(useCustomClose ? 1 : 0);
	}
}
