/*
 * Previews a recorded video and lets the user confirm or reject it. onCreate reads the path from
 * EXTRA_VIDEO_FILE_PATH, finishing at once if it is absent, and wires the back, confirm and banner
 * clicks. The back button and the system back key both set RESULT_CANCELED, while confirm sets
 * RESULT_OK. Each onResume restarts looping playback and reloads an optional share banner; the
 * link it stores in mBannerLinkUrl is what a banner tap opens.
 */
package com.linecorp.egg;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.linecorp.egg.analytics.AnalyticsTracker;
import com.linecorp.egg.lan.LineAppNotice;

import jp.naver.common.android.notice.notification.model.NotificationData;

import static com.linecorp.egg.analytics.BaseTracker.ACTION_BANNER_SHARE;
import static com.linecorp.egg.analytics.BaseTracker.CATEGORY_CLICK;
import static com.linecorp.egg.analytics.BaseTracker.SCREEN_BANNER;
import static com.linecorp.egg.analytics.BaseTracker.SCREEN_VIDEO_PROFILE_SHARE;

public class VideoProfileConfirmActivity extends AppCompatActivity {
    /**
     * Intent extra key for the path of the video to preview; without it the activity finishes
     * immediately.
     */
    public static final String EXTRA_VIDEO_FILE_PATH = "EXTRA_VIDEO_FILE_PATH";

    private String mFilePath;
    /**
     * Stays null until loadImageBanner finds banner data with a link, so taps on the banner before
     * then do nothing.
     */
    private String mBannerLinkUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_profile_confirm);

        findViewById(R.id.txtViewShare).setVisibility(View.GONE);

        mFilePath = getIntent().getStringExtra(EXTRA_VIDEO_FILE_PATH);
        if(mFilePath == null) {
            finish();
            return;
        }

        findViewById(R.id.imgViewBanner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mBannerLinkUrl != null) {
                    openWebBrowser(mBannerLinkUrl);
                }
            }
        });

        findViewById(R.id.imgBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.imgBtnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mFilePath != null) {
            // Playback is set up on every resume, and the prepared listener makes the player loop
            // the clip.
            VideoView mVideoView = (VideoView) findViewById(R.id.videoView);
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });

            mVideoView.setVideoPath(mFilePath);
            // This turns off click sounds for the view, not the video's audio track.
            mVideoView.setSoundEffectsEnabled(false);
            mVideoView.start();
        }

        // Reloading on each resume also refreshes mBannerLinkUrl from the current banner data.
        loadImageBanner();

        AnalyticsTracker.getInstance().sendScreen(SCREEN_VIDEO_PROFILE_SHARE);
    }

    private void openWebBrowser(String linkUrl) {
        try {
            // The tap is logged with the link as label before the view intent is sent. Any
            // exception, such as no activity able to handle the URL, is swallowed, so the tap then
            // does nothing visible.
            AnalyticsTracker.getInstance().sendCustomEvent(SCREEN_BANNER, CATEGORY_CLICK, ACTION_BANNER_SHARE, linkUrl, 1L);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    private void loadImageBanner() {
        // Without banner data there is no background, image or link. Banner data without an image
        // URL can still supply the link.
        NotificationData notiData = LineAppNotice.getBannerData(LineAppNotice.BANNER_SHARE_VIEW_ID);
        if(notiData != null) {
            String imgUrl = notiData.getContentUrl();
            if(imgUrl != null) {
                int bgColor = notiData.getBannerBgColor();

                ImageView imgViewBanner = (ImageView)findViewById(R.id.imgViewBanner);

                imgViewBanner.setBackgroundColor(bgColor);

                try {
                    // RESULT caches the final decoded image on disk rather than the downloaded
                    // source.
                    Glide.with(this).load(imgUrl)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(imgViewBanner);
                } catch (NullPointerException e) {
                    // Banner image is optional; a failed load is ignored
                }
            }

            mBannerLinkUrl = notiData.getLinkUrl();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key reports a cancel, the same as the back button.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
