package com.alnedor.marioowimbounanikosha;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
 * Subclass of the Android RecyclerView widget that detaches it's adapter from the RecyclerView
 * object when it detaches from the Window.  
 */
public class DetachingRecyclerView extends RecyclerView
{
    /*
     * Constructors
     */
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * Called when RecyclerView detaches from window; removes the adapter.
     */
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Runs after the base detach. Removing the adapter lets it and its views be released; true
        // recycles the existing views as well.
        swapAdapter(null, true);
    }
}
