/*
 * Hosts the Cocos2d-x game in an Activity. The native library loads when the class loads, and
 * onCreate stores the instance in a static field and hands it to Skeleton. Later lifecycle events
 * are forwarded to Skeleton and Share. The static helpers launchUrl and line start activities
 * through that stored instance, so they only work after onCreate has run.
 */
package jp.alvezo.shipment;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.torverix.skeleton.Skeleton;
import jp.torverix.skeleton.social.Share;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Kabedon extends Cocos2dxActivity {
    /**
     * Set in onCreate and read by the static helpers. It stays null until the first onCreate, and
     * each recreation replaces it with the newest instance.
     */
    private static Cocos2dxActivity _activity = null;

    static {
        /* Load the library */
        System.loadLibrary("cocos2dcpp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Activity を記憶
        _activity = this;
        // ::: EDGES ENGINE INITIALIZE :::
        Skeleton.initialize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 共有ボーナスをチェック
        Share.onResume();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // TestCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    public static void launchUrl(String strUrl){
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(strUrl));
        _activity.startActivity(intent);
    }

    /**
     * Skeleton sees each result before the superclass handles it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // エッジエンジン起動時アクティビティを監視
        Skeleton.onActivityResult(requestCode, resultCode, data);

        // コールバック
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static void twitter(String str, boolean isImage, int imageNum){
    }

    public static void facebook(String str, boolean isImage, int imageNum){
    }

    public static void line(String str){
        String textTmp = str;
        try {
            // URLEncoder turns spaces into '+' but leaves '*' and '-' unchanged, so those two are
            // escaped by hand: "a b-c*" becomes "a+b%2dc%2a". If encoding throws, textTmp keeps
            // the raw text.
            textTmp = URLEncoder.encode(str, "UTF-8").replace("*","%2a").replace("-","%2d");
        } catch (UnsupportedEncodingException e) {
        }

        String appId = "jp.naver.line.android";

        try {
            // The lookup only checks that the package is installed. When it is not,
            // NameNotFoundException is thrown and the method returns without starting anything.
            ApplicationInfo ai = _activity.getPackageManager().getApplicationInfo(appId, PackageManager.GET_META_DATA);
            Log.d("Line", "line = " + ai);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("line://msg/text/"+textTmp));

            _activity.startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
        }

    }

    public static void adIcon(boolean visible){
    }

    public static void adMenuIcon(boolean visible){
    }

    public static void adBanner(boolean visible){
    }

    public static void adWall1(boolean eventFlg){
    }

    public static void adWall2(boolean eventFlg){
    }

    public static void adWall3(boolean eventFlg){
    }

    public static void adWall(){
    }

    public static void adInter(){
    }

    public static void adStartInter(){
    }

    public static void purchase(String packname){
    }


}
