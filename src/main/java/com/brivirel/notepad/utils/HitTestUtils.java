/*
 * Point-in-rectangle tests for Rect and RectF, including tests against a rectangle drawn rotated
 * about its own centre. The rotated variants turn a copy of the point by the inverse of the
 * rectangle's rotation and then reuse the plain test, so the caller's array is left unchanged.
 */
package com.brivirel.notepad.utils;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Arrays;

public class HitTestUtils {

	public static boolean containsPoint(RectF rect, float x, float y) {
		// Edges count as inside: a point with x equal to right or y equal to bottom returns true.
		return !(x > rect.right || x < rect.left || 
				y > rect.bottom || y < rect.top);
	}
	
	public static boolean containsPoint(Rect rect, float x, float y) {
		return !(x > rect.right || x < rect.left || 
				y > rect.bottom || y < rect.top);
	}
	
	public static boolean containsRotatedPoint(float[] point, Rect rect, float rotation) {
		boolean inside = false;
		Matrix m = new Matrix();
		
		float[] copy = Arrays.copyOf(point, 2);
		m.setRotate(rotation, rect.centerX(), rect.centerY());
		Matrix inverse = new Matrix();
		
		boolean canInvert = m.invert(inverse);
		if (canInvert) {
			inverse.mapPoints(copy);
			inside = containsPoint(rect, copy[0], copy[1]);
		}
		return inside;
	}
	
	public static boolean containsRotatedPoint(float[] point, RectF rect, float rotation) {
		boolean inside = false;
		Matrix m = new Matrix();
		
		float[] copy = Arrays.copyOf(point, 2);
		m.setRotate(rotation, rect.centerX(), rect.centerY());
		Matrix inverse = new Matrix();
		boolean canInvert = m.invert(inverse);
		
		if (canInvert) {
			inverse.mapPoints(copy);
			inside = containsPoint(rect, copy[0], copy[1]);
		}
		return inside;
	}
}
