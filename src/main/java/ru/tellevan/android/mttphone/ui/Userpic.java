/*
 * An ImageView that shows a contact's photo, looked up by phone number, or a drawable resource
 * when no photo is found. Each setUserpic call records a fit mode, recycles the bitmap it set
 * previously and displays the new one. The five-argument form also downsamples the fallback
 * resource to the given dimensions. Static helpers compose a bitmap onto a dark grey canvas of a
 * set size according to one of three fit modes, with getSourceRect and getDestinationRect
 * supplying the rectangles.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;
import android.widget.ImageView;

import ru.tellevan.android.mttphone.MTTContact;

public class Userpic extends ImageView {
	
	public static final int FIT_HORIZONTALLY_MODE = 0;
	public static final int FIT_HORIZONTALLY_AND_VERTICALLY_MODE = 1;
	public static final int FIT_NO_SCALE_MODE = 2;	//без масштабирования, по центру
	
	private int fitMode = FIT_HORIZONTALLY_AND_VERTICALLY_MODE;

	public Userpic(Context context) {
		super(context);		
	}

	public Userpic(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public Userpic(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}	
	

	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}



	private Bitmap userpic;
	private Rect sourceRect;
	private Rect destinationRect;
	int width;
	int height;	
	
	/**
	 * The width and height fields keep the raw spec sizes; ImageView's own onMeasure sets the
	 * final measured size after this.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		width = View.MeasureSpec.getSize( widthMeasureSpec);
		height = View.MeasureSpec.getSize( heightMeasureSpec);
		setMeasuredDimension( width, height );	
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		this.invalidate();
	}
	
	public void setUserpic(String phoneNumber, int defaultUserpicId) {
		// Both fit modes become 0, which is FIT_HORIZONTALLY_MODE.
		setUserpic(phoneNumber, defaultUserpicId, 0, 0);
	}
			
	public void setUserpic(String phoneNumber, int defaultUserpicId, int bitmapFitMode, int defaultUserpicFitMode) {
		Context context = getContext();
		Bitmap contactPhotoBitmap = MTTContact.getPicture(context, phoneNumber);
		  
		int fitMode = (contactPhotoBitmap != null) ? bitmapFitMode : defaultUserpicFitMode;
		setFitMode(fitMode);
		
		// The bitmap from the previous call is recycled before a new one replaces it.
		if (userpic != null)
			userpic.recycle();
		
		Bitmap outBitmap;

		if (contactPhotoBitmap == null) {
			outBitmap = BitmapFactory.decodeResource(context.getResources(),
					defaultUserpicId);
		}
		else {
			outBitmap = contactPhotoBitmap;
		}
		
		userpic = outBitmap;
	
		// Only a contact photo switches to CENTER_CROP; the fallback keeps whatever scale type the
		// view already had.
		if (contactPhotoBitmap != null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
		setImageBitmap(userpic);
	}
	
	
	public void setUserpic(String phoneNumber, int defaultUserpicId, int userpicFitMode, int bitmapFitMode, Point imageViewDimensions) {
		Context context = getContext();
		Bitmap contactPhotoBitmap = MTTContact.getPicture(context, phoneNumber);
		  
		// The first fit-mode argument applies to a found photo and the second to the fallback
		// resource.
		int fitMode = (contactPhotoBitmap != null) ? userpicFitMode : bitmapFitMode;
		setFitMode(fitMode);
		
		if (userpic != null)
			userpic.recycle();
		
		Bitmap outBitmap;

		    // First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    // A bounds-only decode reads the resource's size without allocating pixels.
		    BitmapFactory.decodeResource(context.getResources(), defaultUserpicId, options);

		    // Raw height and width of image
		    final float height = options.outHeight;
		    final float width = options.outWidth;
		    int inSampleSize = 1;

		    // The shorter side is divided by its matching target side; for example, a 200x100
		    // resource with a 50x50 target gives round(100/50) = 2 and decodes to 100x50.
		    if (height > imageViewDimensions.y || width > imageViewDimensions.x) {

		    	if (width > height)
		    		inSampleSize = Math.round(height / (float)imageViewDimensions.y);
		    	else 
		    		inSampleSize = Math.round(width / (float)imageViewDimensions.x);
		    }

		    // Decode bitmap with inSampleSize set
		    options.inSampleSize = inSampleSize;
		    options.inJustDecodeBounds = false;
		    
		
		
		// The sampled options affect only the fallback resource; a contact photo is used at its
		// own size.
		if (contactPhotoBitmap == null) {
			outBitmap = BitmapFactory.decodeResource(context.getResources(), defaultUserpicId, options);
		}
		else {
			outBitmap = contactPhotoBitmap;
		}
		
		userpic = outBitmap;
		
		if (contactPhotoBitmap != null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
		
		setImageBitmap(userpic);
	}
	
	public static Bitmap scaleBitmapToFit( Bitmap b, int cw, int ch, int fitMode ){
		// The result has the canvas size and the source's config, and the grey fill shows wherever
		// the destination rectangle leaves space.
		Bitmap r = Bitmap.createBitmap( cw, ch, b.getConfig() );
		Canvas c = new Canvas(r);
		c.drawColor( Color.argb( 255, 51, 51, 51 ) );
		
		int bw = b.getWidth();
		int bh = b.getHeight();
		
		Rect sourceRect = getSourceRect(fitMode, bw, bh, cw, ch);		
		
		
		Rect destinationRect = getDestinationRect( fitMode, bw,  bh,  cw, ch);
		
		
		
		c.drawBitmap( b, sourceRect, destinationRect, null );
		return r;
	}
	
	public static Rect getSourceRect( int fitMode, int bw, int bh, int cw, int ch ){
		Rect sourceRect = null;
		switch( fitMode ){
		case FIT_HORIZONTALLY_MODE:
			// Takes a vertically centred band of the bitmap with the canvas's aspect ratio; for
			// example, a 100x200 bitmap on a 50x50 canvas gives sH 100, dY 50 and a source of
			// (0,50,100,150).
			float cRatio = (float)ch/cw;
			int sH = (int)FloatMath.floor( bw*cRatio );
			int dY = (bh-sH)/2;
			sourceRect = new Rect( 0, dY, bw, dY+sH );
			break;
		case FIT_HORIZONTALLY_AND_VERTICALLY_MODE:
			sourceRect = new Rect( 0, 0, bw, bh );
			break;
		case FIT_NO_SCALE_MODE:
			sourceRect = new Rect( 0, 0, bw, bh );		
			break;			
		}
		return sourceRect;
	}
	
	public static Rect getDestinationRect ( int fitMode, int bw, int bh, int cw, int ch ){
		
		Rect destinationRect = null;
		int dX = 0;
		int dY = 0;
		switch( fitMode ){
		case FIT_HORIZONTALLY_MODE:					
			destinationRect = new Rect( 0, 0, cw, ch );
			break;
		case FIT_HORIZONTALLY_AND_VERTICALLY_MODE:	
			// Letterboxes or pillarboxes by aspect ratio; for example, a 200x100 bitmap on a
			// 100x100 canvas gives bRatio 0.5 < 1, dH 50, dY 25 and a destination of
			// (0,25,100,75).
			float cRatio = (float)ch/cw;
			float bRatio = (float)bh/bw;
			if( cRatio == bRatio ){
				destinationRect = new Rect( 0, 0, cw, ch );
			}
			else {
				if( cRatio > bRatio ){
					int dH = (int)FloatMath.floor( cw*bRatio );
					dY = (ch - dH)/2;
					destinationRect = new Rect( 0, dY, cw, dY+dH );
				}
				else {
					// A relatively taller bitmap keeps the full canvas height and is centred
					// horizontally.
					int dW = (int)FloatMath.floor( ch/bRatio );
					dX = (cw - dW)/2;
					destinationRect = new Rect( dX, 0, dX+dW, ch );
				}
			}
			break;
		case FIT_NO_SCALE_MODE:						
			Rect sourceRect = new Rect( 0, 0, bw, bh );
			// The image is centred at its own size; when the bitmap is larger than the canvas the
			// offsets are negative and the edges fall outside the canvas.
			dX = (cw - bw)/2;
			dY = (ch - bh)/2;
			destinationRect = new Rect( dX, dY, dX+bw, dY+bh );
			break;
		}
		return destinationRect;
	}
}
