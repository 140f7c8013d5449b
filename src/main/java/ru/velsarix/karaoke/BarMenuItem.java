package ru.velsarix.karaoke;

import java.io.Serializable;

/**
 * One item of the bar's menu or info gallery as ApiBase reads it from the site's JSON. The image
 * size is filled in by the gallery once the image is known; the grids size their cells from it.
 */
public class BarMenuItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int imageWidth;
    public int imageHeight;

    private String name;
    private String title;
    private String description;
    private String cost;
    private String weight;
    private String previewImgSrc;
    private String bigImgSrc;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getPreviewImgSrc() {
        return previewImgSrc;
    }

    public void setPreviewImgSrc(String previewImgSrc) {
        this.previewImgSrc = previewImgSrc;
    }

    public String getBigImgSrc() {
        return bigImgSrc;
    }

    public void setBigImgSrc(String bigImgSrc) {
        this.bigImgSrc = bigImgSrc;
    }
}
