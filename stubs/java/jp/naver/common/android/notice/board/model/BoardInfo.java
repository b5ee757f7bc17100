/*
 * Stand-in for the app notice SDK (not served by any registry): the board's category and
 * header title that the app configures.
 */
package jp.naver.common.android.notice.board.model;

public class BoardInfo {
    public String category;
    public String headerTitle;
}
