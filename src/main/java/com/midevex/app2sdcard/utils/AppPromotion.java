/*
 * Plain holder for one catalog entry with three string fields, each null until its setter runs.
 * SplashActivity fills these while parsing the catalog, and the promotions screen reads them back.
 */
package com.midevex.app2sdcard.utils;

/**
 * One promoted app read from the catalog's XML: its name, its store url and its icon url.
 */
public class AppPromotion {

    private String appName;
    private String appUrl;
    private String imgUrl;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
