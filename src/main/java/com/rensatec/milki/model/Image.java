package com.rensatec.milki.model;

/**
 * One media item for the grids; type is the MediaStore media type (1 image, 3 video).
 */
public class Image {
    private final String folderName;
    private final String path;
    private final int type;

    public Image(int id, String folderName, String path, int type) {
        this.folderName = folderName;
        this.path = path;
        this.type = type;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }
}
