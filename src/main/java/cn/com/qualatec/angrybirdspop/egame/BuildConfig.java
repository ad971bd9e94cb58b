package cn.com.qualatec.angrybirdspop.egame;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
