package jp.alvezo.shipment;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
