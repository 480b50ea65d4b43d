/*
 * Shows a source bitmap rotated and fitted inside the view, draws a crop rectangle over it with
 * the outside dimmed and two corner handles, and maps the rectangle back onto the full-resolution
 * rotated source to produce the cropped bitmap. The caller supplies the source with setBitmap, the
 * view size with setWidth and setheight, and the mode (plus the ratio for CUSTOM), then calls
 * init. init builds the display copy and the starting rectangle. onDraw and onTouchEvent do
 * nothing until init has run. The rectangle sx, sy, ex, ey is kept in view pixels, and the display
 * copy is centered at getBitMapStartX and getBitMapStartY. Static helpers decode images from a URI
 * or file path with power-of-two subsampling.
 */
package com.melrevik.dontalk2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melrevik.dontalk2.tools.AnimationRotateImageView;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.io.FileNotFoundException;

public class CropImageView extends AnimationRotateImageView {
	
    public static final int MAXSIZE = 2048;
    /**
     * Smallest width or height, in pixels, that getBitmapRotateAble accepts for the fitted image.
     */
    public static final int MINSIZE = 1;
    /**
     * Static but rewritten by every constructor as 25 dp in pixels, so all instances share the
     * last value; onTouchEvent undoes any drag that makes the rectangle narrower than this.
     */
    public static int CROP_RECT_MINSIZE = 1;// 크롭 사각형 최소 사이즈
    /**
     * Height over width of the profile image; getBitmap() compares customRate to it with exact
     * float equality to decide whether to shrink the result to the profile width.
     */
    public static final float PROFILE_DEFULT_RATE = (float)UserInfoManager.PROFILE_IMAGE_HEIGHT/UserInfoManager.PROFILE_IMAGE_WIDTH;
    /**
     * Half the handle icon's width, set in init. It is the margin taken off each side of the view
     * when fitting the bitmap and the touch radius around each handle; it stays 0 until init runs.
     */
    private int DEP = 0;

    /**
     * View size given through setWidth and setheight rather than measured; every layout and clamp
     * calculation reads these two fields.
     */
    float mWidth = 0;
    float mHeight = 0;

    /**
     * Called when the image cannot be shown: the display bitmap is null or 1 px or less, or the
     * fit check fails. It fires from init and again on every onDraw pass while the condition
     * lasts.
     */
    public static interface CallBackCropImgLimit {
        public void callbackMethod();
    } // 이미지 제약에 걸렸을 때 실행
    
    private CallBackCropImgLimit callBack;

    /**
     * Crop rectangle edges in view coordinates, left, top, right, bottom.
     */
    float sx, sy, ex, ey;// 좌상단 우하단
    /**
     * Last touch point; ACTION_MOVE measures the move from it and then overwrites it, so each move
     * is relative to the previous event.
     */
    float oldx, oldy;
    float dx = 0;
    float dy = 0;
    /**
     * True while the current drag began away from both handles and translates the whole rectangle.
     */
    boolean bMove = false; // 사각를 안 눌렀을때
    /**
     * Which edges the current drag changes: the top-right handle sets bsy and bex, the bottom-left
     * handle sets bsx and bey; all are cleared on ACTION_UP.
     */
    boolean bsx, bsy, bex, bey;

    boolean isLimitSize;
    boolean isinit = false;
    boolean isRotateFail = false;
    /**
     * Any value other than View.VISIBLE hides the outline, dimming and handles, while the bitmap
     * is still drawn.
     */
    int mGuideLineVisibility = View.VISIBLE;

    /**
     * outpnt is translucent black for the area outside the rectangle; pnt, the white 3 px outline
     * paint, is created in init.
     */
    Paint pnt, outpnt;
    /**
     * Clockwise rotation in degrees, stepped through 0, 90, 180, 270 by rotateImage and applied
     * both to the display copy and to the crop output.
     */
    int mOrientation = 0;

    /**
     * bitmap is the rotated, fitted display copy that the rectangle coordinates refer to;
     * mBitmapSource is the full-resolution source from setBitmap.
     */
    private Bitmap bitmap;
    private Bitmap uBmp, dBmp;
    private Bitmap mBitmapSource;
    
    public static enum EDIT_MODE {
    	FREE, CUSTOM
    };
    
    /**
     * Stays null until setMode; init then matches neither branch and leaves the rectangle at its
     * previous values.
     */
    EDIT_MODE mode; 
    
    void setGuideLineVisibility(int visible){
    	mGuideLineVisibility = visible;
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        outpnt = new Paint();
        outpnt.setColor(0xAA000000);
        CROP_RECT_MINSIZE = Global.getPixels(context, 25);
	}

	/**
	 * Height divided by width of the CUSTOM rectangle, e.g. 1.0 for a square or 0.5 for a
	 * rectangle twice as wide as tall.
	 */
	private float customRate;
    // 사각형의 height / width 비율
    public float getCustomRate() {
		return customRate;
	}

	public void setCustomRate(float rate) {
		this.customRate = rate;
	}

	public void setCallBack(CallBackCropImgLimit callBack) {
        this.callBack = callBack;
    }

    /**
     * Each call advances 90 degrees and reruns init, which rebuilds the display copy and resets
     * the rectangle to its starting position, so the current crop is discarded.
     */
    public void rotateImage() {

        if (mOrientation == 0) {
            mOrientation = 90;
        } else if (mOrientation == 90) {
            mOrientation = 180;
        } else if (mOrientation == 180) {
            mOrientation = 270;
        } else if (mOrientation == 270) {
            mOrientation = 0;
        }

        init();
    }

    public int getRotate() {
        return mOrientation;
    }

    /**
     * This method should be called after configuring the cropImageView layout.
     */
    public BitmapFactory.Options getBitmapFactoryOptions(int orientation) {
        // Uses the same margin and width/height swap as init so the decode options match the box
        // the display copy is fitted into; DEP is 0 before the first init.
        Log.d("d", "crop orientation " + orientation);
        float rHeight = 0;
        float rWidth = 0;
        if (orientation == 0 || orientation == 180) {
            rWidth = mWidth - DEP * 2;
            rHeight = mHeight - DEP * 2;
        } else {
            rWidth = mHeight - DEP * 2;
            rHeight = mWidth - DEP * 2;
        }
        return ImageUtils.getBitmapFactoryOnlyResize(mBitmapSource, rWidth, rHeight);
    }

    /**
     * Rebuilds the display copy and the starting rectangle from the current source, orientation,
     * view size and mode, then either redraws or reports failure through the callback.
     */
    public void init() {
        // The handle icon is decoded once and kept; dBmp is a copy of it drawn at the other
        // corner.
        if (uBmp == null)
            uBmp = BitmapFactory.decodeResource(this.getContext()
                    .getApplicationContext().getResources(),
                    R.drawable.icon_photo_crop);
        if (dBmp == null)
            dBmp = Bitmap.createBitmap(uBmp);

        DEP = uBmp.getWidth() / 2;
        
        try {
        	Matrix matrix = new Matrix();
        	matrix.setRotate(mOrientation);
        	float rWidth = 0;
        	float rHeight = 0;
        	// For 90 and 270 the box is passed with the view's sides swapped, because the source's
        	// width ends up along the view's height; a view 1080x1500 with DEP 30 gives rWidth
        	// 1440 and rHeight 1020.
        	if (mOrientation == 0 || mOrientation == 180) {
        		rWidth = mWidth - DEP * 2;
        		rHeight = mHeight - DEP * 2;
        	} else {
        		rWidth = mHeight - DEP * 2;
        		rHeight = mWidth - DEP * 2;
        	}
            bitmap = ImageUtils.setBitmapResizeImgWithMatrix(mBitmapSource, rWidth, rHeight, matrix);
        } catch (OutOfMemoryError e) {
            Log.d("d", "131120 rotateBitmap OutOfMemoryError ");
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("d", "131120 rotateBitmap Exception ");
        }

        try {
            // CUSTOM starts with the largest rectangle of ratio customRate that fits the display
            // copy, centered. A portrait copy tries full width first: 600x900 drawn at (240, 300)
            // with rate 1 gives sx 240, ex 840, a height of 600, sy 300 + 150 = 450 and ey 1050.
            if(mode == EDIT_MODE.CUSTOM){
		        if (bitmap.getWidth() < bitmap.getHeight()) {
					sx = getBitMapStartX(); 
					ex = bitmap.getWidth() + getBitMapStartX();
					sy = getBitMapStartY();
					ey = bitmap.getWidth() * getCustomRate() + getBitMapStartY();					
					float tempGap = ey - sy;
					sy = getBitMapStartY() + ((bitmap.getHeight() - tempGap) / 2);
					ey = sy + tempGap;
					
					// If the full-width rectangle is taller than the copy, switch to full height
					// with width height / rate, centered horizontally.
					if (tempGap > bitmap.getHeight()) {
						sy = getBitMapStartY();
						ey = bitmap.getHeight() + getBitMapStartY();
						sx = getBitMapStartX();
						ex = bitmap.getHeight() / getCustomRate() + getBitMapStartX();
						tempGap = ex - sx;
						sx = getBitMapStartX() + ((bitmap.getWidth() - tempGap) / 2);
						ex = sx + tempGap;
					}					
				} else if(bitmap.getHeight() <= bitmap.getWidth()){
					sy = getBitMapStartY();
					ey = bitmap.getHeight() + getBitMapStartY();
					sx = getBitMapStartX();
					ex = bitmap.getHeight() / getCustomRate() + getBitMapStartX();
					float tempGap = ex - sx;
					sx = getBitMapStartX() + ((bitmap.getWidth() - tempGap) / 2);
					ex = sx + tempGap;					
					
					if (tempGap > bitmap.getWidth()) {
						sx = getBitMapStartX();
						ex = bitmap.getWidth() + getBitMapStartX();
						sy = getBitMapStartY();
						ey = bitmap.getWidth() * getCustomRate() + getBitMapStartY();					
						tempGap = ey - sy;
						sy = getBitMapStartY() + ((bitmap.getHeight() - tempGap) / 2);
						ey = sy + tempGap;
					}
				}
            } else if(mode == EDIT_MODE.FREE){
            		sx = getBitMapStartX();
            		ex = bitmap.getWidth() + getBitMapStartX(); 
            		sy = getBitMapStartY(); 
            		ey = bitmap.getHeight() + getBitMapStartY();             		
            }


            // If bitmap is null, this call throws and the catch marks the image as too small.
            setLimitImgSize(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            isLimitSize = true;
        }

        pnt = new Paint();
        pnt.setColor(Color.WHITE);
        pnt.setStrokeWidth(3);

        isinit = true;

        // Checks the source, not the display copy, against MINSIZE after an estimated fit.
        if (!getBitmapRotateAble()) {
            isRotateFail = true;
        }

        // Any failure goes to the callback without a redraw; onDraw would report it again anyway.
        if (isRotateFail || isLimitSize || bitmap == null) {
            if (callBack != null)
                callBack.callbackMethod();
        } else {
            invalidate();
        }
    }

    /**
     * Estimates the size of the unrotated source once fitted into the view minus the margins, and
     * returns false when the source is null or either fitted side would be under MINSIZE.
     */
    public boolean getBitmapRotateAble() {
        if (mBitmapSource == null)
            return false;

        float canvasH = mHeight - DEP * 2;
        float canvasW = mWidth - DEP * 2;
        int w = mBitmapSource.getWidth();
        int h = mBitmapSource.getHeight();
        // In the wide branch the fitted width is taken as the margin-reduced view height. With a
        // 1000x1400 box and a 4000x100 source, 1.4 < 40, so rW = 1400 and rH = (int)(1400 * 100 /
        // 4000) = 35, which passes.
        if (canvasH / canvasW < w / (float) h) {
            /* 가로가 더 긴 이미지 */

            if (canvasH < w) {
                /* 미리보기 세로 사이즈보다 가로 사이즈가 더 길때, 가로가 canvase 크기로 줄어든다. */
                int rW = (int) canvasH;
                int rH = (int) (rW * (float) h / w);
                /* 줄어든 사이즈를 재계산한다 */
                if (rW < MINSIZE || rH < MINSIZE)
                    return false;
                else
                    return true;
            } else {
                /* 줄어들지 않았다면 원본 사이즈 그대로 확인한다 */
                if (w < MINSIZE || h < MINSIZE)
                    return false;
                else
                    return true;
            }
        } else {
            /* 세로가 더 긴 이미지 */
            if (canvasW < h) {
                /* 세로 사이즈가 더 길때 세로가 canvas 크기로 줄어든다 */
                int rW = (int) canvasW;

                Log.d("d", "131213 3번");

                int rH = (int) (rW * (float) w / h);
                /* 줄어든 사이즈를 재계산한다 */
                if (rH < MINSIZE || rW < MINSIZE)
                    return false;
                else
                    return true;
            } else {
                /* 줄이지 않는다면 그대로 사이즈를 가져온다 */
                if (w < MINSIZE || h < MINSIZE)
                    return false;
                else
                    return true;
            }
        }
    }

    /**
     * The checks run in order: not initialised, null bitmap, too small, fit failure. Each of the
     * last three calls the callback on every draw and draws nothing.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (!isinit)
            return;

        if (bitmap == null) {
            if (callBack != null)
                callBack.callbackMethod();
            return;
        }

        if (isLimitSize) {
            if (callBack != null)
                callBack.callbackMethod();
            return;
        }

        if (isRotateFail) {
            if (callBack != null)
                callBack.callbackMethod();
            return;
        }

        if (bitmap != null) {
            // A bitmap recycled by release is skipped instead of being drawn.
            if (bitmap.isRecycled())
                return;
            
            canvas.drawBitmap(bitmap, getBitMapStartX(), getBitMapStartY(),
                    null);
        }

        if(mGuideLineVisibility != View.VISIBLE){
        	return;
        } else {
        
	        canvas.drawLine(sx, sy, ex, sy, pnt);
	        canvas.drawLine(ex, sy, ex, ey, pnt);
	        canvas.drawLine(sx, sy, sx, ey, pnt);
	        canvas.drawLine(sx, ey, ex, ey, pnt);
	
	        // Four strips dim everything outside the rectangle: full-width bands above and below
	        // it, then left and right pieces level with it.
	        canvas.drawRect(0, 0, mWidth, sy, outpnt);
	        canvas.drawRect(0, ey, mWidth, mHeight, outpnt);
	        canvas.drawRect(0, sy, sx, ey, outpnt);
	        canvas.drawRect(ex, sy, mWidth, ey, outpnt);
	
	        // Each handle icon is centered on its corner, top-right for uBmp and bottom-left for
	        // dBmp.
	        canvas.drawBitmap(uBmp, ex - uBmp.getWidth() * 1 / 2, sy
	                - uBmp.getHeight() * 1 / 2, null);
	        canvas.drawBitmap(dBmp, sx - dBmp.getWidth() * 1 / 2, ey
	                - dBmp.getHeight() * 1 / 2, null);
        
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isinit)
            return false;
        // Touch coordinates are truncated to whole pixels before being used as edges.
        int x = (int) event.getX();
        int y = (int) event.getY();
        int minSize = CROP_RECT_MINSIZE;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            oldx = (float) x;
            oldy = (float) y;

            // A handle is hit when the touch lies within DEP of its corner on both axes; if both
            // handles overlap on a tiny rectangle, the second test wins.
            if ((oldx > ex - DEP && oldx < ex + DEP) && (oldy > sy - DEP && oldy < sy + DEP)) {
                bsx = false;
                bsy = true;
                bex = true;
                bey = false;
            }

            if ((oldx > sx - DEP && oldx < sx + DEP) && (oldy > ey - DEP && oldy < ey + DEP)) {
                bsx = true;
                bsy = false;
                bex = false;
                bey = true;
            }

            if (!bsx && !bex && !bsy && !bey) {
                bMove = true;
            } else {
                bMove = false;
            }
            return true;

        }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Edges before this move, restored when the result gets too small.
            float odx = sx;
            float oex = ex;
            float ody = sy;
            float oey = ey;

            // In CUSTOM only x follows the finger, and the handle's vertical edge is recomputed
            // from the width so the ratio holds. Dragging top-right with sx 100, ex 400, ey 700
            // and rate 1 gives sy = 700 - 300 = 400.
            if (mode == EDIT_MODE.CUSTOM) {

                if (bsx) {
                    sx = x;
                }
                if (bex) {
                    ex = x;
                }
                if (bsy) {
                    sy = ey + (sx - ex) * getCustomRate();
                }
                if (bey) {
                    ey = sy + (ex - sx) * getCustomRate();
                }
                
    			// Each edge that crosses the display copy's bounds is pinned to it, and the edge
    			// tied to it is recomputed from the ratio, so the rectangle shrinks instead of
    			// stretching.
    			if (sx <= getBitMapStartX()) {
    				sx = getBitMapStartX();
    				ey = sy + (ex - sx) * getCustomRate();
    			}
    			if (ex >= bitmap.getWidth() + getBitMapStartX()) {
    				ex = bitmap.getWidth() + getBitMapStartX();
    				sy = ey + (sx - ex) * getCustomRate();
    			}
    			if (sy <= getBitMapStartY()) {
    				sy = getBitMapStartY();
    				ex = (ey - sy) / getCustomRate() + sx;
    			}
    			if (ey >= bitmap.getHeight() + getBitMapStartY()) {
    				ey = bitmap.getHeight() + getBitMapStartY();
    				sx = (sy - ey) / getCustomRate() + ex;
    			}

    			// Too narrow: undo the whole move, all four edges, to keep the ratio.
    			if (ex - sx < minSize) {
    				sx = odx;
    				ex = oex;
    				sy = ody;
    				ey = oey;
    			}

            } else if (mode == EDIT_MODE.FREE) {

                if (bsx) {
                    sx = x;
                }
                if (bex) {
                    ex = x;
                }
                if (bsy) {
                    sy = y;
                }
                if (bey) {
                    ey = y;
                }

                if (sx <= getBitMapStartX())
                    sx = getBitMapStartX();
                if (ex >= bitmap.getWidth() + getBitMapStartX())
                    ex = bitmap.getWidth() + getBitMapStartX();
                if (sy <= getBitMapStartY())
                    sy = getBitMapStartY();
                if (ey >= bitmap.getHeight() + getBitMapStartY())
                    ey = bitmap.getHeight() + getBitMapStartY();

                if (ex - sx < minSize) {
                    sx = odx;
                    ex = oex;
                }

                if (ey - sy < minSize) {
                    sy = ody;
                    ey = oey;
                }

            }

            // If the edges have crossed, collapse them and return without a redraw or an update of
            // oldx and oldy.
            if (ex <= sx) {
                ex = sx;
                return true;
            }
            if (ey <= sy) {
                ey = sy;
                return true;
            }

            // The whole rectangle moves by the finger's change since the last event; if that
            // pushes it past the copy, it is slid back with its size kept. sx at start + 5 moved
            // 20 px left becomes start - 15, so both sx and ex shift right by 15.
            if (bMove) {
                dx = (float) (oldx - x);
                dy = (float) (oldy - y);
                sx = sx - dx;
                ex = ex - dx;
                sy = sy - dy;
                ey = ey - dy;

        		// Only the first crossed side among left, right, top and bottom is handled here,
        		// and that branch also corrects the other axis.
        		if (sx < getBitMapStartX()) {
        			ex = getBitMapStartX() + (ex - sx);
        			sx = getBitMapStartX();

        			if (sy < getBitMapStartY()) {
        				ey = getBitMapStartY() + (ey - sy);
        				sy = getBitMapStartY();
        			}
        			if (ey > bitmap.getHeight() + getBitMapStartY()) {
        				sy = bitmap.getHeight() + getBitMapStartY() + (sy - ey);
        				ey = bitmap.getHeight() + getBitMapStartY();
        			}

        		} else if (ex >= bitmap.getWidth() + getBitMapStartX()) {
        			sx = (bitmap.getWidth() + getBitMapStartX()) + (sx - ex);
        			ex = bitmap.getWidth() + getBitMapStartX();

        			if (sy < getBitMapStartY()) {
        				ey = getBitMapStartY() + (ey - sy);
        				sy = getBitMapStartY();
        			}
        			if (ey > bitmap.getHeight() + getBitMapStartY()) {
        				sy = bitmap.getHeight() + getBitMapStartY() + (sy - ey);
        				ey = bitmap.getHeight() + getBitMapStartY();
        			}

        		} else if (sy < getBitMapStartY()) {
        			ey = getBitMapStartY() + (ey - sy);
        			sy = getBitMapStartY();

        			if (sx < getBitMapStartX()) {
        				ex = getBitMapStartX() + (ex - sx);
        				sx = getBitMapStartX();
        			}
        			if (ex > bitmap.getWidth() + getBitMapStartX()) {
        				sx = bitmap.getWidth() + getBitMapStartX() + (sx - ex);
        				ex = bitmap.getWidth() + getBitMapStartX();
        			}

        		} else if (ey >= bitmap.getHeight() + getBitMapStartY()) {
        			sy = bitmap.getHeight() + getBitMapStartY() + (sy - ey);
        			ey = bitmap.getHeight() + getBitMapStartY();

        			if (sx < getBitMapStartX()) {
        				ex = getBitMapStartX() + (ex - sx);
        				sx = getBitMapStartX();
        			}

        			if (ex > bitmap.getWidth() + getBitMapStartX()) {
        				sx = bitmap.getWidth() + getBitMapStartX() + (sx - ex);
        				ex = bitmap.getWidth() + getBitMapStartX();
        			}
        		}

				if (ex - sx < minSize) {
					sx = odx;
					ex = oex;
				}
				if (ey - sy < minSize) {
					sy = ody;
					ey = oey;
				}

            }

            invalidate();
            oldx = x;
            oldy = y;
            return true;

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            bMove = false;
            bsx = false;
            bsy = false;
            bex = false;
            bey = false;
            return true;
        }
        return true;
    }

    /**
     * Rotates the full source and scales the rectangle by full size over display size on each
     * axis. A rotated 3000x2000 shown as 900x600 gives rate 3.333; an offset of (90, 60) and a
     * size of 450x300 become a crop at (300, 200) of 1500x1000.
     */
    public Bitmap getBitmap() {
        try {
            Matrix matrix = new Matrix();
            matrix.setRotate(mOrientation);
            // rotate the Bitmap
            Bitmap bmp = Bitmap.createBitmap(mBitmapSource, 0, 0,
            		mBitmapSource.getWidth(), mBitmapSource.getHeight(), matrix, true);
            float rate = (float) bmp.getWidth() / bitmap.getWidth();
            float point[] = { sx - getBitMapStartX(), sy - getBitMapStartY(), ex - sx, ey - sy };

            float rateh = (float) bmp.getHeight() / bitmap.getHeight();
            for (int i = 0; i < point.length; i++) {
                Log.d("d", "131206 point " + "[" + i + "] " + point[i]);
                // Negative offsets or sizes, from a rectangle just outside the copy, are clamped
                // to 0.
                if (point[i] < 0)
                    point[i] = 0;
            }

            Bitmap rst;
            // When the scaled rectangle covers the whole rotated image, the result is taken from
            // (0, 0) with width and height one less than the image's.
            if (bmp.getWidth() <= point[2] * rate && bmp.getHeight() <= point[3] * rateh) {
                Log.d("d", "131206 MaxSize");
                int w = bmp.getWidth() - 1;
                int h = bmp.getHeight() - 1;
                if (w <= 0) w = 1;
                if (h <= 0) h = 1;
                rst = Bitmap.createBitmap(bmp, 0, 0, w, h, null, true);
            } else {
            	int w = (int) (point[2] * rate); 
            	int h = (int) (point[3] * rateh); 
            	
            	// Sizes that truncate to 0 are raised to 1, because createBitmap needs positive
            	// dimensions.
            	if(w <= 0) w = 1;
                if(h <= 0) h = 1;           	
            	
                // rst에 crop된 이미지 저장
                rst = Bitmap.createBitmap(bmp, (int) (point[0] * rate), (int) (point[1] * rateh),
                		w, h, null, true);
            }

            Log.d("d", "131206 bitmap" + " bitmap.getWidth() " + bitmap.getWidth() + " bitmap.getHeight() " + bitmap.getHeight());
            Log.d("d", "131206 bitmapOrg" + " bitmapOrg.getWidth() " + bmp.getWidth() + " bitmapOrg.getHeight() " + bmp.getHeight());
            Log.d("d", "131206ㄷ converted" + " converted.getWidth() " + rst.getWidth() + " converted.getHeight() " + rst.getHeight());
            
			// Only an exact ratio match triggers the downscale, and only when the crop exceeds the
			// profile width or height.
			if (getCustomRate() == PROFILE_DEFULT_RATE) {
				if (rst.getWidth() > UserInfoManager.PROFILE_IMAGE_WIDTH
						|| rst.getHeight() > UserInfoManager.PROFILE_IMAGE_HEIGHT) {
					rst = ImageUtils.scaleByRatio(rst,
							UserInfoManager.PROFILE_IMAGE_WIDTH);
				}
			}

            return rst;
        } catch (OutOfMemoryError e) {
            Log.d("d", "131120 rotateBitmap OutOfMemoryError ");
            return null;
        } catch (Exception e) {
            Log.d("d", "131120 rotateBitmap Exception ");
            return null;
        }
    }

    /**
     * Same mapping as getBitmap() but applied to a bitmap the caller supplies. The scale uses that
     * bitmap's size over the display copy's, so any resolution of the same picture crops to the
     * same region.
     */
    public Bitmap getBitmap(Bitmap mPhotoSource) {
        try {
            Matrix matrix = new Matrix();
            matrix.setRotate(mOrientation);
            Bitmap mPhotoOrg = Bitmap.createBitmap(mPhotoSource, 0, 0,
                    mPhotoSource.getWidth(), mPhotoSource.getHeight(), matrix,
                    true);
            float rate = (float) mPhotoOrg.getWidth() / bitmap.getWidth();
            float point[] = { sx - getBitMapStartX(), sy - getBitMapStartY(),
                    ex - sx, ey - sy };

            float rateh = (float) mPhotoOrg.getHeight() / bitmap.getHeight();
            for (int i = 0; i < point.length; i++) {
                Log.d("d", "131206 point " + "[" + i + "] " + point[i]);
                if (point[i] < 0)
                    point[i] = 0;
            }

            Bitmap rst;
            if (mPhotoOrg.getWidth() <= point[2] * rate
                    && mPhotoOrg.getHeight() <= point[3] * rateh) {
                Log.d("d", "131206 MaxSize");
                int w = mPhotoOrg.getWidth() - 1;
                int h = mPhotoOrg.getHeight() - 1;
                if (w <= 0) w = 1;
                if (h <= 0) h = 1;
                rst = Bitmap.createBitmap(mPhotoOrg, 0, 0, w, h, null, true);
            } else {
            	int w = (int) (point[2] * rate); 
            	int h = (int) (point[3] * rateh); 
            	
            	if(w <= 0) w = 1;
                if(h <= 0) h = 1;           	
            	
                Bitmap rst2 = Bitmap.createBitmap(mPhotoOrg,
                        (int) (point[0] * rate), (int) (point[1] * rateh),
                        w,
                        h,
                        null, true);
                // rst에 crop된 이미지 저장
                rst = rst2;
            }

            // The rotated intermediate is recycled only when createBitmap returned a new object,
            // so the caller's bitmap is left intact.
            if (mPhotoOrg != mPhotoSource)
                mPhotoOrg.recycle();
            return rst;
        } catch (OutOfMemoryError e) {
            Log.d("d", "131120 rotateBitmap OutOfMemoryError ");
            return null;
        } catch (Exception e) {
            Log.d("d", "131120 rotateBitmap Exception ");
            return null;
        }
    }

    /**
     * Returns the display copy itself, which release recycles.
     */
    public Bitmap getBitmapResizeImgWithMatrix() {
        return bitmap;
    }

    public int getBitMapWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public int getBitMapHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    // 비트맵이 그려지는 x좌표값
    public float getBitMapStartX() {
        return mWidth / 2 - getBitMapWidth() / 2;
    }

    // 비트맵이 그려지는 y좌표값
    public float getBitMapStartY() {
        return mHeight / 2 - getBitMapHeight() / 2;
    }

    /**
     * Marks the image too small when either side is 1 px or less; init feeds it the display copy.
     */
    public void setLimitImgSize(Bitmap bmp) {
        if (bmp.getHeight() <= 1) {
            isLimitSize = true;
            return;
        } else if (bmp.getWidth() <= 1) {
            isLimitSize = true;
            return;
        }
        isLimitSize = false;
        return;
    }

    public boolean isLimitSize() {
        return isLimitSize;
    }

    /**
     * Only stores the source; nothing changes on screen until init runs.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmapSource = bitmap;
    }
    
    public void setMode(EDIT_MODE mode){
    	this.mode = mode;
    }

    /**
     * Reads only the bounds first, then decodes with inSampleSize doubled until both halved sides
     * are 2048 or less; 5000x3000 gives 2500x1500 and a scale of 2. With isLimit false the scale
     * stays 1. A missing stream returns null.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri, boolean isLimit) {
        Bitmap bm = null;
        int mBitmapMaxScale = 1;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(context.getContentResolver()
                    .openInputStream(uri), null, opt);

            int max_width = 2048;
            int max_height = 2048;
            int width = opt.outWidth;
            int height = opt.outHeight;

            if(isLimit){
            while (true) {
                if (width > max_width || height > max_height) {
                    width = width / 2;
                    height = height / 2;
                    mBitmapMaxScale *= 2;
                } else
                    break;
            }
            }
            Log.d("d", "mBitmapMaxScale " + mBitmapMaxScale);
            opt = new BitmapFactory.Options();
            opt.inSampleSize = mBitmapMaxScale;
            bm = BitmapFactory.decodeStream(context.getContentResolver()
                    .openInputStream(uri), null, opt);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return bm;

    }

    /**
     * Same loop with the caller's limits, but the final scale is halved once, so the result can be
     * up to twice the limits. Limits of 1000 on 5000x3000 reach 8, are cut to 4, and decode about
     * 1250x750.
     */
    public static Bitmap getScaledBitmapFromUri(Context context, int max_width,
            int max_height, Uri uri) {
        int mBitmapMaxScale = 1;
        Bitmap bm = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(context.getContentResolver()
                    .openInputStream(uri), null, opt);

            int width = opt.outWidth;
            int height = opt.outHeight;

            while (true) {
                if (width > max_width || height > max_height) {
                    width = width / 2;
                    height = height / 2;
                    mBitmapMaxScale *= 2;
                } else
                    break;
            }
            if (mBitmapMaxScale > 1){
                mBitmapMaxScale = mBitmapMaxScale / 2;
            }
            Log.d("d", "mBitmapMaxScale " + mBitmapMaxScale);
            opt = new BitmapFactory.Options();
            opt.inSampleSize = mBitmapMaxScale;
            bm = BitmapFactory.decodeStream(context.getContentResolver()
                    .openInputStream(uri), null, opt);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return bm;

    }

    /**
     * File version of getBitmapFromUri. It can also rotate by the file's orientation through
     * ImageUtils, and on any exception it returns whatever bm held at that point.
     */
    public static Bitmap getBitmapFromFilePath(String filePath,
            boolean is_rotate, boolean isLimit) {
        int mBitmapMaxScale = 1;
        Bitmap bm = null;
        try {

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opt);

            int max_width = 2048;
            int max_height = 2048;
            int width = opt.outWidth;
            int height = opt.outHeight;

            if(isLimit){
	            while (true) {
	                if (width > max_width || height > max_height) {
	                    width = width / 2;
	                    height = height / 2;
	                    mBitmapMaxScale *= 2;
	                } else
	                    break;
	            }
            }

            Log.d("d", "mBitmapMaxScale " + mBitmapMaxScale);
            opt = new BitmapFactory.Options();
            opt.inSampleSize = mBitmapMaxScale;
            bm = BitmapFactory.decodeFile(filePath, opt);
            if (is_rotate) {
                bm = ImageUtils.rotateBitmap(bm,
                        ImageUtils.getOrientation(filePath));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }

    /**
     * File version of getScaledBitmapFromUri, with the same halved final scale and optional
     * rotation by the file's orientation.
     */
    public static Bitmap getScaledBitmapFromFilePath(String filePath,
            int max_width, int max_height, boolean is_rotate) {
        int bitmapMaxScale = 1;
        Bitmap bitmap = null;
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            int width = options.outWidth;
            int height = options.outHeight;

            while (true) {
                if (width > max_width || height > max_height) {
                    width = width / 2;
                    height = height / 2;
                    bitmapMaxScale *= 2;
                } else {
                    break;
                }
            }

            if (bitmapMaxScale > 1) {
                bitmapMaxScale = bitmapMaxScale / 2;
            }

            Log.d("d", "bitmapMaxScale " + bitmapMaxScale);
            options = new BitmapFactory.Options();
            options.inSampleSize = bitmapMaxScale;
            bitmap = BitmapFactory.decodeFile(filePath, options);
            if (is_rotate) {
                bitmap = ImageUtils.rotateBitmap(bitmap,
                        ImageUtils.getOrientation(filePath));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;

    }

    /**
     * Must be set, together with setheight, before init, because fitting, centering and dimming
     * all use these values.
     */
    public void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public void setheight(int mHeight) {
        this.mHeight = mHeight;
    }

    /**
     * Recycles only the display copy; the source and the handle icons are left alone, and
     * getBitMapWidth and getBitMapHeight return 0 afterwards.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
    }

}
