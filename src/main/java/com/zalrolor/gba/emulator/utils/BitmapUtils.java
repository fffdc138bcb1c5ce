/*
 * Builds, resizes, rotates, crops and saves Android bitmaps, and reads images from files, content
 * URIs and resources at a bounded size. Most transforms build a Matrix, pass the whole source
 * through Bitmap.createBitmap, and then recycle the source unless the platform handed back the
 * same object. File and URI decoding first reads only the image bounds, picks a power-of-two
 * sample size through calculateInSampleSize, and then decodes for real. Saving deletes any
 * existing file, creates parent folders, compresses through a buffered stream and can tell the
 * media store about the new file.
 */
package com.zalrolor.gba.emulator.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;

import com.caltedex.tools.top.component.utils.AppContext;
import com.caltedex.tools.top.component.utils.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapUtils {

	
	public static Bitmap scaleBitmap(Bitmap bitmap,int new_width,int new_height){
		return scaleBitmap(bitmap, new_width,new_height,true);
	}
	/**
	 * Scales to an exact size, so the aspect ratio changes when the two factors differ; 200x100 to
	 * 100x100 gives scaleW 0.5 and scaleH 1.0. The overload above passes true, so it recycles the
	 * source.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap,int new_width,int new_height,boolean recycle){
		if(bitmap == null){
			return null;
		}
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		Matrix matrix = new Matrix();
		float scaleW = (float) new_width / width;
		float scaleH = (float) new_height / height;
		matrix.postScale(scaleW, scaleH);
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, false);
		// createBitmap can return the source instance itself when the matrix leaves it unchanged,
		// and recycling it then would destroy the result.
		if(newBitmap.equals(bitmap)){
			return newBitmap;
		}
		if(recycle){
			bitmap.recycle();
		}
		return newBitmap;
	}
	public static Bitmap scaleBitmap(Bitmap bitmap,float scale_size){
		return scaleBitmap(bitmap,scale_size,true);
	}
	/**
	 * Scales both axes by one factor with filtering off; a null source gives null.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap,float scale_size,boolean recycle){
		if(bitmap == null)
			return null;
		int width = bitmap.getWidth(); 
		int height = bitmap.getHeight();  
		Matrix matrix = new Matrix(); 
		matrix.preScale(scale_size, scale_size); 
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,  
		    matrix, false); 
		if(newBitmap.equals(bitmap)){
			return newBitmap;
		}
		if(recycle){
			bitmap.recycle();
		}
		return newBitmap;
	}
	public static Bitmap cropBitmap(Bitmap src){ 
		int dst_w = src.getWidth();
        int dst_h = src.getHeight();
        // Takes a region that starts a third of the way across at the top. It is half the shorter
        // side wide and 1/1.2 of that tall; for 600x900, be is 300, x is 200, and the region is
        // 300x250.
        int be = (dst_w<dst_h? dst_w : dst_h)/2;
        int x = dst_w/3;
        int y = 0;
        int nw = be;
        int nh = (int) (be/(1.2));
        return Bitmap.createBitmap(src, x, y, nw, nh, null, false);
	}
	/**
	 * Rotates by the given degrees, and createBitmap sizes the result to hold the rotated image.
	 * The source is recycled whenever a new bitmap comes back, and there is no option to keep it.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap,float rotate){
		if(bitmap == null)
			return null;
		int width = bitmap.getWidth(); 
		int height = bitmap.getHeight();  
		Matrix matrix = new Matrix(); 
		matrix.setRotate(rotate); 
		Bitmap newBitmap = Bitmap.createBitmap(bitmap,0, 0, width, height,  
		    matrix, false); 
		if(newBitmap.equals(bitmap)){
			return newBitmap;
		}
		bitmap.recycle();
		return newBitmap;
	}
	
	/**
	 * Applies a fixed skew of -0.6 horizontally and -0.3 vertically and, like rotateBitmap,
	 * recycles the source.
	 */
	public static Bitmap skewBitmap(Bitmap bitmap){
		if(bitmap == null)
			return null;
		int width = bitmap.getWidth(); 
		int height = bitmap.getHeight();  
		Matrix matrix = new Matrix(); 
		matrix.postSkew(-0.6f, -0.3f);
		Bitmap newBitmap = Bitmap.createBitmap(bitmap,0, 0, width, height,  
		    matrix, false); 
		if(newBitmap.equals(bitmap)){
			return newBitmap;
		}
		bitmap.recycle();
		return newBitmap;
	}
	
	/**
	 * A null, missing or zero-length file gives null, as does any decode failure, which is only
	 * printed.
	 */
	public static Bitmap decodeFile(File f) {
		if (f == null || !f.exists() || f.length() == 0)
			return null;
		Bitmap b = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass fills outWidth and outHeight without allocating pixels, and those
			// sizes drive the sample size for the second pass.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getAbsolutePath(), o);
			o.inSampleSize = calculateInSampleSize(o.outWidth, o.outHeight);
			o.inJustDecodeBounds = false;
			b = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}
	
	public static Bitmap decodeUri(Context context,Uri uri){
		Bitmap b = null;
		InputStream in = null;
		InputStream out = null;
		try{
		        in = context.getContentResolver().openInputStream(uri); 
		        // Decode image size
		        BitmapFactory.Options o = new BitmapFactory.Options();
		        o.inJustDecodeBounds = true;
		        BitmapFactory.decodeStream(in, null, o);
		        // The bounds pass has read through the first stream, so a fresh stream is opened
		        // for the real decode.
		        out = context.getContentResolver().openInputStream(uri);
		        o.inSampleSize = calculateInSampleSize(o.outWidth, o.outHeight);
		        o.inJustDecodeBounds = false;
		        b = BitmapFactory.decodeStream(out, null, o);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }finally{
				IOUtils.closeQuietly(out,in);
			}
		    return b;
		}
	
	/**
	 * Returns 1 while the larger side is at most 2048. Otherwise it takes the ratio to 2048,
	 * rounds it, and raises it to the next power of two. For 5000 pixels the ratio 2.44 rounds to
	 * 2 and stays 2; for 7000 it is 3.42, rounds to 3, and the loop lifts it to 4.
	 */
	private static int calculateInSampleSize(int width,int height){
		int outWidth = width;
        int outHeight = height;
        int inSampleSize = 1;
        float limitSize = 2048F;
        if(limitSize>0 && Math.max(outWidth, outHeight) > limitSize){
            inSampleSize = Math.round(Math.max(outWidth, outHeight) / limitSize);
            int t = 1;
            while(t < inSampleSize){
                t = t << 1;
            }
            inSampleSize = t;
        }
        return inSampleSize;
	}
	/**
	 * Converts the drawable and stretches it to exactly w by h with filtering on. The converted
	 * bitmap is not recycled, since it may be the drawable's own.
	 */
	public static Bitmap zoomDrawable(Drawable drawable, int w, int h) {
		Bitmap oldbmp = drawableToBitmap(drawable);
		int width = oldbmp.getWidth();
		int height = oldbmp.getHeight();
		Matrix matrix = new Matrix();
		float sx = ((float) w / width);
		float sy = ((float) h / height);
		matrix.postScale(sx, sy);
		return Bitmap.createBitmap(oldbmp, 0, 0, width, height,
				matrix, true);
	}
	
	public static Bitmap drawableToBitmap(Drawable drawable) {
		return drawableToBitmap(drawable,-1,-1);
	}
	public static Bitmap drawableToBitmap(Drawable drawable,int width,int height) {

		// A BitmapDrawable returns its own bitmap unscaled, so width and height are ignored here
		// and the caller shares that bitmap.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		if (width <= 0) {
			width = drawable.getIntrinsicWidth();
		}
		if (height <= 0) {
			height = drawable.getIntrinsicHeight();
		}
		
		// When neither the arguments nor the drawable give a positive size, each side falls back
		// to 100 pixels.
		if(width <= 0){
			width = 100;
		}
		if(height <= 0){
			height = 100;
		}
		// Opaque drawables use 16-bit RGB_565, which halves memory; anything else keeps an alpha
		// channel in ARGB_8888.
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		return bitmap;
	}
	public static Bitmap copyBitmap(Bitmap bitmap){
		if(bitmap == null)
			return null;

		// Returns a mutable copy in the same config and leaves the original untouched.
		return bitmap.copy(bitmap.getConfig(), true);
	}
	public static void savePNG(final File file,final Bitmap bitmap){
		savePNG(file,bitmap,true);
	}
	
	/**
	 * Replaces the file with the bitmap, choosing the encoding by extension. ext is matched
	 * case-sensitively: "png" and "webp" pick their formats, and any other value, including "jpg"
	 * or "PNG", falls through to JPEG at quality 100. Errors are only printed.
	 */
	public static void saveImage(final File file, Bitmap bitmap,String ext,boolean saveToMediaStorage){
		if(file.exists()){
			file.delete();
		}
		
		FileUtils.mkParentDirsIf(file);
		
		FileOutputStream out = null;
		BufferedOutputStream bos = null;
		
		CompressFormat format = CompressFormat.PNG;
		try {
			out = new FileOutputStream(file);
			bos = new BufferedOutputStream(out);
			
			switch(ext){
			case "png":
				format = CompressFormat.PNG;
				break;
			case "webp":
				format = CompressFormat.WEBP;
				break;
				default:
			case "jpeg":
				format = CompressFormat.JPEG;
				break;
			}
			
			bitmap.compress(
					format, 
					100, 
					bos);
			
			if(saveToMediaStorage){
				NotifyFileUpdateUtils.notifyFile(AppContext.getContext(), file);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			IOUtils.closeQuietly(bos, out);
		}
	}
	
	/**
	 * Follows the same steps as saveImage with the format fixed to PNG; the two-argument overload
	 * passes true for the media-store notice.
	 */
	public static void savePNG(final File file,final Bitmap bitmap,boolean saveToMediaStorage){
		if(file.exists()){
			file.delete();
		}
		
		FileUtils.mkParentDirsIf(file);
		
		FileOutputStream out = null;
		BufferedOutputStream bos = null;
		try {
			out = new FileOutputStream(file);
			bos = new BufferedOutputStream(out);
			
			bitmap.compress(CompressFormat.PNG, 100, bos);
			
			if(saveToMediaStorage){
				NotifyFileUpdateUtils.notifyFile(AppContext.getContext(), file);
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			IOUtils.closeQuietly(bos, out);
		}
	}
	
	

	public static Bitmap scaledBitmapForHeight(Bitmap bitmap, int desiredHeight) {
		// Keeps the aspect ratio: for 400x300 and desiredHeight 150, the width is round(150 *
		// 1.333) = 200.
		int desiredWidth = Math.round(desiredHeight * ((float)bitmap.getWidth() / bitmap.getHeight()));
		return scaledBitmap(bitmap, desiredWidth, desiredHeight);
	}

	public static Bitmap scaledBitmapForWidth(Bitmap bitmap, int desiredWidth) {
		// For 400x300 and desiredWidth 200, the height is round(200 / 1.333) = 150.
		int desiredHeight = Math.round(desiredWidth / ((float)bitmap.getWidth() / bitmap.getHeight()));
		return scaledBitmap(bitmap, desiredWidth, desiredHeight);
	}

	/**
	 * Unlike scaleBitmap, this filters the result and never recycles the source.
	 */
	public static Bitmap scaledBitmap(Bitmap bitmap, int desiredWidth, int desiredHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleW = (float) desiredWidth / width;
		float scaleH = (float) desiredHeight / height;
		matrix.postScale(scaleW, scaleH);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}
	
	/**
	 * 缩放R资源图片
	 */
	public static Bitmap getResourcesBitmap(Context context,int res_id,int new_width,int new_height){
		// Decodes the resource at its own density and then stretches it to the requested size.
		return scaledBitmap(getResourcesBitmap(context,res_id),new_width,new_height);
	}
	
	/**
	 * 获得R资源图片
	 */
	public static Bitmap getResourcesBitmap(Context context,int res_id){
		BitmapFactory.Options options = new BitmapFactory.Options();
		/*
		 * Decode at the resource's own density; inScaled = false
		 * keeps the decoder from scaling the image.
		 */
		TypedValue typedValue = new TypedValue();
		// The raw stream is opened only so that TypedValue receives the resource's density, and it
		// is closed at once.
		IOUtils.closeQuietly(context.getResources().openRawResource(res_id, typedValue));
		options.inTargetDensity = typedValue.density;
		options.inScaled = false;
		
		// A fresh 1x1 bitmap carries the default bitmap density. That density is stamped on the
		// decoded bitmap, so drawing code treats it as that density rather than the resource's.
		Bitmap scratch = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), res_id, options);
		bmp.setDensity(scratch.getDensity());
		
		return bmp;
	}

	/**
	 * Accepts any mix of bitmaps and nulls, and ignores a null array.
	 */
	public static void recycleQuietly(Bitmap... bs){
		if(bs == null)
			return;
		for (Bitmap bitmap : bs) {
			if(bitmap != null){
				bitmap.recycle();
			}
		}
	}
	/**
	 * Checks if the bitmap is recycled.
	 */
	public static boolean isRecycled(Bitmap bmp){
		// A null bitmap counts as recycled, so isNotRecycled is true only for a live bitmap.
		if(bmp == null)
			return true;
		return bmp.isRecycled();
	}
	/**
	 * Checks if the bitmap is not recycled.
	 */
	public static boolean isNotRecycled(Bitmap bmp){
		return !isRecycled(bmp);
	}
	
    /**
     * An exact full-size request returns a copy rather than the source, so the caller owns the
     * result. A rectangle that fits is cut out directly. One that runs past the right or bottom
     * edge is drawn onto a blank ARGB_8888 bitmap shifted by the insets, which leaves uncovered
     * pixels transparent.
     */
    public static Bitmap crop(Bitmap b, int insetLeft, int insetTop, int width, int height) {
        int bwidth = b.getWidth();
        int bheight = b.getHeight();
        if(insetLeft == 0 && insetTop ==0 && width == bwidth && height == bheight)
            return copyBitmap(b);
        if(insetLeft + width <= bwidth && insetTop + height <= bheight){
            return Bitmap.createBitmap(b, insetLeft, insetTop, width, height);
        }else{
            Bitmap.Config config =  Bitmap.Config.ARGB_8888;
            Bitmap newbmp = Bitmap.createBitmap(width, height, config);
            Canvas c = new Canvas(newbmp);
            c.drawBitmap(b, -insetLeft, -insetTop, null);
            return newbmp;
        }
    }

    /**
     * Uses the rectangle's left and top as insets and its width and height as the crop size.
     */
    public static Bitmap crop(Bitmap b, Rect r) {
        return crop(b, r.left, r.top, r.width(), r.height());
    }
}
