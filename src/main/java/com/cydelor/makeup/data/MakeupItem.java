package com.cydelor.makeup.data;

import android.content.Context;

import com.cydelor.util.MaterialFileReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A makeup pack: the folder at path (an asset path such as "makeup/rose" for a bundled pack, or an
 * absolute path for a downloaded one) holding material_pack.json, thumb.png and the part images.
 */
public class MakeupItem {
    protected Context context;
    protected String path;

    public MakeupItem(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** The pack's folder name, which is also its ID. */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** True when the pack's material_pack.json can be read. */
    public boolean isValid() {
        try {
            InputStream in = new MaterialFileReader(context).open(path + "/material_pack.json");
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof MakeupItem) && path.equals(((MakeupItem) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
