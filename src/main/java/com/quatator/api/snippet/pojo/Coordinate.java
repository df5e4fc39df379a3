/*
 * Parses a region from text by taking the first four digit runs as x, y, width and height. It then
 * derives the right and bottom edges x2 and y2 and a radius of half the diagonal, keeping each
 * value as a decimal string. scaleCoordinate can later multiply the edges by IMAGE_SCALE_FACTOR.
 */
package com.quatator.api.snippet.pojo;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The coordinates of an image region, parsed from a string holding x, y, width and height.
 *
 */

public class Coordinate implements Serializable { private static final long serialVersionUID = 8675116676796077503L; private static final Pattern PATTERN = Pattern.compile("\\d+");// Compile 1 time

		private String x;
		private String y;
		private String x2;
		private String y2;
		private String width;
		private String height;
		private String radius;
		
		/**
		 * Default constructor.
		 */
		public Coordinate() {
			
		}
		
		/**
		 * @param coordinates
		 */
		public Coordinate(String coordinates){
			// Only unsigned digit runs count, so separators are free-form, a minus sign is dropped
			// and 1.5 yields two numbers. Runs past the fourth are ignored.
			Matcher matcher = PATTERN.matcher(coordinates);
			String[] array = new String[4];
			int cnt = 0;
			while (matcher.find() && cnt <= 3) {
				array[cnt++] = coordinates.substring(matcher.start(),
						matcher.end());
			}
			// With fewer than four runs some of these stay null, and parsing below falls into the
			// zero branch.
			this.x = array[0];
			this.y = array[1];
			this.width = array[2];
			this.height = array[3];
			try {

				float widthFloat = Integer.parseInt(width);
				this.width = Math.round(widthFloat) + "";
				float heightFloat = Integer.parseInt(height);
				this.height = Math.round(heightFloat) + "";
				// For "10,20,30,40", width 30 and height 40 give radius 0.5 * sqrt(900 + 1600) =
				// 25, x2 = 40 and y2 = 60.
				double radiusDbl = (.5) *  Math.sqrt((widthFloat * widthFloat) + (heightFloat * heightFloat));
				this.radius = Math.round(radiusDbl) + "";
				float val = Integer.parseInt(x);
				this.x = Math.round(val) + "";
				float x2Val = val + widthFloat;
				this.x2 = Math.round(x2Val) + "";
				val = Integer.parseInt(y);
				this.y = Math.round(val) + "";
				float y2Val = val + heightFloat;
				this.y2 = Math.round(y2Val) + "";

			} catch (NumberFormatException e) {

				// A missing or unparsable number sets every position and size to "0"; radius is
				// not assigned here.
				this.x = "0";
				this.y = "0";
				this.x2 = "0";
				this.y2 = "0";
				this.width = "0";
				this.height = "0";

			}
		}
		
		/**
		 * Scale the coordinate values based on image scale factor
		 * 
		 */
		public void scaleCoordinate() {
			
			// Only edge positions scale, so x = 10 becomes 40. Each call multiplies again, and a
			// default-constructed instance throws here because its fields are null.
			this.x = Math.round(Integer.parseInt(x) * IMAGE_SCALE_FACTOR) + "";
			this.x2 =  Math.round(Integer.parseInt(x2) * IMAGE_SCALE_FACTOR) + "";
			this.y = Math.round(Integer.parseInt(y) * IMAGE_SCALE_FACTOR) + "";
			this.y2 =  Math.round(Integer.parseInt(y2) * IMAGE_SCALE_FACTOR) + "";
		}
		
		/**
		 * @return x
		 */
		public String getX() {
			return x;
		}

		/**
		 * @return y
		 */
		public String getY() {
			return y;
		}

		/**
		 * @return width
		 */
		public String getWidth() {
			return width;
		}

		/**
		 * @return height
		 */
		public String getHeight() {
			return height;
		}

		/**
		 * @return radius
		 */
		public String getRadius() {
			return radius;
		}

		public String getX2() { 
			return x2;
		}

		public String getY2() {
			return y2;
		}

	/** The image resize factor. */
	public static final float IMAGE_SCALE_FACTOR = 4.0f;
	
}
