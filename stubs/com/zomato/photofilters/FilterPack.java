// Stand-in for the photofilters library (not served here): a few preset filters built from the sub filters.
package com.zomato.photofilters;

import android.content.Context;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.SubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds six fixed presets, each a chain of brightness, contrast or saturation steps applied in
 * the order given, for example Fade lowers contrast and then brightens. The context argument is
 * ignored here.
 */
public final class FilterPack {

    public static List<Filter> getFilterPack(Context context) {
        List<Filter> filters = new ArrayList<>();
        filters.add(filter("Bright", new BrightnessSubFilter(40)));
        filters.add(filter("Vivid", new SaturationSubfilter(1.6f)));
        filters.add(filter("Punch", new ContrastSubFilter(1.4f)));
        filters.add(filter("Mono", new SaturationSubfilter(0f)));
        filters.add(filter("Fade", new ContrastSubFilter(0.7f), new BrightnessSubFilter(25)));
        filters.add(filter("Drama", new ContrastSubFilter(1.3f), new SaturationSubfilter(0.6f)));
        return filters;
    }

    private static Filter filter(String name, SubFilter... subFilters) {
        Filter filter = new Filter(name);
        for (SubFilter subFilter : subFilters) {
            filter.addSubFilter(subFilter);
        }
        return filter;
    }
}
