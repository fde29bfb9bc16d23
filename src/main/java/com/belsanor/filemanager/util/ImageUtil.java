/*
 * Decodes images from file paths or content URIs into bitmaps reduced to fit a size bound. It also
 * saves bitmaps or raw bytes as JPEG-named files in app-private storage and handles EXIF
 * orientation, rotation and mirroring. compress picks compressContent or compressFile by URI
 * scheme. Both of those do two passes: they read only the bounds, choose a power-of-two sample
 * size, then reopen the source and decode it. compressNew decodes by path and then scales exactly
 * through getResizedBitmap. The saveImage methods name their files with buildFilename, and the
 * orientation helpers stand alone.
 */
package com.belsanor.filemanager.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.belsanor.filemanager.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public final class ImageUtil {
    
    private ImageUtil() {
        // This class is non instantiable
    }

	/**
	 * Format codes accepted by buildFilename; each selects the file extension appended to the
	 * random name.
	 */
	public static final int FORMAT_RAW  = 0;
	public static final int FORMAT_JPEG = 1;
	public static final int FORMAT_PNG  = 2;
	public static final int FORMAT_BMP  = 3;
	 
	/**
	 * Only the "content" scheme goes through the ContentResolver; any other scheme, or none as for
	 * a plain path like /sdcard/a.jpg, passes url unchanged to compressFile as a file path.
	 */
	public static Bitmap compress(String url, int imageSize, Context context) throws FileNotFoundException {
		final Uri uri = Uri.parse(url);
		final String scheme = uri.getScheme();
		
        if (scheme != null && scheme.equals("content")) {
            return compressContent(url, imageSize, context);
        }
        
        return compressFile(url, imageSize);
	}

	/**
	 * Every exception inside the try is caught without logging, including the
	 * FileNotFoundException thrown on a failed bounds pass, so failures return null here rather
	 * than throwing.
	 */
	public static Bitmap compressFile(String url, int imageSize) throws FileNotFoundException {
		InputStream input = null;
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// With inJustDecodeBounds the decoder fills outWidth and outHeight without allocating
		// pixels; a value of -1 means the stream could not be decoded.
		options.inJustDecodeBounds = true;
		try {
			input = new FileInputStream(new File(url));
			BitmapFactory.decodeStream(input, null, options);
			if (options.mCancel || options.outWidth == -1
					|| options.outHeight == -1) {
				throw new FileNotFoundException();
			}
			// Halves the size until both sides fit, doubling the sample each time. For example,
			// 3000x2000 with imageSize 800 goes to 1500x1000 (sample 2) and then 750x500 (sample
			// 4), so the decode yields about 750x500.
			while (options.outHeight > imageSize || options.outWidth > imageSize) {
				options.outHeight /= 2;
				options.outWidth /= 2;
				options.inSampleSize *= 2;
			}
			input.close();
			
			// The bounds pass consumed the first stream, so the file is opened again for the real
			// decode.
			input = new FileInputStream(new File(url));
			options.inJustDecodeBounds = false;
			// RGB_565 stores 2 bytes per pixel with no alpha, halving memory against ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bm = BitmapFactory.decodeStream(input, null, options);
			
            // A null config means the decoded pixels match no public config. They are copied into
            // RGB_565, and the original is recycled only when the copy is a distinct object.
            if ((bm != null) && (bm.getConfig() == null)) {
                Bitmap nbm = bm.copy(Bitmap.Config.RGB_565, false);
                if ((nbm != null) && (nbm != bm)) {
                    bm.recycle();
                    bm = nbm;
                }
            }
            input.close();
		} catch (Exception e) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		
		return bm;
	}
	
	/**
	 * Same two-pass algorithm as compressFile, but it reads streams from the ContentResolver and
	 * logs failures instead of swallowing them; the result is null when decoding fails.
	 */
	public static Bitmap compressContent(String url, int imageSize, Context context) throws FileNotFoundException {
		InputStream input = null;
		Bitmap bm = null;
		
		try {
			input = context.getContentResolver().openInputStream(Uri.parse(url));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, options);
			if (options.mCancel || options.outWidth == -1
					|| options.outHeight == -1) {
				throw new FileNotFoundException();
			}
			while (options.outHeight > imageSize || options.outWidth > imageSize) {
				options.outHeight /= 2;
				options.outWidth /= 2;
				options.inSampleSize *= 2;
			}
			input.close();
			
			// A content stream cannot be rewound after the bounds pass, so the URI is reopened for
			// the full decode.
			input = context.getContentResolver().openInputStream(Uri.parse(url));
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bm = BitmapFactory.decodeStream(input, null, options);
			
			if ((bm != null) && (bm.getConfig() == null)) {
			    Bitmap nbm = bm.copy(Bitmap.Config.RGB_565, false);
                if ((nbm != null) && (nbm != bm)) {
                    bm.recycle();
                    bm = nbm;
                }
            }
		} catch (OutOfMemoryError e) {
            // Catching OutOfMemoryError lets a very large image produce a logged error and a null
            // or partial result instead of ending the process.
            Log.e(Constants.TAG, ImageUtil.class.getSimpleName() + ": " + e.getMessage(), e);
		} catch (FileNotFoundException e) {
		    // This branch covers both an unopenable URI and the FileNotFoundException thrown when
		    // the bounds pass fails.
		    Log.w(Constants.TAG, ImageUtil.class.getSimpleName() + ": Unable to open stream: " + url, e);
        } catch (IOException e) {
            Log.w(Constants.TAG, ImageUtil.class.getSimpleName() + ": Unable to closing stream: " + url, e);
		} finally {
			if (input != null) {
		        try {
                    input.close();
                } catch (IOException e) {
                    Log.w(Constants.TAG, ImageUtil.class.getSimpleName() + ": Unable to closing stream: " + url, e);
                }
		    }
		}
		return bm;
	}
	
	/**
	 * Two steps: a power-of-two sample that stops before either side drops below imageSize, then
	 * exact scaling. For 3000x2000 with 800, the first halving gives 1500x1000 (sample 2) and the
	 * second gives 750x500, which breaks with the sample still 2. Decoding gives about 1500x1000,
	 * and the resize yields 800x533.
	 */
	public static Bitmap compressNew(String path, int imageSize) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;
        // The result is discarded; this call only fills the bounds, which become -1 when the file
        // is missing or undecodable.
        BitmapFactory.decodeFile(path, options);
        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
            throw new FileNotFoundException();
        }
        while (options.outHeight > imageSize || options.outWidth > imageSize) {
            options.outHeight /= 2;
            options.outWidth /= 2;
            if (options.outHeight < imageSize || options.outWidth < imageSize) {
                break;
            }
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        // After the full decode, outWidth and outHeight hold the sampled bitmap's size, not the
        // original's.
        int height = options.outHeight;
        int width = options.outWidth;
        // A square counts as portrait; in both branches only the longer side is capped at
        // imageSize and the other keeps the aspect ratio.
        boolean isPortraitPicture = width <= height;
        if (isPortraitPicture) {
            if (height > imageSize) {
                float ratio = (float) width / height;
                height = imageSize;
                width = (int) (height * ratio);

                // Arguments go height then width to match getResizedBitmap's parameter order.
                Bitmap resizedBitmap = getResizedBitmap(bm, height, width);
                bm.recycle();
                return resizedBitmap;
            }
        } else {
            if (width > imageSize) {
                float ratio = (float) width / height;
                width = imageSize;
                height = (int) (width / ratio);

                Bitmap resizedBitmap = getResizedBitmap(bm, height, width);
                bm.recycle();
                return resizedBitmap;
            }
        }
        return bm;
    }
     
    /**
     * Scales each axis on its own to reach exactly newWidth x newHeight; for example, 1500x1000 to
     * 800x533 uses factors 0.533 and 0.533. Filtering is off, so sampling is nearest-neighbour.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
 
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }
     
	 /**
	  * Writes the bitmap as JPEG at quality 100 to a new random file under getFilesDir. A compress
	  * failure or a failed close is reported as FileNotFoundException naming the file.
	  */
	 public static File saveImage(final Context context, Bitmap bm) throws FileNotFoundException { 
         File file = new File(context.getFilesDir(), buildFilename(ImageUtil.FORMAT_JPEG));  
         FileOutputStream fos = new FileOutputStream(file); 
         boolean result = bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);  
         try {
             fos.close();
         } catch (IOException e) {
             result = false;
         }
         if(!result) {  
             throw new FileNotFoundException("Failed compress of " + file);
         }
         
         return file;  
     }
     
     /**
      * Writes the bytes unchanged under a .jpg name, whatever their actual format; a write or
      * close error becomes FileNotFoundException after a best-effort close.
      */
     public static File saveImage(final Context context, byte[] bytes) throws FileNotFoundException {
         File file = new File(context.getFilesDir(), buildFilename(ImageUtil.FORMAT_JPEG));  
         FileOutputStream fos = new FileOutputStream(file); 
         try {
             fos.write(bytes, 0, bytes.length);
             fos.close();
         } catch (IOException e) {
             try {
                 fos.close();
             } catch (IOException ex) {
             }
             throw new FileNotFoundException("Failed write of " + file);
         }
         return file;
     }
     

	/**
	 * A random UUID makes name collisions in the target directory practically impossible. An
	 * unrecognised format code appends nothing, leaving a bare UUID.
	 */
	public static String buildFilename(int format) {
		StringBuilder result = new StringBuilder(UUID.randomUUID().toString());
		switch (format) {
		case FORMAT_RAW:
			result.append(".raw");
			break;
		case FORMAT_JPEG:
			result.append(".jpg");
			break;
		case FORMAT_PNG:
			result.append(".png");
			break;
		case FORMAT_BMP:
			result.append(".bmp");
			break;
		}
		return result.toString();
	}

	// --------- Exif util -----------------------------------------
	public static int getExifOrientation(String filepath) throws IOException {
		// A missing tag reads as -1 and stays 0, as does any value other than the three plain
		// rotations, including the mirrored orientations.
		int degree = 0;

	    ExifInterface exif = new ExifInterface(filepath);
	    if (exif != null) {
		    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            Log.d(null, "orientation: " + orientation);
            if (orientation != -1) {
                // We only recognize a subset of orientation tag values.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }

            }
        }
		return degree;
	}

	/**
	 * Does nothing for a null bitmap or when there is no rotation and no mirror. Otherwise it
	 * rotates about the centre, then flips x and shifts by the rotated width, which is the height
	 * for 90 or 270.
	 */
	public static Bitmap rotateAndMirror(Bitmap b, int degrees, boolean mirror) {
		if ((degrees != 0 || mirror) && (b != null)) {
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
			if (mirror) {
				m.postScale(-1, 1); // Mirror horizontally
				// Normalises negative angles, so -90 becomes 270; any angle that is not a multiple
				// of 90 throws when mirroring.
				degrees = (degrees + 360) % 360;
				if (degrees == 0 || degrees == 180) {
					m.postTranslate((float) b.getWidth(), 0);
				} else if (degrees == 90 || degrees == 270) {
					m.postTranslate((float) b.getHeight(), 0);
				} else {
					throw new IllegalArgumentException("Invalid degrees=" + degrees);
				}
			}
			try {
				// The source is recycled only when a new bitmap comes back; on OutOfMemoryError
				// the unrotated original is returned.
				Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				if (b != b2) {
					b.recycle();
					b = b2;
				}
			} catch (OutOfMemoryError ex) {
				// We have no memory to rotate. Return the original bitmap.
			}
		}
		return b;
	}

	/**
	 * Snaps an angle to the nearest quarter turn, with -1 treated as 0. For example, 44 gives 0,
	 * 45 gives 90, 200 gives 180 and 320 gives 0. Negative inputs other than -1 give a negative
	 * mod and so return 0.
	 */
	public static int roundOrientation(int orientation) {
		if (orientation == -1)
			orientation = 0;
		int mod = orientation % 360;
		int retVal = 0;
		if (mod >= 45) {
			if (mod < 135) {
				retVal = 90;
			} else if (mod < 225) {
				retVal = 180;
			} else if (mod < 315) {
				retVal = 270;
			}
		}
		return retVal;
	}
}
