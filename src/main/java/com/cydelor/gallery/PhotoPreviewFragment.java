/*
 * Declares only PreviewListener, an interface with no methods.
 */
package com.cydelor.gallery;

/**
 * 图片预览：GalleryActivity 实现其监听接口
 */
public class PhotoPreviewFragment {

    public interface PreviewListener {
    }
}
