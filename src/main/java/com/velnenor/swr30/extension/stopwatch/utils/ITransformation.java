package com.velnenor.swr30.extension.stopwatch.utils;

import android.view.View;
import android.view.animation.Transformation;

/**
 * Implemented by objects that fill in a Transformation for a given child view.
 */
public interface ITransformation {
    
    /**
     * Interface to get transformation information for the child.
     * 
     * @param child View to get information about.
     * @param t Transformation info object.
     */
    boolean getChildTransformation(View child, Transformation t);

}
