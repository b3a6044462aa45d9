/*
 * Static Android image helpers that decode files and streams down to a requested box, build and
 * save thumbnails, read and write the EXIF orientation, rotate, crop, overlay and round bitmaps,
 * and convert between files, Base64 text, Bitmap and Drawable. The two `getMiniature` methods feed
 * `getBitmapValid`, which caps the box at MAX_SIZE and computes a sample size with
 * `calculateInSampleSize`, then optionally pass the result to `rotate` with the angle from
 * `getRotationImg`. The class holds no state besides the MAX_SIZE constant. Failures are logged
 * through GestionLog and come back as null, false or an empty string rather than as exceptions.
 */
package com.bratator.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedStateListDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.VectorDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class GestionImage {
	/**
	 * Upper bound, in pixels per side, for the box used when decoding; larger requested boxes are
	 * halved until both sides fit.
	 */
	public final static int MAX_SIZE = 4096;
	
	/**
	 * Filled in place by `getInfoImg`; width and height come from the image header without
	 * decoding pixels.
	 */
	public static class InfoImg {
		public int width;
		public int height;
		public String contentType;
		/**
		 * Degrees from `getRotationImg` (0, 90, 180 or -90); only the file-path variant of
		 * `getInfoImg` sets it.
		 */
		public int rotation = 0;
	}
	
	/**
	 * Draws the overlay stretched to the full size of the background.
	 */
	public static Drawable fusion(Drawable imgFond, Drawable imgPremier) {
		return fusion(imgFond, imgPremier, false);
	}
	/**
	 * fusionner deux images
	 * @param imgFond
	 * img de fond
	 * @param imgPremier
	 * img recouvrant
	 * @param _resizeImg
	 * resize de l'image à ajouter par rapport à l'image de fond
	 * @return image fusionnée, null en cas d'erreur
	 */
	public static Drawable fusion(Drawable imgFond, Drawable imgPremier, boolean _resizeImg) {
		// The result stays null if anything throws, for example a ClassCastException when either
		// input is neither a BitmapDrawable nor converted to one by `getValidDrawableForBitmap`.
		Drawable drawRetour = null;
		try {
			imgFond = getValidDrawableForBitmap(imgFond);
			imgPremier = getValidDrawableForBitmap(imgPremier);
			
			Bitmap bmpFond = ((BitmapDrawable)imgFond).getBitmap();
			Bitmap bmpPremier = ((BitmapDrawable)imgPremier).getBitmap();
			if(bmpFond != null) {
				// The result copies the background's size and pixel config, so the overlay is
				// always scaled to fit it.
				Bitmap bmpRetour = Bitmap.createBitmap(bmpFond.getWidth(), bmpFond.getHeight(), bmpFond.getConfig());
				Canvas canvas = new Canvas(bmpRetour);
				// Side of the centred square used in resize mode. For an 800x600 background it is
				// 600; the overlay is scaled to 600x600 and drawn into the rectangle
				// (100,0)-(700,600).
				int sizeCanvas = Math.min(bmpFond.getWidth(), bmpFond.getHeight());
				canvas.drawBitmap(bmpFond, new Matrix(), null);
				if(_resizeImg) {
					// The source rect covers the whole scaled overlay, because that overlay is
					// exactly sizeCanvas square.
					Rect rectSrc = new Rect(0, 0, sizeCanvas, sizeCanvas);
					Rect rectDest;
					if(bmpFond.getWidth() > bmpFond.getHeight()) {
						rectDest = new Rect((bmpFond.getWidth()-sizeCanvas)/2, 0, bmpFond.getWidth()-((bmpFond.getWidth()-sizeCanvas)/2), bmpFond.getHeight());
					} else {
						rectDest = new Rect(0, (bmpFond.getHeight()-sizeCanvas)/2, bmpFond.getWidth(), bmpFond.getHeight()-((bmpFond.getHeight()-sizeCanvas)/2));
					}
					canvas.drawBitmap(Bitmap.createScaledBitmap(bmpPremier, sizeCanvas, sizeCanvas, true), rectSrc, rectDest, null);
				} else {
					canvas.drawBitmap(Bitmap.createScaledBitmap(bmpPremier, bmpFond.getWidth(), bmpFond.getHeight(), true), 0, 0, null);
				}
				drawRetour = new BitmapDrawable(bmpRetour);
			} else {
				// With no background bitmap, the overlay alone is returned.
				drawRetour = new BitmapDrawable(bmpPremier);
			}
		} catch(Exception e) {
			GestionLog.logError("error GestionImage.fusion : " + e.getMessage());
		}
		return drawRetour;
	}
	
	/**
	 * Turns drawables that are not backed by a bitmap into ones that can be cast to
	 * BitmapDrawable; any other type is returned unchanged.
	 */
	private static Drawable getValidDrawableForBitmap(Drawable _draw) {
		Drawable drawRetour = _draw;
		if (_draw instanceof AnimatedStateListDrawable) {
			AnimatedStateListDrawable asDraw = (AnimatedStateListDrawable) _draw;
			asDraw.mutate();
			Drawable.ConstantState constantState = asDraw.getConstantState();
			if (constantState instanceof DrawableContainer.DrawableContainerState) {
				DrawableContainer.DrawableContainerState dcConstantState = (DrawableContainer.DrawableContainerState) constantState;
				// When several children are BitmapDrawables, the last one wins.
				for (Drawable entryDraw: dcConstantState.getChildren()) {
					if(entryDraw instanceof BitmapDrawable) {
						drawRetour = entryDraw;
					}
				}
			}
		}
		if (_draw instanceof VectorDrawable) {
			// Rasterises the vector at its intrinsic size onto a transparent ARGB_8888 bitmap so
			// that its alpha is kept.
			Bitmap bitmap = Bitmap.createBitmap(_draw.getIntrinsicWidth(),  _draw.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0x00000000);
			Canvas canvas = new Canvas(bitmap);
			_draw.setBounds(0, 0, _draw.getIntrinsicWidth(),_draw.getIntrinsicHeight());
			_draw.draw(canvas);
			drawRetour = BitmapToDrawable(bitmap);
		}
		return drawRetour;
    }
	
	/**
	 * Returns the smallest integer divisor that makes both real sides fit the requested box. For
	 * 1200x800 into 500x500: 2 gives 600x400, still too wide, and 3 gives 400x266, so the result
	 * is 3. It is 1 when the image already fits.
	 */
	private static int calculateInSampleSize(int reqWidth, int reqHeight, int realWidth, int realHeight) {
		int inSampleSize = 1;
		if (realHeight > reqHeight || realWidth > reqWidth) {
			while ((realHeight / inSampleSize) > reqHeight || (realWidth / inSampleSize) > reqWidth) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
	
	public static boolean createMiniature(String _filePathFileImage, String _filePathFileMiniature,  int _sizeWidthMiniature, int _sizeHeightMiniature) {
		return createMiniature(_filePathFileImage, _filePathFileMiniature, _sizeWidthMiniature, _sizeHeightMiniature, false);
	}
	
	/**
	 * Public entry point that always applies the size check and the sample size.
	 */
	public static Bitmap getBitmapValid(String _filePath, int _sizeWidth, int _sizeHeight) {
		return getBitmapValid(_filePath, _sizeWidth, _sizeHeight, true);
	}
	
	/**
	 * Decodes in two passes: the first reads only the bounds, the second decodes with the computed
	 * sample size. If that decode runs out of memory, a single retry decodes the full file without
	 * sampling.
	 */
	private static Bitmap getBitmapValid(String _filePath, int _sizeWidth, int _sizeHeight, boolean _checkSize) {
		Bitmap bmp = null;
		try {
			if(_checkSize) {
				int checkSizeWidth = _sizeWidth;
				int checkSizeHeight = _sizeHeight;
				// Halves both sides together, keeping their ratio: 10000x6000 becomes 5000x3000,
				// then 2500x1500.
				while(checkSizeWidth > MAX_SIZE || checkSizeHeight > MAX_SIZE) {
					checkSizeWidth = checkSizeWidth/2;
					checkSizeHeight = checkSizeHeight/2;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(_filePath, options);
	
				options.inSampleSize = calculateInSampleSize(checkSizeWidth, checkSizeHeight, options.outWidth, options.outHeight);
	
				options.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(_filePath, options);
			} else {
				// Full-size decode through Drawable; reached directly when `_checkSize` is false
				// and used as the out-of-memory fallback.
				bmp = ((BitmapDrawable)Drawable.createFromPath(_filePath)).getBitmap();
			}
			
		}catch(Exception e) {
			GestionLog.logError("Error GestionImage.getBitmapValid : " + e.getMessage());
            return null;
		} catch(OutOfMemoryError o) {
			GestionLog.logError("Error GestionImage.getBitmapValid OutOfMemoryError: " + o.getMessage());
			if(_checkSize) {
				return getBitmapValid(_filePath, _sizeWidth, _sizeHeight, false);
			}
            return null;
		}
		return bmp;
	}
	
	/**
	 * Stream version of the two-pass decode. The stream is first copied into memory because the
	 * bounds pass consumes it, and each later pass reads a fresh ByteArrayInputStream over the
	 * same bytes.
	 */
	private static Bitmap getBitmapValid(InputStream _in, String _filePath, int _sizeWidth, int _sizeHeight, boolean _checkSize) {
		Bitmap bmp = null;
		byte[] dataIn = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOUtils.copy(_in, out);
			dataIn = out.toByteArray();
			ByteArrayInputStream inOut = new ByteArrayInputStream(dataIn);
			
			if(_checkSize) {
				int checkSizeWidth = _sizeWidth;
				int checkSizeHeight = _sizeHeight;
				while(checkSizeWidth > MAX_SIZE || checkSizeHeight > MAX_SIZE) {
					checkSizeWidth = checkSizeWidth/2;
					checkSizeHeight = checkSizeHeight/2;
				}
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				
				// With inJustDecodeBounds set this only fills options.outWidth and outHeight; the
				// bitmap is produced by the second decode.
				bmp = BitmapFactory.decodeStream(inOut, (Rect)null, options);
	
				options.inSampleSize = calculateInSampleSize(checkSizeWidth, checkSizeHeight, options.outWidth, options.outHeight);
	
				options.inJustDecodeBounds = false;
				inOut = new ByteArrayInputStream(dataIn);
				bmp = BitmapFactory.decodeStream(inOut, null, options);
			} else {
				// _in a déjà été lu entièrement, on relit depuis la copie en mémoire
				bmp = ((BitmapDrawable)Drawable.createFromStream(inOut, _filePath)).getBitmap();
			}
			
		}catch(Exception e) {
			GestionLog.logError("Error GestionImage.getBitmapValid : " + e.getMessage());
		} catch(OutOfMemoryError o) {
			GestionLog.logError("Error GestionImage.getBitmapValid OutOfMemoryError: " + o.getMessage());
			// The retry needs the buffered bytes, since `_in` has already been read to its end.
			if(_checkSize && dataIn != null) {
				return getBitmapValid(new ByteArrayInputStream(dataIn), _filePath, _sizeWidth, _sizeHeight, false);
			}
		}
		return bmp;
	}
	
	public static Drawable getMiniature(InputStream _in, String _filePath, int _sizeWidth, int _sizeHeight) {
		return getMiniature(_in, _filePath, _sizeWidth, _sizeHeight, false);
	}
	
	/**
	 * Buffers the input so it can be read twice: once to decode the downsampled bitmap and once to
	 * read the EXIF orientation.
	 */
	public static Drawable getMiniature(InputStream _in, String _filePath, int _sizeWidth, int _sizeHeight, boolean _setRotationInfo) {
		Drawable drawRetour = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOUtils.copy(_in, out);
			byte[] data = out.toByteArray();
			ByteArrayInputStream inOut = new ByteArrayInputStream(data);
			
			drawRetour = new BitmapDrawable(getBitmapValid(inOut, _filePath, _sizeWidth, _sizeHeight, true));
			
			
			inOut = new ByteArrayInputStream(data);
			// `getRotationImg(InputStream)` returns 0 below Android N, so the image is never
			// rotated there.
			if(_setRotationInfo) drawRetour = rotate(drawRetour, getRotationImg(inOut));
			
		}catch(Exception e) {
			GestionLog.logError("Error GestionImage.getMiniature InputStream, String, int, int, boolean: " + e.getMessage());
		}
		return drawRetour;
	}
	
	public static Drawable getMiniature(String _filePath, int _sizeWidth, int _sizeHeight) {
		return getMiniature(_filePath, _sizeWidth, _sizeHeight, false);
	}
	
	public static Drawable getMiniature(String _filePath, int _sizeWidth, int _sizeHeight, boolean _setRotationInfo) {
		// Uses the path-based EXIF reader, which works on every API level, unlike the stream
		// variant.
		Drawable draw = new BitmapDrawable(getBitmapValid(_filePath, _sizeWidth, _sizeHeight));
		if(_setRotationInfo) draw = rotate(draw, getRotationImg(_filePath));
		return draw;
	}
	
	/**
	 * Returns false when the source file is missing or when any step throws or runs out of memory.
	 * PNG output is used only for a "png" extension; every other extension is written as JPEG at
	 * quality 100.
	 */
	public static boolean createMiniature(String _filePathFileImage, String _filePathFileMiniature,  int _sizeWidthMiniature, int _sizeHeightMiniature, boolean _rotationImg) {
		boolean boolRetour = false;
		File f = new File(_filePathFileMiniature);
		File imgFichier = new File(_filePathFileImage);
		if(!imgFichier.exists()) return boolRetour;
		String ext = FilenameUtils.getExtension(imgFichier.getName()).toLowerCase();
		try {
			ExifInterface exif = null;
			// EXIF is read only for JPEG sources; its orientation tag is copied to the thumbnail
			// after it is written.
			if(ext.contains("jpg") || ext.contains("jpeg")) {
				exif = new ExifInterface(_filePathFileImage);
			}
			boolRetour = true;
			Bitmap bmp = getBitmapValid(_filePathFileImage, _sizeWidthMiniature, _sizeHeightMiniature);
			int scale = 1;
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			
			// Doubles the scale while both sides still exceed the target, so it stops as soon as
			// either side fits. For 1000x800 into 200x200: scale 4 gives 250x200 and the loop
			// stops because 200 is not above 200.
			while (((width/scale) > _sizeWidthMiniature) && ((height/scale) > _sizeHeightMiniature))
				scale *= 2;
			// extractThumbnail centre-crops to the given size.
			bmp = ThumbnailUtils.extractThumbnail(bmp, width/scale, height/scale);

			FileOutputStream out = new FileOutputStream(f);
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			if(ext.equalsIgnoreCase("png")) format = Bitmap.CompressFormat.PNG;
			if (bmp.compress(format, 100, out)) {
				out.flush();
				out.close();
			}

			// The orientation tag is written onto the new file so that viewers rotate the
			// thumbnail the same way as the source.
			if(exif != null && exif.getAttribute(ExifInterface.TAG_ORIENTATION) != null) {
				ExifInterface exifMiniature = new ExifInterface(_filePathFileMiniature);
				exifMiniature.setAttribute(ExifInterface.TAG_ORIENTATION, exif.getAttribute(ExifInterface.TAG_ORIENTATION));
	            exifMiniature.saveAttributes();
			}
		} catch(Exception e) {
			GestionLog.logError("Error GestionImage.createMiniture : " + e.getMessage());
			return false;
        } catch(OutOfMemoryError o) {
			GestionLog.logError("Error GestionImage.createMiniture OutOfMemoryError: " + o.getMessage());
        	return false;
        }
		return boolRetour;
	}
	
	/**
	 * Only 90, 180 and 270 map to a rotation tag; any other value, including negative angles,
	 * writes ORIENTATION_NORMAL.
	 */
	public static boolean setExifRotationInfo(String _filePathFileImage, int _rotation) {
		boolean boolRetour = false;
		try {
			int orientation = ExifInterface.ORIENTATION_NORMAL;
			switch (_rotation) {
	        case 90:
	            orientation = ExifInterface.ORIENTATION_ROTATE_90;
	            break;
	        case 180:
	            orientation = ExifInterface.ORIENTATION_ROTATE_180;
	            break;
	        case 270:
	            orientation = ExifInterface.ORIENTATION_ROTATE_270;
	            break;
			}
			ExifInterface exif = new ExifInterface(_filePathFileImage);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
            boolRetour = true;
		} catch(Exception e) {
			GestionLog.logError("Error GestionImage.setExifRotationInfo : " + e.getMessage());
        }
		return boolRetour;
	}
	
	/**
	 * Converts the drawable to a bitmap, crops it, and wraps the result back into a drawable; this
	 * gives null if the crop failed.
	 */
	public static Drawable retrieveImgCrop(Drawable _drawImg, int _sizeWidth, int _sizeHeight, int _sizeMaxWidth, int _sizeMaxHeight) {
		Drawable draw = null;
		draw = BitmapToDrawable(retrieveImgCrop(drawableToBitmap(_drawImg), _sizeWidth, _sizeHeight, _sizeMaxWidth, _sizeMaxHeight));
		return draw;
	}
	
	/**
	 * Keeps the requested width/height ratio and shrinks the size to fit the max box. For 400x300
	 * (ratio 1.33) in a 200x200 box: 200/1.33 = 150 is not above 200, so the width becomes 200 and
	 * the height 150. For a 400x100 box the height becomes 100 and the width 133.
	 */
	public static Bitmap retrieveImgCrop(Bitmap _bmp, int _sizeWidth, int _sizeHeight, int _sizeMaxWidth, int _sizeMaxHeight) {
		Bitmap bmp = null;
		float sizeWidth = _sizeWidth;
		float sizeHeight = _sizeHeight;
		float ratioWidthHeight = sizeWidth/sizeHeight;
		float sizeMaxWidth = _sizeMaxWidth;
		float sizeMaxHeight = _sizeMaxHeight;
		// Compares the max box ratio with the requested ratio to choose which side to adjust
		// before cropping; a size larger than the box is reduced to fit it, keeping the requested
		// ratio. The crop is centred by extractThumbnail.
		if((sizeMaxWidth / ratioWidthHeight) > sizeMaxHeight) {
			sizeHeight = Math.min(sizeHeight, sizeMaxHeight);
			sizeWidth = sizeHeight * ratioWidthHeight;
		} else {
			sizeWidth = Math.min(sizeWidth, sizeMaxWidth);
			sizeHeight = sizeWidth / ratioWidthHeight;
		}
		
		try {
			// The casts truncate, so 133.3 becomes 133.
			bmp = ThumbnailUtils.extractThumbnail(_bmp, (int)sizeWidth, (int)sizeHeight, 0);
		} catch(Exception e) {
			GestionLog.logError("Error GestionImage.retrieveImgCrop : " + e.getMessage());
		}
		return bmp;
	}
	
	/**
	 * Reads only the header. When decoding fails the output sizes are not positive, so the method
	 * returns false.
	 */
	public static boolean getInfoImg(String _filePathImg, InfoImg _info) {
		boolean boolRetour = false;
		try {
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(_filePathImg, bmpFactoryOptions);
			_info.width = bmpFactoryOptions.outWidth;
			_info.height = bmpFactoryOptions.outHeight;
			_info.contentType = bmpFactoryOptions.outMimeType;
			_info.rotation = getRotationImg(_filePathImg);
			// Success means both sides are positive; contentType may still be null if the decoder
			// reports no MIME type.
			boolRetour = (_info.width > 0 && _info.height > 0);
		} catch(Exception e) {
			GestionLog.logError("Error GestionImage.getSizeImg(String _filePath, SizeImg _size) : " + e.getMessage());
        }
		return boolRetour;
	}
	
	/**
	 * Same header read as the path version, from memory, but `_info.rotation` is left as it was.
	 */
	public static boolean getInfoImg(byte[] _byteImg, InfoImg _info) {
		boolean boolRetour = false;
		try {
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(_byteImg, 0, _byteImg.length, bmpFactoryOptions);
			_info.width = bmpFactoryOptions.outWidth;
			_info.height = bmpFactoryOptions.outHeight;
			_info.contentType = bmpFactoryOptions.outMimeType;
			boolRetour = (_info.width > 0 && _info.height > 0);
		} catch(Exception e) {
			GestionLog.logError("Error GestionImage.getSizeImg(byte[] _byteImg, SizeImg _size) : " + e.getMessage());
        }
		return boolRetour;
	}

	/**
	 * Takes the frame at half the video duration: the metadata duration is in milliseconds and
	 * getFrameAtTime expects microseconds, so 10000 ms becomes 5,000,000 µs.
	 */
	public static Drawable getImageFromVideo(String _filePathVideo, String _filePathFileImageIfExist) {
		Drawable draw = null;
		try {
			BitmapDrawable bmpDraw = null;
			if(new File(_filePathVideo).exists()) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(_filePathVideo);
				Bitmap bitmap = retriever.getFrameAtTime(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000 / 2);
				bmpDraw = new BitmapDrawable(bitmap);
			}
			// The fallback image is used only when the video file does not exist; if the video
			// exists, the frame drawable is returned as is.
			if(bmpDraw==null && _filePathFileImageIfExist!=null && new File(_filePathFileImageIfExist).exists()) {
				draw = Drawable.createFromPath(_filePathFileImageIfExist);
			} else {
				draw = bmpDraw;
			}
		} catch (Exception e) {
			GestionLog.logError("Error GestionImage.getImageFromVideo : " + e.getMessage());
		}
		return draw;
	}

	/**
	 * Re-encodes a BitmapDrawable as JPEG at quality 100 into an in-memory stream. Any
	 * transparency is dropped because JPEG has no alpha; the result is null for a null input or on
	 * failure.
	 */
	public static InputStream getInputStreamFromDrawable(Drawable drawable) {
		ByteArrayInputStream inputStream = null;
		if(drawable != null) {
			try {
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				inputStream = new ByteArrayInputStream(byteArray);
			} catch(Exception e) {
				GestionLog.logError("Error GestionImage.getInputStreamFromDrawable : " + e.getMessage());
			}
		}
		return inputStream;
	}

	/**
	 * Returns the same instance when degrees is 0, a new rotated drawable otherwise, or null if
	 * the drawable is not a BitmapDrawable.
	 */
	public static Drawable rotate(Drawable _drawable, int degrees) {
		Drawable draw = null;
		if(degrees != 0) {
			try {
				Bitmap bitmap = ((BitmapDrawable)_drawable).getBitmap();
			    Matrix mat = new Matrix();
			    mat.postRotate(degrees);
			    Bitmap bmp2 = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
			    // The filter flag smooths the rotated pixels; for 90 or -90 the width and height
			    // swap.
			    Bitmap bmp3 = Bitmap.createBitmap(bmp2, 0, 0, bmp2.getWidth(), bmp2.getHeight(), mat, true);
			    draw = new BitmapDrawable(bmp3);
			} catch(Exception e) {
				GestionLog.logError("error GestionImage.rotate : " + e.getMessage());
			}
		} else {
			draw = _drawable;
		}
		return draw;
	}
	
	/**
	 * Maps the EXIF orientation tag to degrees; 270 is returned as -90, which gives the same
	 * result in `rotate`. Mirrored orientations, a missing tag and read errors all give 0.
	 */
	public static int getRotationImg(String _filePath) {
		int rotation = 0;
		try {
			ExifInterface exif = new ExifInterface(_filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = -90;
					break;
				case ExifInterface.ORIENTATION_NORMAL:
				default:
					break;
			}
		} catch(Exception e) {
			GestionLog.logError("error GestionImage.getRotationImg : " + e.getMessage());
		}
		return rotation;
	}
	
	/**
	 * Same mapping as the path version, but only on API level N and above, where ExifInterface
	 * accepts a stream. The stream is consumed.
	 */
	public static int getRotationImg(InputStream _in) {
		int rotation = 0;
		try {
			if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.N) {
				ExifInterface exif = new ExifInterface(_in);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = -90;
						break;
					case ExifInterface.ORIENTATION_NORMAL:
					default:
						break;
				}
			}
		} catch(Exception e) {
			GestionLog.logError("error GestionImage.getRotationImg : " + e.getMessage());
		}
		return rotation;
	}
	
	/**
	 * Writes the decoded bytes to the file without checking that they form an image; false for
	 * null input or on decode or write failure.
	 */
	public static boolean base64ToImg(String _base64, File fImg) {
		boolean ok = false;
		if(_base64 != null) {
			try {
				// Flag 0 is Base64.DEFAULT.
				byte[] im = Base64.decode(_base64, 0);
				for(byte b: im) {
				}
				OutputStream out = new FileOutputStream(fImg);
				out.write(im);
				out.flush();
				out.close();
				ok = true;
			} catch(Exception e) {
				GestionLog.logError("Error ParserXMLContact.base64ToImg : " + e.getMessage());
			}
		}
		return ok;
	}
	
	public static Drawable base64ToDrawable(String _img) {
		Drawable bmpImg = null;
		if(_img != null) {
			try {
				// Yields null when the text is not a decodable image, because `base64ToBitmap`
				// returns null and `BitmapToDrawable` passes null through.
				bmpImg = BitmapToDrawable(base64ToBitmap(_img));
			} catch(OutOfMemoryError o) {
				GestionLog.logError("Error OutOfMemoryError GestionImage.base64ToDrawable : " + o.getMessage());
			} catch(Exception e) {
				GestionLog.logError("Error GestionImage.base64ToDrawable : " + e.getMessage());
			}
		}
		return bmpImg;
	}
	
	public static Bitmap base64ToBitmap(String _img) {
		Bitmap bmpImg = null;
		if(_img != null) {
			try {
				byte[] im = Base64.decode(_img, 0);
				// decodeByteArray returns null instead of throwing for bytes that are not an
				// image.
				bmpImg = BitmapFactory.decodeByteArray(im, 0, im.length);
			} catch(OutOfMemoryError o) {
				GestionLog.logError("Error OutOfMemoryError GestionImage.base64ToBitmap : " + o.getMessage());
			} catch(Exception e) {
				GestionLog.logError("Error GestionImage.base64ToBitmap : " + e.getMessage());
			}
		}
		return bmpImg;
	}
	
	public static Drawable BitmapToDrawable(Bitmap _bmp) {
		Drawable drawRetour = null;
		if(_bmp != null) {
			try {
				drawRetour = new BitmapDrawable(_bmp);
			} catch(OutOfMemoryError o) {
				GestionLog.logError("Error OutOfMemoryError GestionImage.BitmapToDrawable : " + o.getMessage());
			} catch(Exception e) {
				GestionLog.logError("Error GestionImage.BitmapToDrawable : " + e.getMessage());
			}
		}
		return drawRetour;
	}
	
	/**
	 * Returns the whole file as Base64, or "" on failure. The buffer is sized from `available()`,
	 * which for a local FileInputStream is the remaining file length.
	 */
	public static String imgToBase64(String _filePathImg) {
		String img = "";
		try {
			InputStream is = new FileInputStream(_filePathImg);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			img = Base64.encodeToString(buffer, 0);
			img = img.replace("&#10;", "");
		} catch (Exception e) {
			GestionLog.logError("Error GestionImage.imgToBase64 : " + e.getMessage());
        }
		return img;
	}

	/**
	 * Reuses the bitmap of a BitmapDrawable. Other drawables are rendered at their intrinsic size,
	 * so they need positive intrinsic dimensions.
	 */
	private static Bitmap getBitmapFromDrawable(Drawable drawable) {
		Bitmap retour;
		if (drawable instanceof BitmapDrawable) {
			retour = ((BitmapDrawable)drawable).getBitmap();
		} else {
			retour = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(retour);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return retour;
	}
	
	/**
	 * Always encodes as PNG, which keeps transparency; returns "" on failure.
	 */
	public static String imgToBase64(Drawable _img) {
		String img = "";
		try {
			Bitmap bitmap = getBitmapFromDrawable(_img);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] byteArray = baos.toByteArray();
			img = Base64.encodeToString(byteArray, 0);
			img = img.replace("&#10;", "");
		} catch (Exception e) {
			GestionLog.logError("Error GestionImage.imgToBase64 Drawable: " + e.getMessage());
		}
		return img;
	}

	/**
	 * More tolerant than `getBitmapFromDrawable`: a BitmapDrawable without a bitmap, or a drawable
	 * without a positive intrinsic size, such as a plain color, is rendered onto a canvas, which
	 * is 1x1 when there is no size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap retour;
		if(drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null) {
			retour = ((BitmapDrawable)drawable).getBitmap();
		} else {
			if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
				retour = Bitmap.createBitmap(
						drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			} else {
				retour = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
			Canvas canvas = new Canvas(retour);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return retour;
	}

	/**
	 * Writes PNG. A null drawable deletes any existing file at the path and returns false; missing
	 * parent directories are created first.
	 */
	public static boolean saveDrawbleToFile(Drawable drawable, String _filePath) {
		boolean ok = false;
		File outFile = new File(_filePath);
		if(!outFile.getParentFile().exists()) outFile.getParentFile().mkdirs();
		if(drawable == null) {
			if(outFile.exists()) outFile.delete();
			return ok;
		}
		Bitmap bitmap = drawableToBitmap(drawable);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			ok = true;
		} catch (Exception e) {
			GestionLog.logError("Error GestionImage.saveDrawbleToFile : " + e.getMessage());
			try {
				if(fos != null) fos.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return ok;
	}

    public static Drawable getRoundedCornerDrawable(Drawable drawable) {
        try {
            // If anything throws, the method returns the drawable it was given.
            drawable = BitmapToDrawable(getRoundedCornerBitmap(drawableToBitmap(drawable)));
            GestionLog.log("ok getRoundedCornerDrawable : " + drawable);
        } catch (Exception e) {
            GestionLog.logError("Error GestionImage.getRoundedCornerDrawable : " + e.getMessage());
        }
        return drawable;
    }

    /**
     * Returns a copy with corners rounded to a 10-pixel radius. The rounded rectangle is drawn
     * first as a mask; only its alpha matters.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = null;
        if(bitmap != null) {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = 10;
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            // SRC_IN keeps the bitmap's pixels only where the mask was drawn, so the corners
            // outside the rounded rectangle stay transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }
        return output;
    }
}
