/*
 * Serializable holder for a crop rectangle given as x, y, width and height. The no-argument
 * constructor sets all four to zero, and setImgCrop replaces them together.
 */
package com.elvadex.ear;

import java.io.Serializable;

public class DeviceImgInfo implements Serializable {
    private int cropX, cropY;
    private int cropW, cropH;

    DeviceImgInfo() {
        cropX = cropY = cropW = cropH = 0;
    }

    DeviceImgInfo(int cropx, int cropy, int cropw, int croph) {
        cropX = cropx ;
        cropY = cropy;
        cropW = cropw;
        cropH = croph;
    }

    public void setImgCrop(int cropx, int cropy, int cropw, int croph) {
        cropX= cropx ;
        cropY= cropy;
        cropW = cropw;
        cropH = croph;
    }

    public int getCropX() {
        return cropX;
    }

    public int getCropY() {
        return cropY;
    }

    public int getCropW() {
        return cropW;
    }

    public int getCropH() {
        return cropH;
    }
}
