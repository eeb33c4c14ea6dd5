/*
 * A parcelable row of an entity list. writeToParcel and the Parcel constructor must keep the same
 * field order (handle, name, comment), or the values read back land in the wrong fields. CREATOR
 * is what Android uses to rebuild items and arrays from a parcel.
 */
package com.syretix.cad.palette;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of an entity list: the engine handle, the name and the comment.
 */
public class EntityItem implements Parcelable
{
	public long handle;
	public String name;
	public String comment;

	public static final Parcelable.Creator<EntityItem> CREATOR = new Parcelable.Creator<EntityItem>()
	{
		public EntityItem createFromParcel(Parcel in)
		{
			return new EntityItem(in);
		}

		public EntityItem[] newArray(int size)
		{
			return new EntityItem[size];
		}
	};

	public EntityItem()
	{
	}

	protected EntityItem(Parcel parcel)
	{
		handle = parcel.readLong();
		name = parcel.readString();
		comment = parcel.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(handle);
		dest.writeString(name);
		dest.writeString(comment);
	}
}
