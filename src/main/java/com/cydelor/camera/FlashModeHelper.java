package com.cydelor.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * The flash modes the camera offers among those the camera screen cycles through (off, on).
 */
public class FlashModeHelper {

    public List<String> getFlashModes(Camera.Parameters params) {
        List<String> supported = params == null ? null : params.getSupportedFlashModes();
        if (supported == null) {
            return null;
        }
        List<String> modes = new ArrayList<String>();
        for (String mode : supported) {
            if (Camera.Parameters.FLASH_MODE_OFF.equals(mode) || Camera.Parameters.FLASH_MODE_ON.equals(mode)) {
                modes.add(mode);
            }
        }
        return modes;
    }
}
