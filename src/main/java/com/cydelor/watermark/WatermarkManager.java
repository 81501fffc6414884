package com.cydelor.watermark;

import com.cydelor.makeup.R;

import java.util.Arrays;
import java.util.List;

/**
 * The watermarks to choose from. The list and its entries stay the same objects, so indexOf finds
 * a watermark handed out earlier.
 */
public class WatermarkManager {
    private static final List<Watermark> watermarks = Arrays.asList(
            new Watermark(R.drawable.watermark_0), new Watermark(R.drawable.watermark_1));

    public static List<Watermark> getWatermarks() {
        return watermarks;
    }
}
