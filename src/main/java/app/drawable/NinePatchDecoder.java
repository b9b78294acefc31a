/*
 * Decodes an image stream into a Drawable, returning a NinePatchDrawable when the decoded bitmap
 * carries a valid nine-patch chunk and a plain BitmapDrawable otherwise. decodeDrawable calls
 * decodeBitmap, which fills in missing source and target densities before BitmapFactory decodes,
 * then passes the bitmap, chunk and padding rect to createDrawable.
 */
package app.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.InputStream;

public class NinePatchDecoder {

	public static Drawable decodeDrawable(Resources res, TypedValue value, InputStream is, String src,
			BitmapFactory.Options opts) {

		Drawable drawable = null;
		if (is != null) {
			Rect padding = new Rect();
			// BitmapFactory writes the nine-patch padding into this rect while decoding; a fresh
			// Options is built when the caller passes none.
			final Bitmap bitmap = decodeBitmap(res, value, is, padding, opts == null ? new BitmapFactory.Options() : opts);
			if (bitmap != null) {
				byte[] chunk = bitmap.getNinePatchChunk();
				// A chunk that fails the NinePatch format check is dropped, so the image falls
				// back to a plain bitmap with no padding.
				if (chunk != null && NinePatch.isNinePatchChunk(chunk) == false) {
					chunk = null;
				}

				if (chunk == null) {
					padding = null;
				}

				drawable = createDrawable(res, bitmap, chunk, padding, src);
			}
		}
		return drawable;
	}

	public static Bitmap decodeBitmap(Resources res, TypedValue value, InputStream is, Rect padding, BitmapFactory.Options opts) {
		BitmapFactory.Options options = opts != null ? opts : new BitmapFactory.Options();
		// Density comes from the resource value only when the caller left inDensity at zero;
		// DENSITY_DEFAULT maps to the platform default dpi, while DENSITY_NONE leaves it at zero.
		if (options.inDensity == 0 && value != null) {
			final int density = value.density;
			if (density == TypedValue.DENSITY_DEFAULT) {
				options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			} else if (density != TypedValue.DENSITY_NONE) {
				options.inDensity = density;
			}
		}

		if (options.inTargetDensity == 0 && res != null) {
			options.inTargetDensity = res.getDisplayMetrics().densityDpi;
		}
		return BitmapFactory.decodeStream(is, padding, options);
	}

	private static Drawable createDrawable(Resources res, Bitmap bitmap, byte[] chunk, Rect padding, String srcName) {
		return chunk != null ? new NinePatchDrawable(res, bitmap, chunk, padding, srcName) : new BitmapDrawable(res, bitmap);
	}

}
