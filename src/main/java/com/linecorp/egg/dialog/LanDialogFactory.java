/*
 * Turns notices into dialogs and shows them one at a time. Notices arrive from a fetch, as a
 * single notice or as a list, and new ones are appended to a static queue. If no chain is running,
 * the head of the queue is shown. Dismissing each dialog removes its notice and shows the next
 * one, until an empty queue clears the running flag. create picks a builder by notice type, and
 * the buttons it adds variously mark the notice read, open a link or end the process.
 */
package com.linecorp.egg.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import com.linecorp.egg.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.naver.common.android.notice.LineNotice;
import jp.naver.common.android.notice.LineNoticeCallback;
import jp.naver.common.android.notice.model.NoticeCallbackResult;
import jp.naver.common.android.notice.notification.model.NotificationData;
import jp.naver.common.android.notice.notification.model.UnifiedNotices;

/**
 * ダイアログ作成クラス
 */
public class LanDialogFactory {
    /**
     * Holds the notices waiting to show plus the one on screen, which stays at the head until it
     * is dismissed. The queue is static, so every caller shares it.
     */
    private static LinkedList<NotificationData> mQueue = new LinkedList<NotificationData>();
    /**
     * True from the start of a chain until showNoticesFromQueue finds the queue empty. While it is
     * true, new notices are only appended.
     */
    private static boolean mIsShowingNotices = false;

    /**
     * Noticeからダイアログを表示する
     */
    public static void showNotices(boolean isForced, final Context context, final FragmentManager fragmentManager) {
        // Fetches through LineNotice, and the callback hands the fetched notification list to the
        // list overload, which queues and shows it.
        LineNotice.getNotices(isForced, new LineNoticeCallback<UnifiedNotices>() {
            @Override
            public void onResult(boolean isSuccess, NoticeCallbackResult<UnifiedNotices> noticeCallbackResult) {
                showNotices(context, fragmentManager, noticeCallbackResult.getData().notifications.getNotifications());
            }
        });
    }

    /**
     * お知らせ表示＞NotificationDataからダイアログを表示する
     */
    public static void showNotice(final Context context, final FragmentManager fragmentManager, NotificationData notice) {
        // Wrapping the notice in a list sends it through the same duplicate check and queueing as
        // a batch.
        List<NotificationData> list = new ArrayList<NotificationData>();
        list.add(notice);
        showNotices(context, fragmentManager, list);
    }

    /**
     * お知らせ表示＞お知らせをQueueに登録し、先頭から表示を始める
     */
    public static void showNotices(final Context context, final FragmentManager fragmentManager, List<NotificationData> notices) {
        List<NotificationData> uniqueNoticeList = new ArrayList<NotificationData>();
        for (NotificationData notice : notices) {
            boolean containId = false;
            for (NotificationData item : mQueue) {
                // Ids are compared with == only against the queue, not within the new list, so two
                // entries with one id in the same call are both added. For example, with ids 3 and
                // 5 queued and 5 and 7 given, only 7 is added.
                if (item.getId() == notice.getId()) {
                    containId = true;
                    break;
                }
            }

            if (!containId) { // add unique notice to list
                uniqueNoticeList.add(notice);
            }
        }

        if (uniqueNoticeList.size() > 0) {
            mQueue.addAll(uniqueNoticeList);
            // Starts the chain only when it is idle; after that, each dismiss shows the next
            // notice, and the chain is idle again when the queue is empty.
            if (!mIsShowingNotices) {
                mIsShowingNotices = true;

                showNoticesFromQueue(context, fragmentManager);
            }
        }
    }

    /**
     * Queueからお知らせを表示する
     */
    private static void showNoticesFromQueue(Context context, FragmentManager fragmentManager) {
        if (mQueue.size() > 0) {
            // peek rather than poll keeps the shown notice queued, so the duplicate check still
            // sees it and the dismiss listener removes it.
            final NotificationData notice = mQueue.peek();

            // On an AlertDialogFragment, which holds one dismiss listener, the listener set here
            // replaces any the create method set. It also keeps this call's context and manager,
            // so notices appended by later calls are shown with them.
            LanDialogFactory.create(context, notice)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // remove drops the first equal entry, which is this notice at the
                            // head, before the next is shown. Each step runs from a dismiss
                            // callback, so calls do not pile up on the stack.
                            mQueue.remove(notice);
                            showNoticesFromQueue(context, fragmentManager);
                        }
                    })
                    .show(fragmentManager);
        } else {
            // An empty queue ends the chain, so the next showNotices call starts a new one.
            mIsShowingNotices = false;
        }
    }

    /**
     * Noticeから各NotificationTypeに応じてダイアログを作成する
     */
    public static IAlertDialogFragment create(Context context, NotificationData notice) {
        IAlertDialogFragment dialog = null;

        // banner and banner2 share a builder, and any type without a case falls to the default
        // dialog.
        switch (notice.getType()) {
            case banner:
            case banner2: {
                dialog = createBannerDialog(context, notice);
            }
            break;

            case bannerlg: {
                dialog = createBannerLgDialog(context, notice);
            }
            break;

            case forceupdate: {
                dialog = createForceUpdateDialog(context, notice);
            }
            break;

            case maintenance: {
                dialog = createMaintenanceDialog(context, notice);
            }
            break;

            case page: {
                dialog = createPageDialog(context, notice);
            }
            break;

            case system: {
                dialog = createSystemDialog(context, notice);
            }
            break;

            case undefined: {
                dialog = createUndefinedDialog(context, notice);
            }
            break;

            case update: {
                dialog = createUpdateDialog(context, notice);
            }
            break;

            default: {
                dialog = createDefaultDialog(context, notice);
            }
            break;
        }

        return dialog;
    }


    /*
     * Define each types of dialog from here
     */

    /**
     * for banner and banner2
     */
    private static IAlertDialogFragment createBannerDialog(Context context, NotificationData notice) {
        // Shows only an OK button with no listener, so a click just dismisses and sends no read
        // mark.
        IAlertDialogFragment dialog = new AlertDialogFragment()
                .setPositiveButton(context.getString(R.string.EGG_OK), null);
        return dialog;
    }

    /**
     * for bannerlg
     */
    private static IAlertDialogFragment createBannerLgDialog(Context context, NotificationData notice) {
        // Builds the same OK-only dialog as the banner types.
        IAlertDialogFragment dialog = new AlertDialogFragment()
                .setPositiveButton(context.getString(R.string.EGG_OK), null);
        return dialog;
    }

    /**
     * for forceupdate
     */
    private static IAlertDialogFragment createForceUpdateDialog(final Context context, final NotificationData notice) {
        // Both the OK click and any dismiss end the process. The store link is opened first, so
        // its activity start is issued before the exit.
        IAlertDialogFragment dialog = new AlertDialogFragment()
                .setTitle(notice.getTitle())
                .setMessage(notice.getBody())
                .setPositiveButton(context.getString(R.string.EGG_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWebBrowser(context, notice.getMarketAppLink());
                        System.exit(0);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        System.exit(0);
                    }
                });
        return dialog;
    }

    /**
     * for maintenance
     */
    private static IAlertDialogFragment createMaintenanceDialog(Context context, final NotificationData notice) {
        // The only button sits in the negative slot with OK text, and clicking it ends the process
        // before the dismiss step runs.
        IAlertDialogFragment dialog = new AlertDialogFragment()
                .setMessage(notice.getBody())
                .setTitle(notice.getTitle())
                .setNegativeButton(context.getString(R.string.EGG_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        System.exit(0);
                    }
                });
        return dialog;
    }

    /**
     * for system
     */
    private static IAlertDialogFragment createSystemDialog(final Context context, final NotificationData notice) {
        AlertDialogFragment dialog = new AlertDialogFragment()
                .setTitle(notice.getTitle())
                .setMessage(notice.getBody());

        // A null link gives one OK button. Otherwise the dialog gets a move button and a cancel
        // button, both marking the notice read, and only move opens the link.
        final String url = notice.getLinkUrl();
        if (url == null) {
            dialog.setPositiveButton(context.getString(R.string.EGG_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LineNotice.onReadNotification(notice.getId());
                }
            });
        } else {
            dialog
                    .setPositiveButton(context.getString(R.string.EGG_MOVE), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LineNotice.onReadNotification(notice.getId());
                            openWebBrowser(context, url);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.EGG_CANCEL), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LineNotice.onReadNotification(notice.getId());
                        }
                    });
        }

        return dialog;
    }

    /**
     * for undefined
     */
    private static IAlertDialogFragment createUndefinedDialog(Context context, final NotificationData notice) {
        // Shows the title only, with an OK button that neither marks the notice read nor runs any
        // action.
        IAlertDialogFragment dialog = new AlertDialogFragment()
                .setPositiveButton(context.getString(R.string.EGG_OK), null)
                .setTitle(notice.getTitle());
        return dialog;
    }

    /**
     * for update
     */
    private static IAlertDialogFragment createUpdateDialog(final Context context, final NotificationData notice) {
        // Either button marks the notice read, and only OK opens the store link. Unlike the forced
        // update, the process keeps running.
        IAlertDialogFragment dialog = new AlertDialogFragment()
                .setTitle(notice.getTitle())
                .setMessage(notice.getBody())
                .setPositiveButton(context.getString(R.string.EGG_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LineNotice.onReadNotification(notice.getId());
                        openWebBrowser(context, notice.getMarketAppLink());
                    }
                })
                .setNegativeButton(context.getString(R.string.EGG_CANCEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LineNotice.onReadNotification(notice.getId());
                    }
                });
        return dialog;
    }

    /**
     * for default
     */
    private static IAlertDialogFragment createDefaultDialog(Context context, final NotificationData notice) {
        // Shows the title and body, and marks the notice read only when OK is clicked.
        IAlertDialogFragment dialog = new AlertDialogFragment()
                .setPositiveButton(context.getString(R.string.EGG_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LineNotice.onReadNotification(notice.getId());
                    }
                })
                .setMessage(notice.getBody())
                .setTitle(notice.getTitle());
        return dialog;
    }

    /**
     * for page
     */
    private static IAlertDialogFragment createPageDialog(Context context, final NotificationData notice) {
        // The notice is marked read on cancel rather than on dismiss, and its content URL is
        // passed to the web view dialog through setUrl.
        IAlertDialogFragment dialog = new WebViewDialogFragment()
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LineNotice.onReadNotification(notice.getId());
                    }
                })
                .setUrl(notice.getContentUrl());
        return dialog;
    }

    private static void openWebBrowser(Context context, String url) {
        try {
            // An ACTION_VIEW intent lets the system pick an app for the URL. Any exception, such
            // as no app being able to handle it, is dropped, so callers like the forced update
            // button still go on.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
