/*
 * Integer region with an origin at x,y and right and bottom bounds that must lie beyond it; scaleX
 * and scaleY multiply a tile size by the origin to give that tile's pixel offset.
 */
package lu.zentabex.printresizer.model;

public final class IntRegion
{
	private final int x;
	private final int y;
	private final int right;
	private final int bottom;
	
	public IntRegion(int x, int y, int right, int bottom)
	{
		super();
		this.x = x;
		this.y = y;
		this.right = right;
		this.bottom = bottom;
		// Rejects a negative origin and any empty or inverted extent, so every instance has a
		// positive width and height.
		if(x < 0 || y < 0 || right <= x || bottom <= y) throw new IllegalArgumentException();
	}
	
	public final int scaleX(int w)
	{
		return w * x;
	}
	
	public final int scaleY(int h)
	{
		return h * y;
	}
	
	public final int getX()
	{
		return x;
	}
	
	public final int getY()
	{
		return y;
	}
	
}
