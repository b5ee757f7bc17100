/*
 * Stand-in for the Twitter kit's tweet composer (not served by any registry): the builder shares
 * the text and image with the Twitter app when it is installed, else opens the web page for a new
 * tweet.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class TweetComposer {
    static final String TWITTER_PACKAGE = "com.twitter.android";

    public static class Builder {
        private final Context mContext;
        private String mText = "";
        private Uri mImage;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public Builder image(Uri image) {
            mImage = image;
            return this;
        }

        public void show() {
            Intent intent;
            try {
                mContext.getPackageManager().getPackageInfo(TWITTER_PACKAGE, 0);
                intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(TWITTER_PACKAGE);
                intent.putExtra(Intent.EXTRA_TEXT, mText);
                if (mImage != null) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, mImage);
                } else {
                    intent.setType("text/plain");
                }
            } catch (PackageManager.NameNotFoundException e) {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(mText)));
            }
            mContext.startActivity(intent);
        }
    }
}
