/*
 * Keeps the game's activity in a static field so that static calls can reach Android services.
 * initialize must run first, because getActivity and checkInstallPackage only read that field.
 * checkInstallPackage asks the package manager about the package and turns a missing package into
 * false.
 */
package jp.torverix.skeleton;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Skeleton {

    /**
     * The game's activity, set by initialize; getActivity returns the same one.
     */
    public static Cocos2dxActivity ACTIVITY = null;

    public static void initialize(Cocos2dxActivity activity) {
        ACTIVITY = activity;
    }

    public static Cocos2dxActivity getActivity() {
        return ACTIVITY;
    }

    /**
     * Nothing in the project starts an activity for a result, so there is nothing to hand on yet.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * @param packageName パッケージ名
     * @return true when that package is installed
     */
    public static boolean checkInstallPackage(String packageName) {
        try {
            // Flags of 0 ask for no extra details, since only whether the lookup succeeds matters.
            // If initialize has not run, ACTIVITY is null and this throws a NullPointerException,
            // which the catch does not handle.
            ACTIVITY.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
