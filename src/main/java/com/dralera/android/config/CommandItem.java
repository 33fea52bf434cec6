/*
 * Holds one command as an int type, a string argument and optional icon bytes, and can write
 * itself to a Parcel and be rebuilt from one through the Parcel constructor and CREATOR.
 */
package com.dralera.android.config;

import android.os.Parcel;
import android.os.Parcelable;

public final class CommandItem implements Parcelable {
	public int type;
	public String argument;
	public byte[] icon;

	public CommandItem(int type, String argument, byte[] icon) {
		this.type = type;
		this.argument = argument;
		this.icon = icon;
	}
	
	/**
	 * Reads the fields in the same order writeToParcel writes them (int, string, byte array), so
	 * changing one order without the other breaks every field that follows.
	 */
	public CommandItem(Parcel in) {
		type = in.readInt();
		argument = in.readString();
		icon = in.createByteArray();
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(argument);
		dest.writeByteArray(icon);
	}
	
    public static final Creator CREATOR =
    		new Creator() {

		@Override
		public final CommandItem createFromParcel(Parcel source) {
			return new CommandItem(source);
		}

		@Override
		public final CommandItem[] newArray(int size) {
			return new CommandItem[size];
		}
	};
}
