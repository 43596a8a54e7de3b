package cn.fennoza.ads.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the page asked a video or an audio to be played.
 */
final class PlayerProperties implements Parcelable {
	boolean autoPlay;
	boolean showControl;
	boolean startMute;
	boolean inline;
	boolean loop;
	int[] startStyle;
	String stopStyle;
	String pauseStyle;
	boolean initStatusBar;

	public static final Parcelable.Creator<PlayerProperties> CREATOR = new Parcelable.Creator<PlayerProperties>() {
		public PlayerProperties createFromParcel(Parcel in) {
			PlayerProperties p = new PlayerProperties();
			// Six flags in the order of writeToParcel: autoPlay, showControl, startMute, inline,
			// loop, then initStatusBar.
			boolean[] flags = new boolean[6];
			in.readBooleanArray(flags);
			// The reads must follow the write order: flags, int array, stopStyle, pauseStyle. A
			// null array written comes back as null.
			p.setProperties(flags[0], flags[1], flags[2], flags[3], flags[4], in.createIntArray(),
					in.readString(), in.readString(), flags[5]);
			return p;
		}

		public PlayerProperties[] newArray(int size) {
			return new PlayerProperties[size];
		}
	};

	void setProperties(boolean autoPlay, boolean showControl, boolean startMute, boolean inline,
			boolean loop, int[] startStyle, String stopStyle, String pauseStyle, boolean initStatusBar) {
		this.autoPlay = autoPlay;
		this.showControl = showControl;
		this.startMute = startMute;
		this.inline = inline;
		this.loop = loop;
		this.startStyle = startStyle;
		this.stopStyle = stopStyle;
		this.pauseStyle = pauseStyle;
		this.initStatusBar = initStatusBar;
	}

	/** No start place given: the video plays over the whole (expanded) ad. */
	boolean isFullScreen() {
		// A first element of -1 also means no place was given.
		return startStyle == null || startStyle[0] == -1;
	}

	/** A video at a given place that is not to play inline goes to the system's player. */
	boolean useExternalPlayer() {
		return !inline;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// If fields are added or reordered here, createFromParcel must change the same way.
		out.writeBooleanArray(new boolean[] { autoPlay, showControl, startMute, inline, loop, initStatusBar });
		out.writeIntArray(startStyle);
		out.writeString(stopStyle);
		out.writeString(pauseStyle);
	}
}
