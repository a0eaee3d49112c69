package com.privitra;

public final class TouchContact
{
	public int id;
	public int flags;
	public int x;
	public int y;

	/**
	 * Two contacts are equal only when id, flags, x and y all match. A null argument, or one
	 * that is no TouchContact, gives false.
	 */
	@Override
	public final boolean equals(Object other)
	{
		if (!(other instanceof TouchContact))
			return false;
		
		TouchContact data = (TouchContact)other;

		if (data.id != this.id)
			return false;
		
		if (data.flags != this.flags)
			return false;
		
		if (data.x != this.x)
			return false;
		
		if (data.y != this.y)
			return false;
		
		return true;
	}
	
	/**
	 * From the same fields as equals, so equal contacts hash alike.
	 */
	@Override
	public final int hashCode()
	{
		return ((this.id * 31 + this.flags) * 31 + this.x) * 31 + this.y;
	}
	
	@Override
	public final String toString()
	{
		return "Contact data, id:"+this.id+" flags:"+this.flags+" x:"+this.x+" y:"+this.y;
	}
	
}
