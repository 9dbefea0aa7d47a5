/*
 * Sends share requests to the WX app through the opensdk API that MainApplication holds. It can
 * share web links with a thumbnail, plain text, mini-program cards, and images taken from a local
 * file, a base64 data string or a downloaded URL. Each share builds a WXMediaMessage and wraps it
 * in a SendMessageToWX.Req with a time-based transaction id and a scene. It then reports the
 * outcome once to the static listener. shareUrl and sharePic first go through isAPPInstalled,
 * which reports a failure itself and stops the share. The listener is cleared after every report,
 * so callers must set it again before each share whose result they want.
 */
package com.evtanix.financial.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;

import com.evtanix.financial.MainApplication;
import com.evtanix.financial.R;
import com.evtanix.financial.utils.CommonUtils;
import com.evtanix.financial.utils.Download;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FPShareManager {
    /**
     * One-shot callback shared by every share method. Each report sets it to null, so a later
     * share with no new setOnShareFinishedListener call reports to no one.
     */
    private static OnShareFinishedListener mOnShareFinishedListener;

    public static void setOnShareFinishedListener(OnShareFinishedListener listener) {
        mOnShareFinishedListener = listener;
    }

    /**
     * The thumbnail is downloaded on the calling thread before the request is built, passing 32768
     * as maxSize to aquireBitmapBytes.
     */
    public static void shareUrl(int shareType, String url, String imgUrl, String title, String
            desc) {
        if (!isAPPInstalled(shareType)) return;

        byte[] thum = aquireBitmapBytes(imgUrl, 32768);
        shareUrlToWx(shareType, url, thum, title, desc);
    }

    public static void shareText(int shareType, String text) {

        WXTextObject textObj = new WXTextObject(text);

        WXMediaMessage msg = new WXMediaMessage(textObj);
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("miniProgram");
        req.message = msg;
        // The scene is shareType itself; sharePic documents 0 as a friend chat and 1 as the
        // timeline.
        req.scene = shareType;

        boolean ret = MainApplication.getWXAPI().sendReq(req);
        ShareResult result = new ShareResult();
        // Code 4 when sendReq returns true and 3 when it returns false; the other share methods
        // use the same mapping.
        result.shareResultCode = ret ? 4 : 3;
        result.shareType = req.scene;
        if (mOnShareFinishedListener != null) {
            mOnShareFinishedListener.onShareFinished(result);
            mOnShareFinishedListener = null;
        }

    }

    /**
     * @param webpageUrl              低版本微信会显示这个网址
     * @param miniprogramType         正式版:0，测试版:1，体验版:2
     * @param userName                小程序原始id
     * @param path                    小程序页面路径
     * @param title                   标题
     * @param description             描述
     * @param imageUrl                图片的网址
     */
    public static void shareMiniProgram(final String webpageUrl, final int miniprogramType,
                                        final String userName, final String path,
                                        final String title, final String description,
                                        final String imageUrl) {
        // Mini-program covers are given a smaller maxSize (15872) than web-link thumbnails
        // (32768).
        byte[] thumbData = aquireBitmapBytes(imageUrl, 15872);

        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = webpageUrl;
        miniProgramObj.miniprogramType = miniprogramType;
        miniProgramObj.userName = userName;
        miniProgramObj.path = path;

        final WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;
        msg.description = description;

        // 小程序消息封面图片
        msg.thumbData = thumbData;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("miniProgram");
        req.message = msg;

        // 目前支持会话
        req.scene = SendMessageToWX.Req.WXSceneSession;

        boolean ret = MainApplication.getWXAPI().sendReq(req);
        ShareResult result = new ShareResult();
        result.shareResultCode = ret ? 4 : 3;
        result.shareType = req.scene;
        if (mOnShareFinishedListener != null) {
            mOnShareFinishedListener.onShareFinished(result);
            mOnShareFinishedListener = null;
        }
    }

    /**
     * Always returns thumbnail bytes. A null or empty imgUrl, or a download that gives no bitmap,
     * falls back to the launcher icon. The bitmap is then scaled to 150x150 without keeping its
     * aspect ratio and handed to CommonUtils.cropBitmap with maxSize.
     */
    private static byte[] aquireBitmapBytes(String imgUrl, int maxSize) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(imgUrl)) {
            bitmap = getBitmapFromUrl(imgUrl);
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(MainApplication.getHxApplication().getResources(), R.mipmap.ic_launcher);
        }
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        // Only the source bitmap is recycled here, because thumb is still passed to cropBitmap. A
        // source already 150x150 comes back as thumb itself and is kept.
        if (thumb != bitmap) {
            bitmap.recycle();
        }
        return CommonUtils.cropBitmap(thumb, maxSize).toByteArray();
    }

    /**
     * Returns null instead of throwing for a malformed URL, an I/O error, a non-200 response, or
     * data BitmapFactory cannot decode. aquireBitmapBytes relies on that null to choose the
     * fallback icon. The connection is disconnected in finally on every path.
     */
    private static Bitmap getBitmapFromUrl(String imgUrl) {
        Bitmap bitmap = null;
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(imgUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(5 * 1000);
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * 微信分享图片处理
     *
     * @see #sharePicToWx
     *
     * @param activity
     * @param shareType 结果微信必须是0和1 使用WXSceneSession是分享到好友会话，使用WXSceneTimeline是分享到朋友圈
     * @param text 描述
     * @param path 图片地址
     * @param pathType 图片地址类型 1:本地图片 2:base64图片 3:url网络图片
     */
    public static void sharePic(Activity activity, int shareType, String text, String path, int pathType) {
        // Only share types 0 and 1 get past this check; isAPPInstalled has already notified the
        // listener for the others.
        if (!isAPPInstalled(shareType)) return;

        switch (shareType) {
            case 0:
            case 1:
                sharePicToWx(activity, shareType, text, path, pathType);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only for share types 0 and 1 when the WX app is installed. Otherwise it
     * notifies the listener itself: code 1 when the app is missing, or code 0 for any other type.
     * For example, shareType 2 gives code 0 with shareType 2, and the method returns false.
     */
    private static boolean isAPPInstalled(int shareType) {
        ShareResult result = new ShareResult();
        result.shareType = shareType;
        switch (shareType) {
            case 0:
            case 1:
                if (!MainApplication.getWXAPI().isWXAppInstalled()) {
                    result.shareResultCode = 1;
                } else {
                    return true;
                }
                break;
            default:
                break;
        }

        if (mOnShareFinishedListener != null) {
            mOnShareFinishedListener.onShareFinished(result);
            mOnShareFinishedListener = null;
        }
        return false;
    }

    private static void shareUrlToWx(int shareType, String url, byte[] thum, String title, String
            desc) {

        WXWebpageObject webpage = new WXWebpageObject(url);

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        msg.thumbData = thum;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webPage");
        req.message = msg;
        req.scene = shareType;

        boolean ret = MainApplication.getWXAPI().sendReq(req);
        ShareResult result = new ShareResult();
        result.shareResultCode = ret ? 4 : 3;
        result.shareType = shareType;
        if (mOnShareFinishedListener != null) {
            mOnShareFinishedListener.onShareFinished(result);
            mOnShareFinishedListener = null;
        }
    }

    private static void sharePicToWx(Activity activity, int shareType, String text, String path, int pathType) {

        // An empty path, or a local path (type 1) that does not exist, ends the share with
        // ShareResult(0). Its shareType stays 0 whatever was passed in.
        if (TextUtils.isEmpty(path) || (pathType == 1 && !new File(path).exists())) {
            if (mOnShareFinishedListener != null) {
                ShareResult result = new ShareResult(0);
                mOnShareFinishedListener.onShareFinished(result);
                mOnShareFinishedListener = null;
            }
            return;
        }

        WXImageObject picObj = new WXImageObject();
        if (pathType == 1) {//本地图片
            // A local file is sent as a content URI string from getFileUri rather than as its raw
            // path.
            String filePath = getFileUri(activity, path);
            picObj.setImagePath(filePath);
        } else if (pathType == 2) {
            //base64图片
            // the data URL's prefix, of any image type, goes: "data:image/jpeg;base64,AAA" gives "AAA"
            byte[] decode = Base64.decode(path.substring(path.indexOf(',') + 1), Base64.NO_WRAP);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            // The decoded bitmap replaces picObj, so this image travels as data in the request
            // rather than as a path. decodeByteArray gives null for bytes it cannot decode.
            picObj = new WXImageObject(bitmap);
        } else if (pathType == 3) {
            //URL图片下载到分享目录
            String fileName = Download.getDownloadFile(path);
            File cacheDir = CommonUtils.getShareDir(activity);
            File downloadFile = new File(cacheDir, fileName);
            String filePath = downloadFile.getPath();
            Download download = new Download(activity, path, filePath);
            download.setIfExistDelete(true);
            download.start();
            filePath = getFileUri(activity, filePath);
            picObj.setImagePath(filePath);
        }

        // Any pathType other than 1, 2 or 3 arrives here with an image object that has no path or
        // data set.
        WXMediaMessage msg = new WXMediaMessage(picObj);
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = shareType;

        boolean ret = MainApplication.getWXAPI().sendReq(req);
        ShareResult result = new ShareResult();
        result.shareResultCode = ret ? 4 : 3;
        result.shareType = shareType;
        if (mOnShareFinishedListener != null) {
            mOnShareFinishedListener.onShareFinished(result);
            mOnShareFinishedListener = null;
        }
    }

    /**
     * The authority must match the FileProvider declared for the app. getUriForFile throws
     * IllegalArgumentException for a file outside that provider's configured paths. The read grant
     * to the com.tencent.mm package lets that app open the returned URI.
     */
    private static String getFileUri(Context context, String path) {
        Uri fileUri = FileProvider.getUriForFile(context, "com.evtanix.financial.fileProvider", new File(path));
        context.grantUriPermission("com.tencent.mm", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return fileUri.toString();
    }

    /**
     * Prefixes the current time in milliseconds with the type, for example "img" followed by the
     * millis. A null type gives the millis alone. Two calls with the same type in the same
     * millisecond get the same id.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System
                .currentTimeMillis();
    }

    /**
     * True only for 0 and 1, the two types isAPPInstalled lets through.
     */
    public static boolean isShareTypeValid(int shareType) {
        return shareType >= 0 && shareType <= 1;
    }
}
