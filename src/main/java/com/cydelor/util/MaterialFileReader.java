package com.cydelor.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens material files: a path is tried as an asset of the app first (bundled packs,
 * "makeup/rose/..."), then as a file (downloaded packs). The files are plain; nothing is decoded.
 */
public class MaterialFileReader {
    private Context context;

    public MaterialFileReader(Context context) {
        this.context = context.getApplicationContext();
    }

    public InputStream open(String path) throws IOException {
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            return new FileInputStream(path);
        }
    }
}
