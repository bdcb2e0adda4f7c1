/*
 * Defines a mutable two-coordinate Point and a Vector subtype whose copy and clone calls all end
 * in Object.clone, so copies keep their runtime class. Equality compares coordinates exactly, so a
 * Vector equals a Point with the same coordinates.
 */
package nz.co.meldavia.android.util;

public class JSAGeometryUtil {

	public static class Point implements Cloneable {

		public double coordX;
		public double coordY;
		
		/**
		 * Constructs a deep copy of this object
		 */
		public Point copy() {
			
			try {
				
				// Calls Object.clone, not this.clone, so there is no loop with clone below; the
				// copy keeps the runtime class, which lets Vector cast it.
				return (Point) super.clone();
			} catch (CloneNotSupportedException e) {
				
				throw new IllegalStateException();
			}
		}
		
		@Override
		public Object clone() throws CloneNotSupportedException {
			
			return this.copy();
		}
		
		@Override
		public boolean equals(Object obj) {
			
			if(obj instanceof Point) {
				
				Point point = (Point) obj;
				
				if(point.coordX == coordX && point.coordY == coordY) return true;
			}
			
			return false;
		}
		
		@Override
		public int hashCode() {
			
			return JSAHashUtil.hash(coordX) + JSAHashUtil.hash(coordY);
		}
	}
	
	public static class Vector extends Point {
		
		/**
		 * Constructs a deep copy of this object
		 */
		@Override
		public Point copy() {
			
			return this.copyAsVector();
		}
		
		public Vector copyAsVector() {
			
			return (Vector) super.copy();
		}
		
		@Override
		public Object clone() throws CloneNotSupportedException {
			
			return this.copyAsVector();
		}
	}
}
