/*
 * Builds the about screen: it shows the app version and wires each menu row either to a board
 * screen from LineAppNotice or to openWebBrowser, which logs a click event and hands the URI to
 * the system. Each onResume sends the screen analytics event and reloads the banner.
 * loadImageBanner stores the banner's link in mBannerLinkUrl, and the banner's click listener
 * opens that link.
 */
package com.linecorp.egg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.linecorp.egg.analytics.AnalyticsTracker;
import com.linecorp.egg.lan.LineAppNotice;

import jp.naver.common.android.notice.notification.model.NotificationData;

import static com.linecorp.egg.analytics.BaseTracker.ACTION_BANNER_ABOUT;
import static com.linecorp.egg.analytics.BaseTracker.CATEGORY_CLICK;
import static com.linecorp.egg.analytics.BaseTracker.SCREEN_ABOUT;
import static com.linecorp.egg.analytics.BaseTracker.SCREEN_BANNER;

public class AboutActivity extends BaseActivity {
    /**
     * Stays null until banner data is loaded, and the banner click does nothing while it is null;
     * if later banner data is missing, the old value is kept.
     */
    private String mBannerLinkUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        final TextView txtViewVersion = (TextView) findViewById(R.id.txtViewVersion);
        // With the version name 3.0.0 this shows "version 3.0.0".
        txtViewVersion.setText(String.format("version %s", BuildConfig.VERSION_NAME));

        findViewById(R.id.imgBtnClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.menuNotice).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LineAppNotice.showNoticeBoardActivity(getString(R.string.EGG_ABOUT_MENU_NOTICE));
            }
        });

        findViewById(R.id.menuFaq).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LineAppNotice.showHelpBoardActivity(getString(R.string.EGG_ABOUT_MENU_FAQ));
            }
        });

        findViewById(R.id.menuPrivecyPolicy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openWebBrowser("https://terms.app.example/rules");
            }
        });

        findViewById(R.id.menuTerm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LineAppNotice.showTermsBoardActivity(getString(R.string.EGG_ABOUT_TOU));
            }
        });

        findViewById(R.id.menuSupport).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openWebBrowser("https://contact.app.example/serviceId/11584");
            }
        });

        findViewById(R.id.menuPartnership).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openWebBrowser("http://partner.app.example");
            }
        });

        findViewById(R.id.menuLicense).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LineAppNotice.showOpenSourceBoardActivity(getString(R.string.EGG_ABOUT_MENU_OPEN_SOURCE));
            }
        });

        findViewById(R.id.menuEvaluation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the app's store page through the market scheme; the update row below opens
                // the same URI.
                openWebBrowser("market://details?id=com.linecorp.egg");
            }
        });

        findViewById(R.id.menuUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebBrowser("market://details?id=com.linecorp.egg");
            }
        });

        findViewById(R.id.imgViewBanner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against taps before any banner data has arrived.
                if(mBannerLinkUrl != null) {
                    openWebBrowser(mBannerLinkUrl);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Sends Analytics
        AnalyticsTracker.getInstance().sendScreen(SCREEN_ABOUT);
        // Called on every resume rather than once in onCreate, so banner data that changes while
        // the screen is in the background shows up on return.
        loadImageBanner();
    }

    private void loadImageBanner() {
        // Returns null when there is no banner for the about view, and then the view and the
        // stored link stay as they were.
        NotificationData notiData = LineAppNotice.getBannerData(LineAppNotice.BANNER_ABOUT_VIEW_ID);

        if(notiData != null) {
            final String bannerImageUrl = notiData.getContentUrl();
            // Without an image URL the view gets no colour or image, but the link below is still
            // stored.
            if(bannerImageUrl != null) {
                int color = notiData.getBannerBgColor();

                ImageView BannerView = (ImageView) findViewById(R.id.imgViewBanner);
                // The background colour fills the view while Glide fetches the image, and it stays
                // visible if the fetch fails.
                BannerView.setBackgroundColor(color);
                try {

                    // RESULT caches the decoded and resized image on disk, so later resumes can
                    // show it without downloading it again.
                    Glide.with(this)
                            .load(bannerImageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(BannerView);

                } catch (NullPointerException e) {
                }
            }

            // Replaced on every load, so a banner without a link sets this back to null and banner
            // taps are then ignored.
            mBannerLinkUrl = notiData.getLinkUrl();
        }
    }

    /**
     * Every caller, not only the banner, logs the same banner click event with the URL as its
     * label before the view intent is sent. Any exception, such as no installed app handling a
     * market URI, is swallowed, so the screen just stays as it was.
     */
    private void openWebBrowser(String url) {
        try {
            AnalyticsTracker.getInstance().sendCustomEvent(SCREEN_BANNER, CATEGORY_CLICK, ACTION_BANNER_ABOUT, url, 1L);
            Intent webBrowserIntent  = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(webBrowserIntent);
        } catch (Exception e) {
        }
    }
}
