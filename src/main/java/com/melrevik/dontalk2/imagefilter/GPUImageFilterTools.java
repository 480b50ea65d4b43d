/*
 * Maps a fixed set of named looks to GPUImage filter chains. Filter builds paired lists of
 * localized display names and FilterType values in a set order. createFilterForType turns one
 * FilterType into a new filter object, mostly a GPUImageFilterGroup that applies its members in
 * list order. Callers read both lists at the same position, so position 0 is the unfiltered
 * original.
 */
package com.melrevik.dontalk2.imagefilter;

import android.content.Context;
import android.graphics.PointF;

import com.melrevik.dontalk2.R;

import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class GPUImageFilterTools {
	
	/**
	 * names and filters are parallel lists. addFilter appends to both together, so position i in
	 * names describes position i in filters.
	 */
	public static class FilterList {
        public List<String> names = new LinkedList<String>();
        public List<FilterType> filters = new LinkedList<FilterType>();

        public void addFilter(final String name, final FilterType filter) {
            names.add(name);
            filters.add(filter);
        }
    }
	
	/**
	 * Adds entries in the order shown, so FILTER_ORIGINAL is at position 0 and FILTER_SHADOW at
	 * position 7. The fragment treats position 0 as no filter. Names are read from string
	 * resources, so the Context must be able to resolve them.
	 */
	public static FilterList Filter(Context context) {
        final FilterList filters = new FilterList();
        filters.addFilter(context.getString(R.string.filter_original), FilterType.FILTER_ORIGINAL);
        filters.addFilter(context.getString(R.string.filter_vivid), FilterType.FILTER_VIVID);
        filters.addFilter(context.getString(R.string.filter_shiny), FilterType.FILTER_SHINY);
        filters.addFilter(context.getString(R.string.filter_warm), FilterType.FILTER_WARM);
        filters.addFilter(context.getString(R.string.filter_cool), FilterType.FILTER_COOL);
        filters.addFilter(context.getString(R.string.filter_mono), FilterType.FILTER_MONO);
        filters.addFilter(context.getString(R.string.filter_toy), FilterType.FILTER_TOY);
        filters.addFilter(context.getString(R.string.filter_shadow), FilterType.FILTER_SHADOW);
        return filters;
    }
	
	public enum FilterType {
        FILTER_ORIGINAL, FILTER_VIVID, FILTER_SHINY, FILTER_WARM, FILTER_COOL, FILTER_MONO, FILTER_TOY, FILTER_SHADOW
    }
	 /**
	  * Builds a new filter object on each call, so no two callers share an instance; the context
	  * argument is not read. Grouped members run in list order. For example, FILTER_WARM first
	  * scales blue by 0.9 with red and green at 1, then lowers saturation to 0.9, then adds 0.07
	  * brightness. A null type fails at the switch with a NullPointerException before reaching
	  * default.
	  */
	 public static GPUImageFilter createFilterForType(final Context context, final FilterType type) {
	        switch (type) {
	            case FILTER_ORIGINAL: {
	                // The base GPUImageFilter passes pixels through unchanged, so this is the
	                // identity look.
	                return new GPUImageFilter();
	            }
	            case FILTER_VIVID: {
	                final List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
	                filters.add(new GPUImageSaturationFilter(1.514f));
	                filters.add(new GPUImageContrastFilter(1.133f));
	                return new GPUImageFilterGroup(filters);
	            }
	            case FILTER_SHINY: {
	                final List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
	                filters.add(new GPUImageSaturationFilter(1.6f));
	                filters.add(new GPUImageBrightnessFilter(0.14f));
	                return new GPUImageFilterGroup(filters);
	            }
	            case FILTER_WARM: {
	                final List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
	                filters.add(new GPUImageRGBFilter(1f, 1f, 0.9f));
	                filters.add(new GPUImageSaturationFilter(0.9f));
	                filters.add(new GPUImageBrightnessFilter(0.07f));
	                return new GPUImageFilterGroup(filters);
	            }
	            case FILTER_COOL: {
	                final List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
	                filters.add(new GPUImageRGBFilter(1f, 1.07f, 1.12f));
	                filters.add(new GPUImageBrightnessFilter(0.03f));
	                return new GPUImageFilterGroup(filters);
	            }
	            case FILTER_MONO: {
	                final List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
	                // A saturation close to zero gives a nearly grayscale image. A one-member
	                // group keeps the return shape the same as the other cases.
	                filters.add(new GPUImageSaturationFilter(0.01f));
	                return new GPUImageFilterGroup(filters);
	            }
	            case FILTER_TOY: {
	                final List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
	                filters.add(new GPUImageSaturationFilter(1.3f));
	                filters.add(new GPUImageBrightnessFilter(0.05f));
	                filters.add(new GPUImageContrastFilter(1.2f));
	                // The vignette center uses normalized image coordinates, so 0.5, 0.5 is the
	                // middle of the picture.
	                PointF centerPoint = new PointF();
	        		centerPoint.x = 0.5f;
	        		centerPoint.y = 0.5f;
	                // Black vignette starting at 0.0 and ending at 0.85, so the edges get darker.
	                filters.add(new GPUImageVignetteFilter(centerPoint,new float[]{0.0f, 0.0f, 0.0f},0.0f,0.85f));
	                return new GPUImageFilterGroup(filters);
	            }
	            case FILTER_SHADOW: {
	                final List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
	                filters.add(new GPUImageRGBFilter(1.33f, 1.05f, 0.8f));
	                filters.add(new GPUImageSaturationFilter(0.8f));
	                filters.add(new GPUImageBrightnessFilter(0.2f));
	                filters.add(new GPUImageContrastFilter(1.1f));
	                PointF centerPoint = new PointF();
	        		centerPoint.x = 0.5f;
	        		centerPoint.y = 0.5f;
	                // Same black, centered vignette as FILTER_TOY, but the end is moved out to
	                // 0.95.
	                filters.add(new GPUImageVignetteFilter(centerPoint,new float[]{0.0f, 0.0f, 0.0f},0.0f,0.95f));
	                return new GPUImageFilterGroup(filters);
	            }
	            default:
	                throw new IllegalStateException("No filter of that type!");
	        }
	    }
}
