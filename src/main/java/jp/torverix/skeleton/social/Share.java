/*
 * Opens share targets and a store review prompt, and pays a share bonus through native code when
 * the user stays away long enough. The text shares to the web tweet page, LINE and WhatsApp, and
 * the review button, record a type and the current time through checkShareBonus. Kabedon's
 * onResume then calls onResume here. It passes the type to the native onGetedShareBonus on the GL
 * thread if at least ten seconds passed, and clears the pending check either way. The image share
 * methods build ACTION_SEND intents from base64 image data, aimed at a Twitter client or offered
 * through a chooser.
 */
package jp.torverix.skeleton.social;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ShareCompat;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jp.torverix.skeleton.Skeleton;
import jp.alvezo.shipment.R;

public class Share {

    /**
     * Type of the pending bonus check, or -1 when none is pending. Only one check is held at a
     * time.
     */
    public static int checkingType = -1;
    /**
     * Milliseconds since the epoch when the pending check began.
     */
    public static long startTime = 0;

    // ONRESUME
    public static void onResume() {
        // Nothing is checked unless a share started a check since the last resume.
        if (checkingType != -1) {
            // 取得ボーナスチェック
            if ((System.currentTimeMillis() - startTime) / 1000 >= 10) {
                // checkingType is reset below before the GL thread runs
                final int type = checkingType;
                // Elapsed time is cut to whole seconds, so a return after 12000 ms passes (12 >=
                // 10) while one after 9999 ms fails (9).
                Skeleton.getActivity().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // ちょっと待ってからゲットる
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Hands the captured type to native code. In this class the types are 0
                        // for the store review, 2 for the web tweet, 3 for LINE and 4 for
                        // WhatsApp.
                        onGetedShareBonus(type);
                    }
                });
            }
        }

        // Cleared even when too little time passed, so coming back early forfeits the bonus and a
        // new share is needed to start another check.
        checkingType = -1;
    }

    /**
     * ボーナスチェック開始
     *
     * @param type ゲット対象のタイプ
     */
    static void checkShareBonus(int type) {
        // Overwrites any check already pending, so a second share before resuming replaces the
        // first type and restarts the clock.
        checkingType = type;
        startTime = System.currentTimeMillis();
    }

    /**
     * facebook 共有
     *
     * @param link_url    リンクURL
     * @param title       タイトル
     * @param description 内容
     * @param picture_url 画像URL
     */
    public static void shareToFacebook(String link_url, String title, String description, String picture_url) {
    }

    /**
     * Twitter 共有
     *
     * @param message メッセージ
     */
    public static void shareToTwitter(String message) {
        String strURL = "";
        try {
            // Spaces become '+', which the query string reads as spaces: "hi there" is sent as
            // text=hi+there.
            strURL = URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // URL
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + strURL));
        // The bonus check starts right after this launch, so the ten seconds count from here.
        Skeleton.getActivity().startActivity(browserIntent);

        // ボーナスチェック
        checkShareBonus(2);
    }

    /**
     * line 共有
     *
     * @param message メッセージ
     */
    public static void shareToLine(String message) {
        // CHECK INSTALL
        if (Skeleton.checkInstallPackage("jp.naver.line.android")) {
            // LINE
            String strURL = "";
            // Reached only when Skeleton reports the package as installed. Otherwise the method
            // does nothing and no bonus check starts. Unlike Kabedon.line, '*' and '-' are left
            // unescaped.
            try {
                strURL = URLEncoder.encode(message, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Uri uriContent = Uri.parse("line://msg/text/" + strURL);
            Intent intentLineClient = new Intent(Intent.ACTION_VIEW, uriContent);
            Skeleton.getActivity().startActivity(intentLineClient);

            // ボーナスチェック
            checkShareBonus(3);
        }
    }

    /**
     * WhatsApp 共有
     *
     * @param message メッセージ
     */
    public static void shareToWhatsApp(String message) {
        // CHECK INSTALL
        if (Skeleton.checkInstallPackage("com.whatsapp")) {
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");
            // Pinning the package limits the chooser to that app's activities.
            waIntent.setPackage("com.whatsapp");
            waIntent.putExtra(Intent.EXTRA_TEXT, message);
            Skeleton.getActivity().startActivity(Intent.createChooser(waIntent, "Share with"));

            // ボーナスチェック
            checkShareBonus(4);
        }
    }

    /**
     * Store レビュー
     */
    public static void shareToStore() {
        // The dialog is built and shown on the UI thread, so callers on other threads can use this
        // method.
        Skeleton.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Skeleton.getActivity());
                alertBuilder.setTitle(Skeleton.getActivity().getString(R.string.dialog_title_review));
                alertBuilder.setMessage(Skeleton.getActivity().getString(R.string.dialog_message_review));
                alertBuilder.setPositiveButton(Skeleton.getActivity().getString(R.string.dialog_button_review), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A random long is appended as a URI fragment after the package name, so
                        // each tap builds a different URI.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Skeleton.getActivity().getPackageName() + "#" + new Random().nextLong()));
                        Skeleton.getActivity().startActivity(browserIntent);

                        // ボーナスチェック
                        checkShareBonus(0);
                        startTime = System.currentTimeMillis();
                    }
                });
                // A null listener means Cancel only dismisses the dialog and starts no bonus
                // check.
                alertBuilder.setNegativeButton(Skeleton.getActivity().getString(R.string.cancel), null);
                alertBuilder.create().show();
            }
        });
    }

    /**
     * Implemented in the native library loaded by Kabedon. In this class it is called only from
     * the GL thread.
     */
    public static native void onGetedShareBonus(final int id);

    public static void shareImageWithMessage(final int type, final String imageData, final String message) {
        // Runs on the UI thread and handles only type 1; any other type does nothing. Without the
        // Twitter app installed, it falls back to the text-only web share, which starts a type 2
        // bonus check. The image path below starts none.
        Skeleton.ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                if (type == 1) {
                    if (!Skeleton.checkInstallPackage("com.twitter.android")) {
                        shareToTwitter(message);

                        return;
                    }
                    try {
                        File rootSdDirectory = Environment.getExternalStorageDirectory();
                        // The image goes to one fixed file at the external storage root, replacing
                        // any earlier one, so each share overwrites the last image.
                        File imageFile = new File(rootSdDirectory, "twitter_temp.jpg");
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                        imageFile.createNewFile();

                        byte[] imageBytes = Base64.decode(imageData, Base64.DEFAULT);

                        FileOutputStream fos = new FileOutputStream(imageFile);
                        try {
                            fos.write(imageBytes);
                            fos.flush();
                        } finally {
                            // The stream is closed even when the write fails, and the IOException
                            // still reaches the outer catch.
                            fos.close();
                        }
                        try {
                            Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                            tweetIntent.putExtra(Intent.EXTRA_TEXT, message);
                            tweetIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
                            tweetIntent.setType("image/jpeg");

                            boolean resolved = false;
                            List<ResolveInfo> activityList = Skeleton.ACTIVITY.getPackageManager()
                                    .queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo ri : activityList) {
                                // The first resolved activity whose class name contains "twitter"
                                // is targeted directly. If none matches, the user gets a chooser
                                // of every app that accepts a JPEG with text.
                                if (ri.activityInfo.name.contains("twitter")) {
                                    tweetIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                                    resolved = true;
                                    break;
                                }
                            }
                            Skeleton.ACTIVITY.startActivity(resolved ? tweetIntent : Intent.createChooser(tweetIntent, "Choose one"));
                        } catch (ActivityNotFoundException ex) {
                            // Shown when no activity can take the intent.
                            Toast.makeText(Skeleton.ACTIVITY, "You don't seem to have twitter installed on this device", Toast.LENGTH_SHORT).show();
                        }
                    } catch (FileNotFoundException e) {
                        // File errors are only logged, and nothing is shared.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void showShareView(final String shareMessage) {
        // Text-only share: the chooser lists apps for plain text, with the app name as subject.
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(Skeleton.getActivity());
        builder.setChooserTitle("Share");
        builder.setSubject(Skeleton.getActivity().getString(R.string.app_name));
        builder.setText(shareMessage);
        builder.setType("text/plain");
        builder.startChooser();
    }

    public static void showShareView(final String shareMessage, String imageData) {
        byte[] decodedString = Base64.decode(imageData, Base64.DEFAULT);
        // The base64 image is decoded to a Bitmap and saved into the media store under the title
        // "share_temp". The intent carries the content URI string that insertImage returns.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        String pathofBmp = MediaStore.Images.Media.insertImage(Skeleton.getActivity().getContentResolver(), bitmap, "share_temp", null);
        Uri bmpUri = Uri.parse(pathofBmp);

        final String subject = Skeleton.getActivity().getString(R.string.app_name);
        final String chooserTitle = "Share";

        final Intent baseIntent = new Intent(Intent.ACTION_SEND);
        baseIntent.setType("image/jpeg");
        baseIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        baseIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        baseIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);

        final PackageManager pm = Skeleton.getActivity().getPackageManager();
        final List<ResolveInfo> activityList = pm.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!activityList.isEmpty()) {
            final List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
            // Targets are sorted by their display labels before each gets its own intent.
            Collections.sort(activityList, new ResolveInfo.DisplayNameComparator(pm));

            for (final ResolveInfo app : activityList) {
                final Intent targetIntent = new Intent(baseIntent);
                final String packageName = app.activityInfo.packageName;
                // Each copy is pinned to one activity and labeled with that app's name and icon,
                // under its package name.
                targetIntent.setClassName(packageName, app.activityInfo.name);
                final LabeledIntent labeledIntent = new LabeledIntent(targetIntent, packageName, app.loadLabel(pm), app.icon);
                intentList.add(labeledIntent);
            }
            // The last sorted target becomes the chooser's main intent, and the rest are passed as
            // initial intents. With targets A, B and C, C is the main intent and A and B are added
            // as extra choices.
            final Intent chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));

            Skeleton.getActivity().startActivity(chooserIntent);
        } else {
            // With no matching activity, the unpinned intent goes to the system chooser as is.
            final Intent chooserIntent = Intent.createChooser(baseIntent, chooserTitle);
            Skeleton.getActivity().startActivity(chooserIntent);
        }
    }
}
