/*
 * Wires an image display and a thumbnail strip, found inside this layout's first child, so that
 * selecting a thumbnail shows the image at the same position. When inflation finishes, it looks
 * for one Image and one Thumbs view in that subtree and selects the first thumbnail. It registers
 * a selection listener that switches the displayed image and shows or hides the arrow image views.
 * Then it finds ImageViews tagged left or right, makes them step the selection by one, and stores
 * them as the arrows the listener toggles.
 */
package com.veltenia.tinomobile.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Gallery component 
 *  
 *
 */
public class TinoGallery extends LinearLayout {  

    /**
     * Compared case-insensitively with String.valueOf of an ImageView's tag, so a tag of "Left"
     * also matches.
     */
    private static final String NAVIGATION_LEFT = "left";
    private static final String NAVIGATION_RIGHT = "right";
    /**
     * Assigned only in bindNavigationButtonsAction, which runs after the selection listener is
     * registered. The listener reads both arrows on every selection change.
     */
    private ImageView leftArrow;
    private ImageView rightArrow;
    
	public TinoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	 public TinoGallery(Context context) {
	        super(context);
     }
	 
	    @Override
	    protected void onFinishInflate() {
	    	
	        setOrientation(HORIZONTAL);
	        Image foundImage = null;
	        Thumbs thumbs = null;
	        // The first child must be a ViewGroup; the gallery parts are searched only beneath it.
	        ViewGroup viewGroup = (ViewGroup) this.getChildAt(0);
	        List<View> views = findView(viewGroup);
	        	
	        Log.d("gallery", " - " + views.size());
	        
	        // If several Image or Thumbs views are found, the last one in the returned list is
	        // kept.
	        for (View view : views) {
	            if (view instanceof Image) {
	            	foundImage = (Image) view;
	            } else if (view instanceof Thumbs) {
	            	thumbs = (Thumbs) view;
	            }
	        }
	        
	        if(foundImage == null  || thumbs == null) {
	        	// Inflation fails outright when either part is absent, so a layout cannot use this
	        	// class without both.
	        	throw new RuntimeException("missing gallery components");
	        }
	        
	        thumbs.setSpacing(0);

	        final Image image = foundImage;
	        // The count is read once, at inflation time. The arrow logic uses this value even if
	        // the adapter's size changes later.
	        final int numberOfThumbs = thumbs.getCount();
	        //by default select first element
        	if (numberOfThumbs > 0) {
        		thumbs.setSelection(0);
        	}

	        thumbs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	                // The thumbnail position is used directly as the child index of the Image
	                // view, so thumbnails and image children must line up one to one.
	                image.setDisplayedChild(position);
	              
	                // With 3 thumbnails, position 0 hides the left arrow, position 2 hides the
	                // right arrow, and position 1 shows both. With a single thumbnail, position 0
	                // takes the first branch, so the right arrow stays visible.
	                if (position == 0) {
						rightArrow.setVisibility(View.VISIBLE);
						leftArrow.setVisibility(View.INVISIBLE);
	                } else if (position == numberOfThumbs-1) {
						rightArrow.setVisibility(View.INVISIBLE);
						leftArrow.setVisibility(View.VISIBLE);
	                	
	                } else {
						rightArrow.setVisibility(View.VISIBLE);
						leftArrow.setVisibility(View.VISIBLE);
	                }
	            }

	            @Override
	            public void onNothingSelected(AdapterView<?> parent) {
	            }
	        });

	        // Shows the image for the current selection now rather than waiting for the listener
	        // to report the initial selection.
	        image.setDisplayedChild(thumbs.getSelectedItemPosition());
	        bindNavigationButtonsAction(viewGroup, thumbs);
	    }
	    
	    /**
	     * Collects Image and Thumbs views at any depth. It does not descend into an Image or
	     * Thumbs view itself, and children are visited from the highest index down.
	     */
	    protected List<View> findView(ViewGroup viewGroup) {
	    	
	        List<View> views = new ArrayList<View>();
	        for (int i = viewGroup.getChildCount(); i >= 0; i--) {
	            View view = viewGroup.getChildAt(i);
	            if (view instanceof Image) {
	                views.add(view);
	            } else if (view instanceof Thumbs) {
	                views.add(view);
	            } else if (view instanceof ViewGroup) {
	                views.addAll(findView((ViewGroup) view));
	            }
	        }
	        return views;
	    }
	    
	    private void bindNavigationButtonsAction(ViewGroup viewGroup, final Thumbs thumbs) {
	    	
	    	// Searches the same subtree recursively. Any ImageView tagged left or right becomes an
	    	// arrow, and other ImageViews are ignored.
	    	for (int i = viewGroup.getChildCount(); i >= 0; i--) {
	            View view = viewGroup.getChildAt(i);
	            if (view instanceof ImageView) {
	            	
	            	ImageView imageView = (ImageView)view;
	            	
	            	if(imageView.getTag() != null && NAVIGATION_LEFT.equalsIgnoreCase(String.valueOf(imageView.getTag()))) {
	        	    	imageView.setOnClickListener(new OnClickListener() {
	        				
	        				@Override
	        				public void onClick(View v) {
	        					// Steps back one position and stops at 0. Using setSelection with
	        					// animation triggers the selection listener, which updates the
	        					// image and arrows.
	        					int selectedPos = thumbs.getSelectedItemPosition();
	        					if(selectedPos == 0) {
	        						selectedPos = 0;
	        					} else {
	        						selectedPos--;
	        					}
	        					thumbs.setSelection(selectedPos, true);
	        					
	        				}
	        			});
	        	    	leftArrow = imageView;
	            	}
	            	
	            	if(imageView.getTag() != null && NAVIGATION_RIGHT.equalsIgnoreCase(String.valueOf(imageView.getTag()))) {
	        	    	imageView.setOnClickListener(new OnClickListener() {
	        				
	        				@Override
	        				public void onClick(View v) {
	        					// Steps forward one position and stops at the last index. With 4
	        					// thumbnails, a click at position 3 keeps position 3.
	        					int selectedPos = thumbs.getSelectedItemPosition();
	        					int viewCount = thumbs.getCount();
	        					if(selectedPos == viewCount-1) {
	        						selectedPos = viewCount-1;
	        					} else {
	        						selectedPos++;
	        					}
	        					thumbs.setSelection(selectedPos, true);
	        					
	        				}
	        			});
	        	    	rightArrow = imageView;
	            	}
	            	
	            } else if (view instanceof ViewGroup) {
	                bindNavigationButtonsAction((ViewGroup) view, thumbs);
	            }
	        }
	    }
	 
}
