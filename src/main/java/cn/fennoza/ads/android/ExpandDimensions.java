/*
 * Carries an ad page's requested position and size as a Parcelable. writeToParcel and CREATOR
 * handle the four ints in the same order, x, y, width, height; changing one order without the
 * other swaps fields.
 */
package cn.fennoza.ads.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The place and size an ad page asks for when it expands or plays a video.
 */
final class ExpandDimensions implements Parcelable {
	public int x;
	public int y;
	public int width;
	public int height;

	public static final Parcelable.Creator<ExpandDimensions> CREATOR = new Parcelable.Creator<ExpandDimensions>() {
		public ExpandDimensions createFromParcel(Parcel in) {
			ExpandDimensions d = new ExpandDimensions();
			d.x = in.readInt();
			d.y = in.readInt();
			d.width = in.readInt();
			d.height = in.readInt();
			return d;
		}

		public ExpandDimensions[] newArray(int size) {
			return new ExpandDimensions[size];
		}
	};

	public ExpandDimensions() {
	}

	/**
	 * No file descriptors are written, so the contents flag is 0.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(x);
		out.writeInt(y);
		out.writeInt(width);
		out.writeInt(height);
	}
}
