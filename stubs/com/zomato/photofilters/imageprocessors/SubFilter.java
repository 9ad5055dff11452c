// Stand-in for the photofilters library (not served here): one step of a filter, on a pixel's r, g, b (0-255).
package com.zomato.photofilters.imageprocessors;

public interface SubFilter {
    void process(float[] rgb);
}
