/*
 * Drives the ranking list, ranking detail, bulletin board, comment form and village detail screens
 * against the game server, checking list rows, titles, dialogs and the intents the screens start.
 * Each test seeds the server through player and web, marking its data with a random tag so that
 * rows left by other tests can be told apart. The row helpers render each adapter view and join
 * its text fields with " | ", so one string stands for one row. Lists fill only after a server
 * reply, so tests wait on row counts or on the progress dialog closing before they assert.
 */
package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import java.util.UUID;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Rankings and the bulletin board against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RankingAndBoardTest {

    @Rule
    public final TestRule support = rule();

    /**
     * JUnit makes a new instance for each test method, so each test gets its own six-character
     * tag.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 6);

    private static int count(Activity a) {
        // -1 means no adapter is set yet, which board() keeps apart from a loaded but empty list
        // (0).
        return list(a).getAdapter() == null ? -1 : list(a).getAdapter().getCount();
    }

    private static String ranking(Activity a, int position) {
        return row(list(a), position, R.id.rankTextView, R.id.nameTextView, R.id.descriptionTextView);
    }

    private static String comment(Activity a, int position) {
        return row(list(a), position, R.id.dateTextView, R.id.commentTextView);
    }

    /** The row the list's own adapter draws at this position. */
    private static String row(ListView list, int position, int... textIds) {
        // Passing a null convertView makes the adapter inflate a fresh row, so nothing is reused
        // from an earlier row.
        View v = list.getAdapter().getView(position, null, list);
        StringBuilder sb = new StringBuilder();
        for (int id : textIds) {
            // The separator goes only between fields, e.g. rank, name and description give "1位 |
            // 甲村 (x0さん) | 村人数2000000人".
            sb.append(sb.length() == 0 ? "" : " | ").append(text(v, id));
        }
        return sb.toString();
    }

    /** A page button; waits until that page's request has come back (the spinner is gone). */
    private static void turn(Activity a, int id) throws Exception {
        click(a, id);
        // Assumes the click shows a progress dialog; the page is treated as loaded once the latest
        // dialog is no longer showing.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** This device's player: the prefs registration leaves. */
    private static void signIn(String uuid, String myoji) {
        // Writes the uuid, myoji and nickname prefs, so the screens act as this player.
        prefs().edit().putString("uuid", uuid).putString("myoji", myoji).putString("nickname", "太郎").commit();
    }

    private static RankingListActivity rankingList() {
        picasso();
        return start(RankingListActivity.class, null);
    }

    private ThreadViewActivity board() throws Exception {
        ThreadViewActivity a = start(ThreadViewActivity.class, null);
        // Waits for both the adapter and the thread name, so the board counts as loaded only after
        // its first reply.
        waitUntil(() -> count(a) >= 0 && text(a, R.id.threadNameTextView).length() > 0);
        return a;
    }

    /** The board row (comment text) containing this text, or -1. */
    private static int find(Activity a, String text) {
        // count is read again on each pass, so a list that reloads while being scanned is still
        // bounded.
        for (int i = 0; i < count(a); i++) {
            if (comment(a, i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static void tapComment(Activity a, String text) throws Exception {
        // Waits until the row appears, then searches again to get its current position before
        // tapping.
        waitUntil(() -> find(a, text) >= 0);
        tap(list(a), find(a, text));
    }

    @Test
    public void rankingsByKindAndPageWithAdSlot() throws Exception {
        for (int i = 0; i < 6; i++) {
            // Populations run from 2000000 down to 1999995 and points from 50000000 up to
            // 50000005, so 甲 leads by population and 己 leads by points.
            player("甲乙丙丁戊己".substring(i, i + 1), tag + i, 2000000 - i, 50000000 + i); // 他のテストの村より上
        }
        RankingListActivity a = rankingList();
        // Six villages plus the ad row at position 5 make at least seven rows.
        waitUntil(() -> count(a) >= 7);
        assertEquals("1位 | 甲村 (" + tag + "0さん) | 村人数2000000人", ranking(a, 0));
        assertEquals("5位 | 戊村 (" + tag + "4さん) | 村人数1999996人", ranking(a, 4));
        // Position 5 holds the ad slot, which has no rank text, so the sixth-ranked village is
        // drawn at position 6.
        assertNull(list(a).getAdapter().getView(5, null, list(a)).findViewById(R.id.rankTextView)); // 広告枠(no fill)
        assertEquals("6位 | 己村 (" + tag + "5さん) | 村人数1999995人", ranking(a, 6));

        click(a, R.id.tabPointsButton);
        // The tab switch is done once the points order puts 己 first.
        waitUntil(() -> ranking(a, 0).startsWith("1位 | 己村"));
        assertEquals("ランキング(稲)", text(a, R.id.titleTextView));
        assertEquals("1位 | 己村 (" + tag + "5さん) | 50000005稲", ranking(a, 0));

        // Five next presses move from page 1 to page 6, which must be empty, with next disabled
        // and previous enabled.
        for (int page = 2; page <= 6; page++) {
            turn(a, R.id.nextButton);
        }
        assertEquals(0, count(a));
        assertFalse(a.findViewById(R.id.nextButton).isEnabled());
        assertTrue(a.findViewById(R.id.previousButton).isEnabled());
        // Five previous presses return to page 1, where previous is disabled and the first row is
        // the same as before.
        for (int page = 5; page >= 1; page--) {
            turn(a, R.id.previousButton);
        }
        assertFalse(a.findViewById(R.id.previousButton).isEnabled());
        assertTrue(a.findViewById(R.id.nextButton).isEnabled());
        assertEquals("1位 | 己村 (" + tag + "5さん) | 50000005稲", ranking(a, 0));
    }

    @Test
    public void rankTapOpensVillageDetail() throws Exception {
        int id = userId(player("庚", tag, 999999, 1234567));
        RankingListActivity a = rankingList();
        waitUntil(() -> count(a) > 0);
        int position = 0;
        // Skips position 5, the ad slot, since ranking() reads a rank text that this row lacks.
        while (position == 5 || !ranking(a, position).contains(tag)) {
            position++;
        }
        tap(list(a), position);

        Intent next = started(a);
        assertEquals(RankingListDetailActivity.class.getName(), next.getComponent().getClassName());
        RankingListDetailActivity d = start(RankingListDetailActivity.class, next);
        assertEquals("庚村", text(d, R.id.titleTextView));
        // Unlike the list rows, the detail screen groups digits with commas.
        assertEquals("村人数999,999", text(d, R.id.populationTextView));
        assertEquals("1,234,567稲", text(d, R.id.pointsTextView));
        assertEquals("官位 なし", text(d, R.id.officialRankTextView));
        assertEquals("村人の満足度 レベル2 : 50%", text(d, R.id.satisfactionTextView));
        assertEquals("庚家の詳細", text(d, R.id.myojiYuraiButton));
        assertTrue(shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadedUrl().startsWith(
                "https://www2.village-game.example/myojiBakumatsuWeb/userMapsAndroid.htm?userId=" + id + "&q="));
        click(d, R.id.closeButton);
        assertTrue(d.isFinishing());
    }

    @Test
    public void boardReadsPagesAndSearches() throws Exception {
        String writer = player("辛", "書き手" + tag, -1, 0);
        // Posts eleven comments numbered 0 to 10; only comment 3 gets the passphrase prefix, for
        // the second search.
        for (int i = 0; i <= 10; i++) {
            web("threadCommentCreate.htm", "threadId", "1", "uuid", writer, "os", "1",
                    "threadComments", (i == 3 ? "合言葉" + tag : "") + "書き込み" + i);
        }
        signIn(player("壬", "読み手" + tag, -1, 0), "壬");
        ThreadViewActivity a = board();
        waitUntil(() -> count(a) == 10);
        assertEquals("村人の寄り合い", text(a, R.id.threadNameTextView));
        assertEquals("幕末村掲示板(1ページ)", text(a, R.id.titleTextView));

        EditText word = (EditText) a.findViewById(R.id.searchWordEditText);
        word.setText(tag); // 他のテストの書き込みを除く
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits on the first row as well as the count, because the unfiltered first page may
        // already hold 10 rows before the search reply arrives.
        waitUntil(() -> count(a) == 10 && comment(a, 0).endsWith("| 書き込み10"));
        // Newest comments come first: 書き込み10 heads page 1 and 書き込み0 is left alone on page 2. The
        // os value "1" is shown as "(Android)".
        assertTrue(comment(a, 0), comment(a, 0).matches(
                "投稿者:書き手" + tag + "\\(Android\\) 投稿日時:\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d \\| 書き込み10"));
        click(a, R.id.nextButton);
        waitUntil(() -> count(a) == 1);
        assertTrue(comment(a, 0).endsWith("| 書き込み0"));
        assertEquals("幕末村掲示板(2ページ)", text(a, R.id.titleTextView));

        click(a, R.id.previousButton);
        waitUntil(() -> count(a) == 10);
        // The passphrase matches only comment 3, so exactly one row remains.
        word.setText("合言葉" + tag);
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> count(a) == 1);
        assertTrue(comment(a, 0).endsWith("| 合言葉" + tag + "書き込み3"));
    }

    @Test
    public void postedCommentShowsInNextList() throws Exception {
        signIn(player("癸", "投稿者" + tag, -1, 0), "癸");
        ThreadViewActivity a = board();
        // The post button finishes the board and starts the comment form, which is rebuilt from
        // that intent.
        click(a, R.id.createThreadCommentButton);
        assertTrue(a.isFinishing());
        ThreadCommentCreateActivity c = start(ThreadCommentCreateActivity.class, started(a));
        ((EditText) c.findViewById(R.id.commentEditText)).setText("よろしく" + tag);
        click(c, R.id.postButton);
        // Confirms with the positive button, then closes the completion notice with the negative
        // one.
        press(dialog("この内容で投稿します。よろしいですか？"), DialogInterface.BUTTON_POSITIVE);
        press(dialog("投稿完了しました"), DialogInterface.BUTTON_NEGATIVE);

        // After the completion notice the form opens a new board, which must list the new comment
        // under this player's nickname.
        Intent next = started(c);
        assertEquals(ThreadViewActivity.class.getName(), next.getComponent().getClassName());
        ThreadViewActivity b = start(ThreadViewActivity.class, next);
        waitUntil(() -> find(b, "| よろしく" + tag) >= 0);
        assertTrue(comment(b, find(b, "| よろしく" + tag)).startsWith("投稿者:投稿者" + tag + "(Android)"));
    }

    @Test
    public void ownCommentCanBeDeleted() throws Exception {
        String me = player("本", "消す人" + tag, -1, 0);
        web("threadCommentCreate.htm", "threadId", "1", "uuid", me, "os", "1", "threadComments", "取り消す" + tag);
        signIn(me, "本");
        ThreadViewActivity a = board();
        tapComment(a, "取り消す" + tag);
        press(dialog("コメントを削除しますか？"), DialogInterface.BUTTON_POSITIVE);
        press(dialog("削除完了しました"), DialogInterface.BUTTON_NEGATIVE);
        // After deletion the board reloads and the comment must be gone from it.
        waitUntil(() -> count(a) >= 0 && find(a, "取り消す" + tag) < 0);
    }

    // Another player's row offers his village, not a delete
    @Test
    public void otherPlayersCommentOpensHisVillage() throws Exception {
        String other = player("末", "隣人" + tag, 321, 4567);
        web("threadCommentCreate.htm", "threadId", "1", "uuid", other, "os", "1", "threadComments", "隣から" + tag);
        signIn(player("元", "見る人" + tag, -1, 0), "元");
        ThreadViewActivity a = board();
        tapComment(a, "隣から" + tag);
        // Another player's comment asks whether to view his village rather than offering a delete;
        // agreeing starts the detail screen with his userId.
        press(dialog("村情報を確認しますか？"), DialogInterface.BUTTON_POSITIVE);

        Intent next = started(a);
        assertEquals(userId(other), next.getIntExtra("userId", 0));
        ThreadViewDetailActivity d = start(ThreadViewDetailActivity.class, next);
        waitUntil(() -> text(d, R.id.titleTextView).equals("末村"));
        assertEquals("村人数321", text(d, R.id.populationTextView));
        assertEquals("4,567稲", text(d, R.id.pointsTextView));
        assertEquals("村人の名字3家", text(d, R.id.myojiKindsTextView));
        assertEquals("末家の詳細", text(d, R.id.myojiYuraiButton));
        assertTrue(shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadedUrl().startsWith(
                "https://www2.village-game.example/myojiBakumatsuWeb/userMapsAndroid.htm?userId=" + userId(other) + "&q="));
    }

    @Test
    public void boardHelpAndInquiries() throws Exception {
        ThreadViewActivity a = board();
        click(a, R.id.breakButton);
        // Agreeing to this help dialog must start an intent for the general inquiry page.
        press(dialog("稲が消えてしまった、建物やアイテムがなくなってしまった、機種変更時の引き継ぎに失敗したなどございましたら、「お問い合わせ」からご連絡ください。"),
                DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://www2.game-support.example/gameInquiryOther/main.htm?app=myojiBakumatsu&os=Android",
                started(a).getDataString());
        click(a, R.id.chargeButton);
        press(dialog("チャージが反映されないなどございましたら、「お問い合わせ」からご連絡ください。"), DialogInterface.BUTTON_POSITIVE);
        // The charge help leads to a different inquiry page than the break help.
        assertEquals("https://game-support.example/gameInquiry/main.htm?app=myojiBakumatsu&os=Android",
                started(a).getDataString());
        click(a, R.id.faqButton);
        started(a, HowToUseActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyOrRefusedCommentIsNotPosted() throws Exception {
        // Started with no intent and no text entered, so the first post attempt must meet the
        // empty-text message.
        ThreadCommentCreateActivity c = start(ThreadCommentCreateActivity.class, null);
        click(c, R.id.postButton);
        press(dialog("この内容で投稿します。よろしいですか？"), DialogInterface.BUTTON_POSITIVE);
        dialog("本文を入力してください");

        signIn("unregistered-" + tag, "未");  // the server knows no such player and answers fail
        ((EditText) c.findViewById(R.id.commentEditText)).setText("届かない" + tag);
        click(c, R.id.postButton);
        press(dialog("この内容で投稿します。よろしいですか？"), DialogInterface.BUTTON_POSITIVE);
        dialog("投稿できませんでした。再度お試しください。");
        // Reads the server directly to confirm that the refused comment was not stored.
        assertFalse(web("threadCommentJSON.htm", "threadId", "1", "page", "1", "searchWord", tag).contains("届かない"));
    }

    @Test
    public void refusedDeleteKeepsComment() throws Exception {
        String me = player("正", "二重" + tag, -1, 0);
        web("threadCommentCreate.htm", "threadId", "1", "uuid", me, "os", "1", "threadComments", "二度消し" + tag);
        signIn(me, "正");
        ThreadViewActivity a = board();
        tapComment(a, "二度消し" + tag);
        // Pulls the comment id out of the JSON reply by replacing the whole reply with the
        // captured digits.
        String commentId = web("threadCommentJSON.htm", "threadId", "1", "page", "1", "searchWord", "二度消し" + tag)
                .replaceAll(".*\"commentId\":\"(\\d+)\".*", "$1");
        // The comment is deleted on the server before the dialog is confirmed, so the app's own
        // delete must fail.
        web("threadCommentDelete.htm", "threadId", "1", "threadCommentId", commentId, "uuid", me); // 別端末で先に消えた
        press(dialog("コメントを削除しますか？"), DialogInterface.BUTTON_POSITIVE);
        dialog("削除できませんでした。再度お試しください。");
    }

    @Test
    public void villageWithoutStatusShowsNoInfoAndCloses() throws Exception {
        int id = userId(player("無", "新人" + tag, -1, 0));
        ThreadViewDetailActivity d = start(ThreadViewDetailActivity.class,
                new Intent(app(), ThreadViewDetailActivity.class).putExtra("userId", id));
        // Closing the no-information dialog must also finish the detail screen.
        press(dialog("まだ村情報がありません"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(d.isFinishing());
    }
}
