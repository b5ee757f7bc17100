/*
 * Shows a finished photo, whose path arrives in the launching intent, and lets the user send it to
 * one of several sharing targets, save a copy, or follow a promotional banner. onCreate checks the
 * path, creates the save target and the sharing SDK clients, and wires each button to a shareTo
 * method. onResume reloads the preview and the banner each time the screen comes back. Every share
 * method logs an analytics event before it checks the target app and the file, and all but the
 * QZone, Weibo and WeChat paths also log a second event tagged with the last mask's name. The
 * intent-supplied file is deleted, and its media-store row removed, when the activity is
 * destroyed.
 */
package com.linecorp.egg;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.linecorp.egg.analytics.AnalyticsTracker;
import com.linecorp.egg.core.ContentProvider;
import com.linecorp.egg.core.net.FileHelper;
import com.linecorp.egg.lan.LineAppNotice;
import com.linecorp.egg.model.Mask;
import com.linecorp.egg.sys.PackageHelper;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiImageObject;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiMessage;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;
import com.meitu.meipaimv.sdk.openapi.MeipaiAPIFactory;
import com.meitu.meipaimv.sdk.openapi.MeipaiApiImpl;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.File;

import jp.naver.common.android.notice.notification.model.NotificationData;

import static com.linecorp.egg.analytics.BaseTracker.ACTION_BANNER_SHARE;
import static com.linecorp.egg.analytics.BaseTracker.ACTION_SHARE_PHOTO;
import static com.linecorp.egg.analytics.BaseTracker.ACTION_USE_MASK;
import static com.linecorp.egg.analytics.BaseTracker.CATEGORY_ACTION;
import static com.linecorp.egg.analytics.BaseTracker.CATEGORY_CLICK;
import static com.linecorp.egg.analytics.BaseTracker.CATEGORY_SHARE_MASK;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_DOWNLOAD;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_FACEBOOK;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_INSTAGRAM;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_LINE;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_MEIPAI;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_OTHERS;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_QZONE;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_TWITTER;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_WECHAT;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_WEIBO;
import static com.linecorp.egg.analytics.BaseTracker.SCREEN_BANNER;
import static com.linecorp.egg.analytics.BaseTracker.SCREEN_SHARE_PHOTO;

public class ImageShareActivity extends BaseActivity {
    /**
     * Intent extra key for the image location. The value may be a plain path or a "file:" URI
     * string, which onCreate reduces to a path.
     */
    public static final String EXTRA_IMAGE_FILE_PATH = "EXTRA_IMAGE_FILE_PATH";
    /**
     * Intent extra key for an optional parcelable Mask. When it is absent, no mask-tagged
     * analytics events are sent.
     */
    public static final String EXTRA_LAST_SELECTION_MASK = "EXTRA_LAST_SELECTION_MASK";

    /**
     * Normalized path that every share method receives. Several of them parse it again with
     * Uri.parse(...).getPath() before checking the file.
     */
    private String mFilePath;
    /**
     * File for mFilePath. It is the source for downloads and is deleted in onDestroy.
     */
    private File mShareFile;
    /**
     * Save destination from ContentProvider.createImageFile(). shareToDownload copies into it only
     * when it does not exist yet, so a second download tap only reports that the image is already
     * saved.
     */
    private File mSaveFile;
    private Mask mLastSelectionMask;
    /**
     * Banner link. It stays null until loadImageBanner finds banner data, and the banner click
     * handler does nothing while it is null.
     */
    private String mBannerLinkUrl;

    private ShareDialog mFacebookShareDialog;
    private MeipaiApiImpl mMeipaiApiImpl;

    /**
     * Static lock, so it is shared by every instance. shareToDownload holds it only while logging
     * and starting the copy task, not while the copy runs.
     */
    private final static Object mDownloadLockObj = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_share);

        // Fabric is started with the Twitter kit on every creation, before the path checks, so
        // this runs even when the activity finishes at once.
        TwitterAuthConfig authConfig = new TwitterAuthConfig(getString(R.string.twitter_key), getString(R.string.twitter_secret));
        Fabric.with(this, new Twitter(authConfig));

        mFilePath = getIntent().getStringExtra(EXTRA_IMAGE_FILE_PATH);
        if (mFilePath != null && mFilePath.startsWith("file:")) {
            mFilePath = Uri.parse(mFilePath).getPath();
        }
        // With no extra or no file, the activity finishes without wiring any button, and
        // mShareFile stays null or points at a missing file. onDestroy checks both cases.
        if (mFilePath == null) {
            finish();
        } else {
            mShareFile = new File(mFilePath);
            if (! mShareFile.exists()) {
                finish();
            } else {
                mLastSelectionMask = getIntent().getParcelableExtra(EXTRA_LAST_SELECTION_MASK);
                if (mLastSelectionMask != null) {
                    // Logs mask use once per creation, labelled with the mask name.
                    AnalyticsTracker.getInstance().sendCustomEvent(SCREEN_SHARE_PHOTO, CATEGORY_ACTION, ACTION_USE_MASK, mLastSelectionMask.getName(), 1L);
                }
                // The save target is created up front so that the download task only has to test
                // and copy.
                mSaveFile = ContentProvider.createImageFile();

                // The Facebook SDK is initialized before the ShareDialog is built from this
                // activity.
                FacebookSdk.sdkInitialize(getApplicationContext());
                mFacebookShareDialog = new ShareDialog(this);

                mMeipaiApiImpl = MeipaiAPIFactory.createMeipaiApi(this, Settings.MEIPAI_APP_ID);

                findViewById(R.id.imgBtnBack).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                findViewById(R.id.imgBtnInstagram).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToInstagram(mFilePath);
                    }
                });

                findViewById(R.id.imgBtnTwitter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToTwitter(mFilePath);
                    }
                });

                findViewById(R.id.imgBtnMore).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disables More so the chooser cannot be launched twice. onResume enables
                        // it again when the user comes back.
                        v.setEnabled(false);
                        shareToApps(mFilePath);
                    }
                });

                findViewById(R.id.imgBtnDownload).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToDownload();
                    }
                });

                findViewById(R.id.imgBtnLine).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToLine(mFilePath);
                    }
                });

                findViewById(R.id.imgViewBanner).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mBannerLinkUrl != null) {
                            AnalyticsTracker.getInstance().sendCustomEvent(SCREEN_BANNER, CATEGORY_CLICK, ACTION_BANNER_SHARE, mBannerLinkUrl, 1L);

                            openWebBrowser(mBannerLinkUrl);
                        }
                    }
                });

                // The QZone, Weibo, Meipai, Facebook, Moment and WeChat buttons exist only in some
                // layouts, so each one is looked up and wired only when it is present.
                if (findViewById(R.id.imgBtnQzone) != null) {
                    findViewById(R.id.imgBtnQzone).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareToQZone(mFilePath);
                        }
                    });
                }

                if (findViewById(R.id.imgBtnWeibo) != null) {
                    findViewById(R.id.imgBtnWeibo).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareToWeibo(mFilePath);
                        }
                    });
                }

                if (findViewById(R.id.imgBtnMeipai) != null) {
                    findViewById(R.id.imgBtnMeipai).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareToMeipai(mFilePath);
                        }
                    });
                }

                if (findViewById(R.id.imgBtnFacebook) != null) {
                    findViewById(R.id.imgBtnFacebook).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareToFacebook(mFilePath);
                        }
                    });
                }

                if (findViewById(R.id.imgBtnMoment) != null) {
                    findViewById(R.id.imgBtnMoment).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareToWechat(mFilePath);
                        }
                    });
                }

                // The WeChat button is hidden. WeChat sharing is reached through imgBtnMoment
                // instead.
                if (findViewById(R.id.imgBtnWechat) != null) {
                    findViewById(R.id.imgBtnWechat).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opens the URL in whatever activity handles ACTION_VIEW. Any failure, such as no handler, is
     * silently ignored.
     */
    private void openWebBrowser(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads banner data for the share screen, sets its background colour and loads its image with
     * Glide, caching the transformed result on disk.
     */
    private void loadImageBanner() {
        NotificationData notiData = LineAppNotice.getBannerData(LineAppNotice.BANNER_SHARE_VIEW_ID);
        if (notiData != null) {
            String bannerImageUrl = notiData.getContentUrl();
            if (bannerImageUrl != null) {
                int bgColor = notiData.getBannerBgColor();
                ImageView bannerView = (ImageView) findViewById(R.id.imgViewBanner);
                bannerView.setBackgroundColor(bgColor);
                try {
                    Glide.with(this)
                            .load(bannerImageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(bannerView);
                } catch (NullPointerException e) {}
            }

            // The link is stored even when there is no image URL, so the banner can respond to
            // clicks without showing a picture.
            mBannerLinkUrl = notiData.getLinkUrl();
        }
    }

    @Override
    protected void onDestroy() {
        // Deletes the file first, then broadcasts a scan request for the now-missing path, then
        // removes its MediaStore row, so galleries stop listing it.
        if (mShareFile != null && mShareFile.exists()) {
            mShareFile.delete();
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mShareFile)));
            deleteFromDatabase(mShareFile);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-enables More, which its click handler disabled before opening the chooser.
        findViewById(R.id.imgBtnMore).setEnabled(true);
        if (mFilePath != null) {
            ImageView imageView = ((ImageView) findViewById(R.id.imageView));
            try {
                // Skips both the disk cache and the memory cache so the preview decodes the file
                // as it is now, not a cached image for the same path.
                Glide.with(this)
                        .load(mFilePath)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .fitCenter()
                        .into(imageView);
            } catch (NullPointerException e) {}
        }

        // The banner is reloaded on every resume, so banner data that changed meanwhile is picked
        // up.
        loadImageBanner();

        AnalyticsTracker.getInstance().sendScreen(SCREEN_SHARE_PHOTO);
    }

    /**
     * Decodes the whole file into a bitmap, wraps it as Facebook photo content and shows the share
     * dialog in automatic mode. If the dialog cannot show photo content, a toast appears instead.
     * An undecodable file makes decodeFile return null, which also leads to a toast.
     */
    private void shareToFacebook(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(SCREEN_SHARE_PHOTO, CATEGORY_ACTION, ACTION_SHARE_PHOTO, LABEL_FACEBOOK, 1L);
        if (mLastSelectionMask != null) {
            // The label is the target label, an underscore and the mask name. For a mask named
            // "bunny" it is LABEL_FACEBOOK followed by "_bunny".
            String label = String.format("%s_%s", LABEL_FACEBOOK, mLastSelectionMask.getName());
            AnalyticsTracker.getInstance().sendCustomEvent(SCREEN_SHARE_PHOTO, CATEGORY_SHARE_MASK, ACTION_SHARE_PHOTO, label, 1L);
        }

        File file = new File(Uri.parse(filePath).getPath());
        if (!file.exists()) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_IMAGE_FILE), Toast.LENGTH_SHORT).show();
        } else {
            Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (image != null) {
                SharePhoto sharePhoto = new SharePhoto.Builder()
                        .setBitmap(image)
                        .build();
                SharePhotoContent shareContent = new SharePhotoContent.Builder()
                        .addPhoto(sharePhoto)
                        .build();
                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    mFacebookShareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC);
                } else {
                    Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_FACEBOOK), Toast.LENGTH_SHORT).show();
                }
                image.recycle();
            } else {
                Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_IMAGE_FILE), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the tweet composer with the "#eggcamera" text and the image file URI. Unlike the
     * intent-based targets, no installed-app check is made here.
     */
    private void shareToTwitter(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(SCREEN_SHARE_PHOTO, CATEGORY_ACTION, ACTION_SHARE_PHOTO, LABEL_TWITTER, 1L);
        if (mLastSelectionMask != null) {
            String label = String.format("%s_%s", LABEL_TWITTER, mLastSelectionMask.getName());
            AnalyticsTracker.getInstance().sendCustomEvent(SCREEN_SHARE_PHOTO, CATEGORY_SHARE_MASK, ACTION_SHARE_PHOTO, label, 1L);
        }

        File file = new File(Uri.parse(filePath).getPath());
        if (!file.exists()) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_IMAGE_FILE), Toast.LENGTH_SHORT).show();
        } else {
            Uri myImageUri = Uri.fromFile(file);
            TweetComposer.Builder builder = new TweetComposer.Builder(this)
                    .text("#eggcamera")
                    .image(myImageUri);
            builder.show();
        }
    }

    private void shareToInstagram(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(SCREEN_SHARE_PHOTO, CATEGORY_ACTION, ACTION_SHARE_PHOTO, LABEL_INSTAGRAM, 1L);
        if (mLastSelectionMask != null) {
            String label = String.format("%s_%s", LABEL_INSTAGRAM, mLastSelectionMask.getName());
            AnalyticsTracker.getInstance().sendCustomEvent(SCREEN_SHARE_PHOTO, CATEGORY_SHARE_MASK, ACTION_SHARE_PHOTO, label, 1L);
        }

        // Checks the package first, then the file, then sends an explicit ACTION_SEND to that
        // package. If startActivity throws, the same not-found toast is shown.
        if (! PackageHelper.isPackageInstalled("com.instagram.android", this)) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_INSTAGRAM), Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(Uri.parse(filePath).getPath());
            if (!file.exists()) {
                Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_IMAGE_FILE), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    Uri myImageUri = Uri.fromFile(file);
                    Intent instagram = new Intent(android.content.Intent.ACTION_SEND);
                    instagram.setType("image/*");
                    instagram.putExtra(android.content.Intent.EXTRA_STREAM, myImageUri);
                    instagram.setPackage("com.instagram.android");
                    startActivity(instagram);
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_INSTAGRAM), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Shows a system chooser for any app that accepts the image. No existence check is made, and
     * the type is declared as image/png whatever the file holds.
     */
    private void shareToApps(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(SCREEN_SHARE_PHOTO, CATEGORY_ACTION, ACTION_SHARE_PHOTO, LABEL_OTHERS, 1L);
        if (mLastSelectionMask != null) {
            String label = String.format("%s_%s", LABEL_OTHERS, mLastSelectionMask.getName());
            AnalyticsTracker.getInstance().sendCustomEvent(SCREEN_SHARE_PHOTO, CATEGORY_SHARE_MASK, ACTION_SHARE_PHOTO, label, 1L);
        }

        File image = new File(filePath);
        Uri uri = Uri.fromFile(image);
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        // SINGLE_TOP is added so that, when the activity started from the share intent is already
        // at the top of its task, it is reused rather than launched again.
        share.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        share.setType("image/png");
        startActivity(Intent.createChooser(share, "Share To"));
    }

    /**
     * Runs on the UI thread. The instance monitor and the static lock are both held only while
     * logging and starting the task.
     */
    private synchronized void shareToDownload() {
        synchronized (mDownloadLockObj) {
            AnalyticsTracker.getInstance().sendEvent(SCREEN_SHARE_PHOTO, CATEGORY_ACTION, ACTION_SHARE_PHOTO, LABEL_DOWNLOAD, 1L);
            if (mLastSelectionMask != null) {
                String label = String.format("%s_%s", LABEL_DOWNLOAD, mLastSelectionMask.getName());
                AnalyticsTracker.getInstance().sendCustomEvent(SCREEN_SHARE_PHOTO, CATEGORY_SHARE_MASK, ACTION_SHARE_PHOTO, label, 1L);
            }

            new AsyncTask<Void, Void, Void>() {
                // Captured once in onPreExecute on the UI thread, so all three phases decide on
                // the same answer.
                private boolean mExists = false;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mExists = mSaveFile.exists();
                    if (! mExists) {
                        // The waiting overlay is shown only when a copy is actually going to run.
                        findViewById(R.id.waitingDialog).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    if (! mExists) {
                        // Copies the share file to the save file, then asks the media scanner to
                        // index the copy so it appears in galleries.
                        FileHelper.copyFile(mShareFile, mSaveFile);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mSaveFile)));
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // The first save hides the overlay and reports success. A later tap finds the
                    // file already there and reports that instead.
                    if (!mExists) {
                        findViewById(R.id.waitingDialog).setVisibility(View.GONE);
                        Toast.makeText(ImageShareActivity.this, getString(R.string.EGG_SHARE_IMAGE_SAVED), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ImageShareActivity.this, getString(R.string.EGG_SHARE_IMAGE_SAVED_ALREADY), Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }
    }

    private void shareToLine(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(SCREEN_SHARE_PHOTO, CATEGORY_ACTION, ACTION_SHARE_PHOTO, LABEL_LINE, 1L);
        if (mLastSelectionMask != null) {
            String label = String.format("%s_%s", LABEL_LINE, mLastSelectionMask.getName());
            AnalyticsTracker.getInstance().sendCustomEvent(SCREEN_SHARE_PHOTO, CATEGORY_SHARE_MASK, ACTION_SHARE_PHOTO, label, 1L);
        }

        try {
            Intent intent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/image/" + filePath));
            if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL).size() <= 0) {
                Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_LINE), Toast.LENGTH_SHORT).show();
            } else {
                startActivity(intent);
            }
        } catch (Exception ex) {
        }
    }

    private void shareToMeipai(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(SCREEN_SHARE_PHOTO, CATEGORY_ACTION, ACTION_SHARE_PHOTO, LABEL_MEIPAI, 1L);
        if (mLastSelectionMask != null) {
            String label = String.format("%s_%s", LABEL_MEIPAI, mLastSelectionMask.getName());
            AnalyticsTracker.getInstance().sendCustomEvent(SCREEN_SHARE_PHOTO, CATEGORY_SHARE_MASK, ACTION_SHARE_PHOTO, label, 1L);
        }

        // If the app is missing, its download page from resources is opened in the browser
        // instead.
        if (mMeipaiApiImpl.isMeipaiAppInstalled()) {
            MeipaiMessage message = new MeipaiMessage();
            MeipaiImageObject imageObject = new MeipaiImageObject();
            imageObject.imagePath = filePath;
            message.setMediaObject(imageObject);
            MeipaiSendMessageRequest request = new MeipaiSendMessageRequest();
            request.setMessage(message);
            // The transaction id is the current time in milliseconds, so requests sent in
            // different milliseconds carry different ids.
            request.setTransaction(String.valueOf(System.currentTimeMillis()));
            request.setScene(1);
            mMeipaiApiImpl.sendRequest(this, request);
        } else {
            openWebBrowser(getString(R.string.meipai_download_url));
        }
    }

    /**
     * Same pattern as Instagram: installed check, then file check, then an explicit ACTION_SEND.
     * This target does not send the mask event.
     */
    private void shareToQZone(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(SCREEN_SHARE_PHOTO, CATEGORY_ACTION, ACTION_SHARE_PHOTO, LABEL_QZONE, 1L);
        if (! PackageHelper.isPackageInstalled("com.qzone", this)) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_QZONE), Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(Uri.parse(filePath).getPath());
            if (!file.exists()) {
                Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_IMAGE_FILE), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    Uri ImageUri = Uri.fromFile(file);
                    Intent qzone = new Intent(android.content.Intent.ACTION_SEND);
                    qzone.setType("image/*");
                    qzone.putExtra(android.content.Intent.EXTRA_STREAM, ImageUri);
                    qzone.setPackage("com.qzone");
                    startActivity(qzone);
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_QZONE), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void shareToWeibo(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(SCREEN_SHARE_PHOTO, CATEGORY_ACTION, ACTION_SHARE_PHOTO, LABEL_WEIBO, 1L);
        if (! PackageHelper.isPackageInstalled("com.sina.weibo", this)) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_WEIBO), Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(Uri.parse(filePath).getPath());
            if (!file.exists()) {
                Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_IMAGE_FILE), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    Uri ImageUri = Uri.fromFile(file);
                    Intent weibo = new Intent(android.content.Intent.ACTION_SEND);
                    weibo.setType("image/*");
                    weibo.putExtra(android.content.Intent.EXTRA_STREAM, ImageUri);
                    weibo.setPackage("com.sina.weibo");
                    // setFlags replaces all flags with NEW_TASK. Only this target starts its share
                    // activity in a new task.
                    weibo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(weibo);
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_WEIBO), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Same explicit-send pattern, aimed at the WeChat package. It is reached from the Moment
     * button.
     */
    private void shareToWechat(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(SCREEN_SHARE_PHOTO, CATEGORY_ACTION, ACTION_SHARE_PHOTO, LABEL_WECHAT, 1L);
        if (! PackageHelper.isPackageInstalled("com.tencent.mm", this)) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_WECHAT), Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(Uri.parse(filePath).getPath());
            if (!file.exists()) {
                Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_IMAGE_FILE), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    Uri ImageUri = Uri.fromFile(file);
                    Intent wechat = new Intent(android.content.Intent.ACTION_SEND);
                    wechat.setType("image/*");
                    wechat.putExtra(android.content.Intent.EXTRA_STREAM, ImageUri);
                    wechat.setPackage("com.tencent.mm");
                    startActivity(wechat);
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_WECHAT), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Removes the MediaStore row whose DATA column is the path. Exceptions are ignored because the
     * file itself is already deleted.
     */
    private void deleteFromDatabase(File file) {
        try {
            Uri contentUri = MediaStore.Images.Media.getContentUri("external");
            ContentResolver resolver = this.getContentResolver();
            // The path is bound as a selection argument, so it is matched exactly against DATA and
            // not read as SQL. For example, "/sdcard/a.png" removes rows whose DATA is exactly
            // that string.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + " = ?", new String[] { file.getPath() });
        } catch (Exception e) {}
    }
}
