package com.cydelor.makeup.data;

import android.content.Context;

import java.io.File;

/**
 * A pack of the online catalogue. Its path is the folder it is unpacked to, so it is valid once
 * downloaded; until then the list shows a placeholder for it.
 */
public class OnlineMakeupItem extends MakeupItem {
    public OnlineMakeupItem(Context context, String itemName) {
        super(context, new File(MakeupMaterialManager.getDownloadDir(context), itemName).getPath());
    }

    public String getItemName() {
        return getName();
    }
}
