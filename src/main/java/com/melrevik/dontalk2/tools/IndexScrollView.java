/*
 * Overlays a vertical letter index on a ListView. setLabels lays each label out as an equal-weight
 * TextView, and a finger on the container is mapped by its y position to a section whose list
 * position comes from the adapter's SectionIndexer. Visibility follows a hidden, showing, shown,
 * hiding cycle driven by delayed messages on one Handler. The touch listener is attached only once
 * the bar is shown and is removed when it hides. A press keeps the bar shown, and releasing it
 * restarts the two-second fade-out.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melrevik.dontalk2.R;

import java.util.ArrayList;

public class IndexScrollView extends RelativeLayout {


  /* States of the OverlayView */
  public static final int STATE_HIDDEN = 0;
  public static final int STATE_SHOWING = STATE_HIDDEN + 1;
  public static final int STATE_SHOWN = STATE_SHOWING + 1;
  public static final int STATE_HIDING = STATE_SHOWN + 1;

  private RectF mIndexbarRect;
  private int mState = STATE_HIDDEN;

  /* Currently selected section index instance variable */
  private int mCurrentSection = -1;

  /* Instance variables */
  private boolean mIsIndexing = false;
  private ListView mListView = null;

  private float mIndexbarWidth;

  /* Alphabet billboards */
  private ArrayList<String> labels = new ArrayList<String>();

  private float mIndexbarMargin;

  private SectionIndexer mIndexer = null;

  private float mDensity;
  
  View mScrollViewContainer = null;

  TextView mPreviewText;

  
  /**
   * Turns a finger on the bar into list scrolling, and keeps the bar from hiding while it is
   * pressed.
   */
  View.OnTouchListener mScrollViewTouchListener = new View.OnTouchListener()
  {
		public boolean onTouch(View v, MotionEvent event) 
		{
			
			switch( event.getAction() )
			{
				case MotionEvent.ACTION_DOWN:
				{
					// Touches are ignored while the bar is hidden, when there are no labels, or
					// when mCurrentSection is not below the label count. mCurrentSection is reset
					// to -1 between gestures, so the last test normally passes.
					if( ( mState == STATE_HIDDEN ) || labels == null || labels.size() <= 0 || labels.size() <= mCurrentSection )
						return false;
					
					{
						// Switching to shown removes pending handler messages, which cancels any
						// scheduled fade-out for as long as the press lasts.
						setState(STATE_SHOWN);

						/* If down event occurs inside index bar region, start indexing and display index preview */
						mIsIndexing = true;
						/* Determine which section the point is in, and move position to that */
						mCurrentSection = getSectionByPoint(event.getY());

						mPreviewText.setVisibility(View.VISIBLE);
						mPreviewText.setText(labels.get(mCurrentSection));
						
						int position = mIndexer.getPositionForSection(mCurrentSection);
						// When the indexer has no position for the section, the preview label
						// still shows but the list stays where it is.
						if (position == -1) {
							return true;
						}
						
						// Header views come before adapter rows in the list, so their count is
						// added to the indexer's adapter position.
						mListView.setSelection( position+mListView.getHeaderViewsCount() );
						
						return true;
					}
				}

				case MotionEvent.ACTION_UP:

				case MotionEvent.ACTION_CANCEL:
				{ 
					if (mIsIndexing) {
						/* If this event moves from inside index bar to outside index bar*/
						mIsIndexing = false;
						mCurrentSection = -1;
					}

					mPreviewText.setVisibility(View.INVISIBLE);
					if( mState == STATE_SHOWN )
						setState(STATE_HIDING);

					break;
				}
			
		        case MotionEvent.ACTION_MOVE:
		        {
		          //If down event occurs inside index bar region, start indexing
		          if( mIsIndexing )
		          {
		        	/* Determine which section the point is in, and move the list to that section */
		            int oldSection = mCurrentSection;
		        	mCurrentSection = getSectionByPoint( event.getY() );
		        	
		            // The list is only repositioned when the finger crosses into a different
		            // section, not on every move event.
		            if( oldSection != mCurrentSection )
		            {
		            	mPreviewText.setText( labels.get(mCurrentSection) );
		            	int position = mIndexer.getPositionForSection( mCurrentSection );
						if (position != -1) {
							mListView.setSelection( position+mListView.getHeaderViewsCount() );
						}
		            }
		            
		            return true;
		          }
		          break;
		        }
			}
			 
	    	return false;
		}
  };
  
  public IndexScrollView(Context context, ListView listView) {
    super(context);
   
    View layout = LayoutInflater.from(context).inflate(R.layout.dontalk_friends_index_scroll_view, this, true);
    mPreviewText = (TextView)layout.findViewById( R.id.tv_dontalk_friends_index_selected );

    mScrollViewContainer = layout.findViewById( R.id.ll_dontalk_friends_index_scroll_view_container );
    
    mDensity = context.getResources().getDisplayMetrics().density;

    mListView = listView;
    setAdapter(mListView.getAdapter());
    
    // Density converts dp to pixels: at a density of 2 the bar is 40px wide with 20px margins.
    mIndexbarWidth = 20 * mDensity; // 이미지 width
    mIndexbarMargin = 10 * mDensity;
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
	  // A 20dp-wide strip inset by the margin from the right, top and bottom edges.
	  // getSectionByPoint reads only its top and height.
	  mIndexbarRect = new RectF(w - mIndexbarMargin - mIndexbarWidth, 
		        mIndexbarMargin, /* indexbarRect */
		        w - mIndexbarMargin, h - mIndexbarMargin); /* width/height of index bar */
  }
  
  /**
   * Calling this while hiding reschedules the hide step, which pushes the fade-out two seconds
   * further away. While showing or shown, nothing changes.
   */
  public void show() {
	  if( mState == STATE_HIDDEN )
		  setState(STATE_SHOWING);
	  else if( mState == STATE_HIDING )
		  setState(STATE_HIDING);
	  
  }
  
  public void setAdapter(Adapter adapter) {
    if (adapter instanceof SectionIndexer) {
      mIndexer = (SectionIndexer) adapter;		
    }
  }

  /**
   * Changes the state of the index bar.
   */
  @SuppressWarnings("unused")
  private void setState(int state) {
    if (state < STATE_HIDDEN || state > STATE_HIDING)
      return;

    mState = state;
    switch (mState) {
    case STATE_HIDDEN:
      // Cancel any fade effect
    	mHandler.removeMessages(0);
    	break;
    case STATE_SHOWING:
      // Start to fade in
      fade(0);
      break;
      
    case STATE_HIDING:
      // Start to fade out after two seconds
      fade(2000);
      break;
    case STATE_SHOWN:
      // Cancel any fade effect
    	mHandler.removeMessages(0);
    	break;
    }
  }
  
  public int getState() {
	  return mState;
  }

  /**
   * Every message uses what 0, so each fade call replaces the pending step. Showing becomes shown
   * and visible with touch enabled. 10ms later shown turns into hiding, and 2s after that hiding
   * becomes hidden and invisible. The final 10ms message finds the hidden state and does nothing.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (mState) {
      case STATE_SHOWING:
      {
        // Fade in effect ends
        setState(STATE_SHOWN);

        fade( 10 );

        /* Set the current visibility of our component to VISIBLE */
        setVisibility(View.VISIBLE);
        
        mScrollViewContainer.setOnTouchListener( mScrollViewTouchListener );

          mPreviewText.setVisibility(View.INVISIBLE);

        /* Make our component come out with an animation (Fade-in the scroll bar) */
        Animation alphaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_fast);
        setAnimation(alphaAnim);
        break;
      }
              
      case STATE_SHOWN:
        // Start fading out
        setState(STATE_HIDING);
        break;
      case STATE_HIDING:
      {
        // Fade out effect ends
        setState(STATE_HIDDEN);
        
        fade( 10 );
        
        Animation alphaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_fast);
        setAnimation(alphaAnim);
        setVisibility(View.INVISIBLE);
        
        mScrollViewContainer.setOnTouchListener( null );
        
        break;
      }
      }
    }
  }; 	 	
  
  /* Returns the section based on the touch event's y coordinate */
  private int getSectionByPoint(float y) {
	
	if( labels == null || labels.size() == 0 )
      return 0;
	
    // Maps y linearly into equal bands between the margin-inset top and bottom of the bar.
    // Example: h=500 at density 1 gives top 10 and height 480, so the bands span y 20 to 480. With
    // 4 labels each band is 115px, y=250 gives (250-10-10)/115 = 2, y below 20 gives 0, and y of
    // 480 or more gives 3.
    if (y < mIndexbarRect.top + mIndexbarMargin)
      return 0;
    if (y >= mIndexbarRect.top + mIndexbarRect.height() - mIndexbarMargin)
      return labels.size() - 1;
    return (int) ((y - mIndexbarRect.top - mIndexbarMargin) / ((mIndexbarRect.height() - 2 * mIndexbarMargin) / labels.size()));
  }

  private void fade(long delay) {
    mHandler.removeMessages(0);
    mHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
  }
  
  public void setLabels( ArrayList<String> labels )
  {
	  // The labels are copied into the view's own list, so later changes to the caller's list do
	  // not affect section lookup.
	  this.labels.clear();
	  this.labels.addAll( labels );
	    
	    LinearLayout m_scv = (LinearLayout) findViewById(R.id.ll_dontalk_friends_index_scroll_view);
	    if (m_scv == null) return;
	    
	    m_scv.removeAllViews();
	    
	    if (labels != null) {
	    	for( String item : labels )
	    	{
	          TextView tv_letter = new TextView(this.getContext());
	          tv_letter.setTextColor( this.getContext().getResources().getColor( R.color.dontalk_white ) );
	          tv_letter.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12.0f );
	          
	          tv_letter.setText(item);
	          tv_letter.setGravity(Gravity.CENTER);
	          // Zero height with weight 1 gives every letter an equal share of the container
	          // height, matching the equal bands used by getSectionByPoint.
	          m_scv.addView(tv_letter, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	    	}
	    }
  }

  /* Getters */
  public int getLabelsCount()
  {
	  return labels == null ? 0 : labels.size();
  }
}
