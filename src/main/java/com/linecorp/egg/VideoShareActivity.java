/*
 * Shows a recorded video on a looping preview and lets the user share it to one of several apps,
 * save a copy, or follow a promotional banner. onCreate reads the video path from the launching
 * intent and finishes at once if the path is missing or the file does not exist. Otherwise it
 * initialises the sharing SDKs and wires each button to a shareTo method; they all receive the
 * same path. Each share method logs an analytics event, checks what it needs, and then launches an
 * intent or SDK call, reporting problems with a toast. onResume restarts the preview and reloads
 * the banner each time, and onDestroy deletes the shared video and removes its media-store entry.
 */
package com.linecorp.egg;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.linecorp.egg.analytics.AnalyticsTracker;
import com.linecorp.egg.core.ContentProvider;
import com.linecorp.egg.core.net.FileHelper;
import com.linecorp.egg.dialog.AlertDialogFragment;
import com.linecorp.egg.lan.LineAppNotice;
import com.linecorp.egg.model.Mask;
import com.linecorp.egg.sys.PackageHelper;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiMessage;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiVideoObject;
import com.meitu.meipaimv.sdk.openapi.MeipaiAPIFactory;
import com.meitu.meipaimv.sdk.openapi.MeipaiApiImpl;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.File;
import java.util.List;

import jp.naver.common.android.notice.notification.model.NotificationData;

import static com.linecorp.egg.analytics.BaseTracker.ACTION_BANNER_SHARE;
import static com.linecorp.egg.analytics.BaseTracker.ACTION_SHARE_VIDEO;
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
import static com.linecorp.egg.analytics.BaseTracker.SCREEN_SHARE_VIDEO;

public class VideoShareActivity extends BaseActivity {

    /**
     * Intent extra key for the path of the video to share; onCreate finishes the activity when it
     * is absent.
     */
    public static final String EXTRA_VIDEO_FILE_PATH = "EXTRA_VIDEO_FILE_PATH";
    /**
     * Intent extra key for an optional parcelable Mask; when present, its name is appended to the
     * mask-specific share analytics labels.
     */
    public static final String EXTRA_LAST_SELECTION_MASK = "EXTRA_LAST_SELECTION_MASK";
    /**
     * Static, so every instance of this activity shares this one lock when it starts a save.
     */
    private static final Object mDownloadLockObj = new Object();

    /**
     * Path taken from the intent and passed unchanged to every share method.
     */
    private String mFilePath;
    /**
     * Destination of the Save button, set once in onCreate. Whether it exists when Save is pressed
     * decides whether a save copies the video or only reports it as already saved.
     */
    private File mSaveFile;
    /**
     * The incoming video itself; it is the copy source for saving and is deleted in onDestroy.
     */
    private File mShareFile;
    /**
     * Stays null when the intent carries no mask; every use is guarded by a null check.
     */
    private Mask mLastSelectionMask;
    /**
     * Set from the banner data in loadImageBanner; the banner click does nothing while it is null.
     */
    private String mBannerLinkUrl;
    /**
     * Built once in onCreate and reused for every Facebook share.
     */
    private ShareDialog mFacebookShareDialog;
    /**
     * Created in onCreate with the app id from Settings; shareToMeipai uses it both to test for
     * the app and to send the request.
     */
    private MeipaiApiImpl mMeipaiApiImpl;

    /**
     * Fabric is started with the Twitter credentials before any early exit. The two early returns
     * leave mSaveFile, the Facebook dialog and the Meipai API null and attach no listeners.
     * Because calling finish() in onCreate goes straight to onDestroy without onResume, those null
     * fields are never used.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_share);

        // The Twitter kit has to be registered with Fabric before shareToTwitter can use
        // TweetComposer.
        TwitterAuthConfig authConfig = new TwitterAuthConfig(
                getString(R.string.twitter_key), getString(R.string.twitter_secret));
        Fabric.with(this, new Twitter(authConfig));

        // A missing extra and a path to a nonexistent file both end the activity immediately.
        mFilePath = getIntent().getStringExtra(EXTRA_VIDEO_FILE_PATH);
        if (mFilePath == null) {
            finish();
            return;
        }

        mShareFile = new File(mFilePath);
        if (!mShareFile.exists()) {
            finish();
            return;
        }

        // The mask extra may be absent; the usage event is sent only when it is present, with the
        // mask name as the label.
        mLastSelectionMask = getIntent().getParcelableExtra(EXTRA_LAST_SELECTION_MASK);
        if (mLastSelectionMask != null) {
            // send custom event
            AnalyticsTracker.getInstance()
                    .sendCustomEvent(SCREEN_SHARE_VIDEO,
                            CATEGORY_ACTION, ACTION_USE_MASK, mLastSelectionMask.getName(), 1L);
        }

        mSaveFile = ContentProvider.createVideoFile();

        // The SDK is initialised before the ShareDialog is constructed against this activity.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mFacebookShareDialog = new ShareDialog(this);
        mMeipaiApiImpl = MeipaiAPIFactory.createMeipaiApi(this, Settings.MEIPAI_APP_ID);

        findViewById(R.id.imgBtnBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        findViewById(R.id.imgBtnInstagram).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                shareToInstagram(mFilePath);
            }
        });
        findViewById(R.id.imgBtnTwitter).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                shareToTwitter(mFilePath);
            }
        });
        findViewById(R.id.imgBtnMore).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // for prevent more double click
                v.setEnabled(false);
                // The button stays disabled until onResume re-enables it, that is, until the user
                // comes back from the app chooser.
                shareToApps(mFilePath);
            }
        });
        findViewById(R.id.imgBtnDownload).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                shareToDownload();
            }
        });
        findViewById(R.id.imgBtnLine).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                shareToLine(mFilePath);
            }
        });
        findViewById(R.id.imgViewBanner).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The link is only known after loadImageBanner has found banner data; the click is
                // logged with the URL as its label before the browser opens.
                if (mBannerLinkUrl != null) {
                    AnalyticsTracker.getInstance()
                            .sendCustomEvent(SCREEN_BANNER, CATEGORY_CLICK, ACTION_BANNER_SHARE, mBannerLinkUrl, 1L);
                    openWebBrowser(mBannerLinkUrl);
                }
            }
        });

        // Each of the following buttons may be absent from the inflated layout, so a listener is
        // attached only when findViewById finds the view.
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

        if (findViewById(R.id.imgBtnWechat) != null) {
            findViewById(R.id.imgBtnWechat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareToWechat(mFilePath);
                }
            });
        }

        // When present, this button is hidden and never gets a listener.
        if (findViewById(R.id.imgBtnMoment) != null) {
            findViewById(R.id.imgBtnMoment).setVisibility(View.GONE);
        }
    }

    /**
     * Any failure to parse or start the viewer, such as no app handling the URL, is silently
     * ignored, so a bad link simply does nothing.
     */
    private void openWebBrowser(String url) {
        try {
            final Intent ivLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(ivLink);
        } catch (Exception e) {

        }
    }

    /**
     * Runs from every onResume, so the banner is refreshed each time the screen comes back. The
     * link URL is stored even when there is no image URL, so the banner can be clickable without
     * an image.
     */
    private void loadImageBanner() {
        final NotificationData notiData = LineAppNotice.getBannerData(LineAppNotice.BANNER_SHARE_VIEW_ID);
        if (null != notiData) {

            final String bannerImageUrl = notiData.getContentUrl();
            if (null != bannerImageUrl) {
                // The background colour is applied before the image load, so it shows while Glide
                // fetches. RESULT caches the transformed image rather than the original download,
                // and a NullPointerException from the load is swallowed.
                final int bgColor = notiData.getBannerBgColor();
                ImageView bannerView = (ImageView) findViewById(R.id.imgViewBanner);
                bannerView.setBackgroundColor(bgColor);
                try {
                    Glide.with(this)
                            .load(bannerImageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(bannerView);
                } catch (final NullPointerException e) {
                }
            }
            mBannerLinkUrl = notiData.getLinkUrl();
        }
    }

    /**
     * Runs even when onCreate finished early, hence the null check. The file is deleted first,
     * then a media scan broadcast for its URI lets the scanner see it is gone, and finally any
     * MediaStore row with a matching path is removed.
     */
    @Override
    protected void onDestroy() {
        if (mShareFile != null && mShareFile.exists()) {
            mShareFile.delete();
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .fromFile(mShareFile)));
            deleteFromDatabase(mShareFile);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Undoes the double-click guard set by the More button's listener.
        findViewById(R.id.imgBtnMore).setEnabled(true);

        if (mFilePath != null) {
            VideoView videoView = (VideoView) findViewById(R.id.videoView);
            // Looping is switched on in the prepared callback, where the MediaPlayer instance is
            // handed over.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });
            // Setting the path and calling start on every resume restarts the preview after
            // onPause paused it.
            videoView.setVideoPath(mFilePath);
            /** disable view sound effects */
            videoView.setSoundEffectsEnabled(false);
            videoView.start();
        }

        loadImageBanner();
        AnalyticsTracker.getInstance().sendScreen(SCREEN_SHARE_VIDEO);
    }

    /**
     * Pauses the preview while the activity is not in front; onResume sets the path and starts it
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.pause();
    }

    /**
     * Logs the generic share event, then a mask-specific one whose label joins the service label
     * and mask name with an underscore. For a mask named "bunny" the label is LABEL_FACEBOOK
     * followed by "_bunny". The whole body sits in one try, so any exception from the checks or
     * the SDK becomes the generic failure toast.
     */
    private void shareToFacebook(String filePath) {
        try {
            AnalyticsTracker.getInstance().sendEvent(
                    SCREEN_SHARE_VIDEO,
                    CATEGORY_ACTION, ACTION_SHARE_VIDEO, LABEL_FACEBOOK, 1L);
            // send custom event
            if (mLastSelectionMask != null) {
                String label = String.format("%s_%s", LABEL_FACEBOOK, mLastSelectionMask.getName());
                AnalyticsTracker.getInstance()
                        .sendCustomEvent(SCREEN_SHARE_VIDEO,
                                CATEGORY_SHARE_MASK, ACTION_SHARE_VIDEO, label, 1L);
            }

            File file = new File(Uri.parse(filePath).getPath());

            if (!file.exists()) {
                Toast.makeText(
                        this, getString(R.string.EGG_SHARE_NOT_FOUND_VIDEO),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            Uri vedioUrl = Uri.fromFile(file);
            ShareVideo shareVideo = new ShareVideo.Builder()
                    .setLocalUrl(vedioUrl)
                    .build();
            ShareVideoContent shareContent = new ShareVideoContent.Builder()
                    .setVideo(shareVideo)
                    .build();
            // canShow reports whether the dialog can present video content on this device;
            // AUTOMATIC lets the SDK choose how to present it.
            if (ShareDialog.canShow(ShareVideoContent.class)) {
                mFacebookShareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC);
            } else {
                Toast.makeText(
                        this, getString(R.string.EGG_SHARE_NOT_FOUND_FACEBOOK),
                        Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Toast.makeText(
                    this, getString(R.string.EGG_SHARE_VIDEO_FAIL),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same logging as the other share methods, then two guards in order: the app must be
     * installed, and then the file must exist. Each failure shows its own toast and returns before
     * any intent is built.
     */
    private void shareToInstagram(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(
                SCREEN_SHARE_VIDEO, CATEGORY_ACTION, ACTION_SHARE_VIDEO, LABEL_INSTAGRAM, 1L);
        // send custom event
        if (mLastSelectionMask != null) {
            String label = String.format("%s_%s", LABEL_INSTAGRAM, mLastSelectionMask.getName());
            AnalyticsTracker.getInstance()
                    .sendCustomEvent(SCREEN_SHARE_VIDEO,
                            CATEGORY_SHARE_MASK, ACTION_SHARE_VIDEO, label, 1L);
        }

        if (!PackageHelper.isPackageInstalled("com.instagram.android", this)) {
            Toast.makeText(
                    this, getString(R.string.EGG_SHARE_NOT_FOUND_INSTAGRAM),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(Uri.parse(filePath).getPath());

        if (!file.exists()) {
            Toast.makeText(
                    this, getString(R.string.EGG_SHARE_NOT_FOUND_IMAGE_FILE),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Uri vedioUrl = Uri.fromFile(file);
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, vedioUrl);
            // Restricting the intent to one package skips the chooser. If that package has no
            // matching activity, startActivity throws and the catch shows the not-installed toast.
            intent.setPackage("com.instagram.android");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(
                    this, getString(R.string.EGG_SHARE_NOT_FOUND_INSTAGRAM),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike most targets, it checks for no installed app. TweetComposer.Builder receives a
     * hashtag text and the file URI, and show() hands them to the composer.
     */
    private void shareToTwitter(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(
                SCREEN_SHARE_VIDEO, CATEGORY_ACTION, ACTION_SHARE_VIDEO, LABEL_TWITTER, 1L);
        // send custom event
        if (mLastSelectionMask != null) {
            String label = String.format("%s_%s", LABEL_TWITTER, mLastSelectionMask.getName());
            AnalyticsTracker.getInstance()
                    .sendCustomEvent(SCREEN_SHARE_VIDEO,
                            CATEGORY_SHARE_MASK, ACTION_SHARE_VIDEO, label, 1L);
        }

        File file = new File(Uri.parse(filePath).getPath());

        if (!file.exists()) {
            Toast.makeText(
                    this, getString(R.string.EGG_SHARE_NOT_FOUND_IMAGE_FILE),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Uri myImageUri = Uri.fromFile(file);
        final TweetComposer.Builder builder = new TweetComposer.Builder(this)
                .text("#eggcamera")
                .image(myImageUri);
        builder.show();
    }

    /**
     * Lets the user pick any app that accepts video/mp4 through the system chooser. This method
     * does not check that the file exists, and it builds the File from the raw path without
     * Uri.parse.
     */
    private void shareToApps(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(
                SCREEN_SHARE_VIDEO, CATEGORY_ACTION, ACTION_SHARE_VIDEO, LABEL_OTHERS, 1L);
        // send custom event
        if (mLastSelectionMask != null) {
            String label = String.format("%s_%s", LABEL_OTHERS, mLastSelectionMask.getName());
            AnalyticsTracker.getInstance()
                    .sendCustomEvent(SCREEN_SHARE_VIDEO,
                            CATEGORY_SHARE_MASK, ACTION_SHARE_VIDEO, label, 1L);

        }
        File video = new File(filePath);
        Uri uri = Uri.fromFile(video);
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/mp4");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, "Share To"));
    }

    /**
     * Holds both this instance's monitor and the shared static lock while logging and starting the
     * task. The task checks mSaveFile on the UI thread in onPreExecute and keeps the answer, so
     * that one answer drives both the background copy and the final toast. On the first press the
     * file is missing, so the spinner shows, the video is copied and scanned, and the "saved"
     * toast appears. On a later press after the copy, nothing is copied and the "saved already"
     * toast appears.
     */
    private synchronized void shareToDownload() {
        synchronized (mDownloadLockObj) {
            AnalyticsTracker.getInstance().sendEvent(
                    SCREEN_SHARE_VIDEO, CATEGORY_ACTION, ACTION_SHARE_VIDEO, LABEL_DOWNLOAD,
                    1L);
            // send custom event
            if (mLastSelectionMask != null) {
                String label = String.format("%s_%s", LABEL_DOWNLOAD, mLastSelectionMask.getName());
                AnalyticsTracker.getInstance()
                        .sendCustomEvent(SCREEN_SHARE_VIDEO,
                                CATEGORY_SHARE_MASK, ACTION_SHARE_VIDEO, label, 1L);
            }

            new AsyncTask<Void, Void, Void>() {

                // Captured in onPreExecute before the background work starts, and read by all
                // three callbacks.
                private boolean mExists = false;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    mExists = mSaveFile.exists();
                    if (!mExists) {
                        findViewById(R.id.waitingDialog).setVisibility(View.VISIBLE);
                    }
                };

                @Override
                protected Void doInBackground(Void... params) {

                    if (!mExists) {
                        // The broadcast after the copy asks the media scanner to index the new
                        // file so other apps can see it.
                        FileHelper.copyFile(mShareFile, mSaveFile);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                android.net.Uri.fromFile(mSaveFile)));
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (!mExists) {
                        findViewById(R.id.waitingDialog).setVisibility(View.GONE);
                        Toast.makeText(VideoShareActivity.this,
                                getString(R.string.EGG_SHARE_VIDEO_SAVED),
                                Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(VideoShareActivity.this,
                                getString(R.string.EGG_SHARE_VIDEO_SAVED_ALREADY),
                                Toast.LENGTH_SHORT)
                                .show();
                    }

                }
            }
                    .execute();

        }
    }

    /**
     * Broadcasts a media scan for the shared file first, then targets one chat-selection activity
     * of the jp.naver.line.android package by ComponentName. queryIntentActivities with MATCH_ALL
     * checks that the component resolves, so a missing app gets the not-found toast instead of an
     * exception. Any other exception gives the generic failure toast.
     */
    private void shareToLine(String filePath) {
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mShareFile)));
        AnalyticsTracker.getInstance().sendEvent(
                SCREEN_SHARE_VIDEO, CATEGORY_ACTION, ACTION_SHARE_VIDEO, LABEL_LINE, 1L);
        // send custom event
        if (mLastSelectionMask != null) {
            String label = String.format("%s_%s", LABEL_LINE, mLastSelectionMask.getName());
            AnalyticsTracker.getInstance()
                    .sendCustomEvent(SCREEN_SHARE_VIDEO,
                            CATEGORY_SHARE_MASK, ACTION_SHARE_VIDEO, label, 1L);

        }
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
            intent.setComponent(new ComponentName(
                    "jp.naver.line.android",
                    "jp.naver.line.android.activity.selectchat.SelectChatActivity"));

            List<ResolveInfo> apps = getPackageManager().queryIntentActivities(
                    intent, PackageManager.MATCH_ALL);
            if (apps.size() <= 0) {
                Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_LINE),
                        Toast.LENGTH_SHORT).show();
            } else {
                startActivity(intent);
            }
        } catch (Exception e) {
            Toast.makeText(
                    this, getString(R.string.EGG_SHARE_VIDEO_FAIL),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Uses the Meipai SDK rather than an intent. The request carries the raw path, a transaction
     * id made from the current time in milliseconds as a decimal string, and scene 0. When the app
     * is not installed, a download page taken from a string resource opens in the browser instead.
     */
    private void shareToMeipai(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(
                SCREEN_SHARE_VIDEO, CATEGORY_ACTION, ACTION_SHARE_VIDEO, LABEL_MEIPAI, 1L);
        if (mLastSelectionMask != null) {
            String label = String.format("%s_%s", LABEL_MEIPAI, mLastSelectionMask.getName());
            AnalyticsTracker.getInstance()
                    .sendCustomEvent(SCREEN_SHARE_VIDEO,
                            CATEGORY_SHARE_MASK, ACTION_SHARE_VIDEO, label, 1L);
        }

        if (mMeipaiApiImpl.isMeipaiAppInstalled()) {
            MeipaiMessage msg = new MeipaiMessage();

            MeipaiVideoObject videoObject = new MeipaiVideoObject();
            videoObject.videoPath = filePath;

            msg.setMediaObject(videoObject);

            MeipaiSendMessageRequest req = new MeipaiSendMessageRequest();
            req.setMessage(msg);
            req.setTransaction(String.valueOf(System.currentTimeMillis()));
            req.setScene(0);

            mMeipaiApiImpl.sendRequest(this, req);
        } else {
            openWebBrowser(getString(R.string.meipai_download_url));
        }
    }

    /**
     * Follows the same install, file and explicit-package steps as shareToInstagram but sends no
     * mask-specific analytics event. An unresolvable intent lands in the catch and shows the
     * not-found toast.
     */
    private void shareToQZone(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(
                SCREEN_SHARE_VIDEO, CATEGORY_ACTION, ACTION_SHARE_VIDEO, LABEL_QZONE, 1L);

        if (!PackageHelper.isPackageInstalled("com.qzone", this)) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_QZONE),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(Uri.parse(filePath).getPath());

        if (!file.exists()) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_IMAGE_FILE),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Uri vedioUrl = Uri.fromFile(file);
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, vedioUrl);
            intent.setPackage("com.qzone");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_QZONE),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs the event and broadcasts a media scan for the shared file before any check, so the scan
     * happens even when the app is missing. After both checks pass, a confirmation dialog is
     * shown. The send intent to the package starts only when the user taps OK, and a failure there
     * shows the not-found toast.
     */
    private void shareToWeibo(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(
                SCREEN_SHARE_VIDEO, CATEGORY_ACTION, ACTION_SHARE_VIDEO, LABEL_WEIBO, 1L);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mShareFile)));
        if (!PackageHelper.isPackageInstalled("com.sina.weibo", this)) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_WEIBO),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(Uri.parse(filePath).getPath());

        if (!file.exists()) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_IMAGE_FILE),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialogFragment dialog = new AlertDialogFragment()
                .setTitle(getString(R.string.EGG_SHARE_TITLE))
                .setMessage(getString(R.string.EGG_SHARE_WEIBO_VIDEO))
                .setPositiveButton(getString(R.string.EGG_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.setPackage("com.sina.weibo");
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(VideoShareActivity.this,
                                    getString(R.string.EGG_SHARE_NOT_FOUND_WEIBO), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
        dialog.show(getSupportFragmentManager());
    }

    /**
     * Applies the install and file checks of the other targets, then addresses one explicit
     * activity inside the package by ComponentName, so no chooser appears. A failure to start it
     * shows the not-installed toast.
     */
    private void shareToWechat(String filePath) {
        AnalyticsTracker.getInstance().sendEvent(
                SCREEN_SHARE_VIDEO, CATEGORY_ACTION, ACTION_SHARE_VIDEO, LABEL_WECHAT, 1L);

        if (!PackageHelper.isPackageInstalled("com.tencent.mm", this)) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_WECHAT),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(Uri.parse(filePath).getPath());

        if (!file.exists()) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_IMAGE_FILE),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Uri vedioUrl = Uri.fromFile(file);
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, vedioUrl);
            intent.setComponent(new ComponentName(
                    "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.EGG_SHARE_NOT_FOUND_WECHAT),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Removes the MediaStore video rows on the external volume whose DATA column equals the file's
     * path. The path is bound as a selection argument rather than concatenated into the query. Any
     * exception is swallowed; the only caller is onDestroy.
     */
    private void deleteFromDatabase(File file) {
        try {
            Uri uri = MediaStore.Video.Media.getContentUri("external");
            ContentResolver resolver = getContentResolver();
            resolver.delete(uri, MediaStore.Video.Media.DATA + " = ?", new String[] {
                    file.getPath()
            });
        } catch (Exception e) {

        }
    }

}
