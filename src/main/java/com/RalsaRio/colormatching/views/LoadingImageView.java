/*
 * An ImageView that starts its frame animation as soon as it is constructed from a layout. Both
 * constructors cast getDrawable to AnimationDrawable, so the image source must be an
 * animation-list drawable; with no drawable set they throw NullPointerException, and with another
 * drawable type ClassCastException.
 */
package com.RalsaRio.colormatching.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LoadingImageView extends ImageView 
{	
    public LoadingImageView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        // load the animation
        AnimationDrawable frameAnimation =(AnimationDrawable) this.getDrawable();

        // start the animation!
        frameAnimation.start();
    }
    
    public LoadingImageView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);

        // load the animation
        AnimationDrawable frameAnimation =(AnimationDrawable) this.getDrawable();

        // start the animation!
        frameAnimation.start();
    }
}
