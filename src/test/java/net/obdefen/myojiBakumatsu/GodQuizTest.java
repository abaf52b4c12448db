/*
 * Tests GodActivity's quiz, which waits on a server reply before asking for a surname's national
 * rank. ask() starts the screen, waits for the loading dialog to close, then taps to show the
 * answer field. serverRank recomputes the expected rank from the surname quoted in the question,
 * so both a right and a wrong answer can be built from it. answer types text into answerEditText,
 * submits it with tapNext and returns the screen's reply. Outcomes are checked through history
 * kind "11", the 稲 balance, the 稲 use ledger and the item table.
 */
package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import net.obdefen.util.string.IneCrypt;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sennin asks for a surname's national rank, which the game server knows. */
@RunWith(RobolectricTestRunner.class)
public class GodQuizTest {

    @Rule
    public final TestRule support = rule();

    @Before
    public void setUp() throws Exception {
        newInstall("佐藤");
    }

    /** Opens the quiz as the village does, waits for the server's reply and shows the question. */
    private static Activity ask() throws Exception {
        Activity a = start(GodActivity.class, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        // waitUntil polls until the loading dialog is no longer showing.
        waitUntil(() -> !loading.isShowing());
        // The loading dialog must still be the latest one, meaning no further dialog opened while
        // waiting.
        assertTrue("no reply from the server", ShadowDialog.getLatestDialog() == loading);
        tapNext(a);
        assertTrue(shown(a, R.id.answerEditText));
        return a;
    }

    /** The stand-in server's RANK for the surname asked about. */
    private static int serverRank(Activity a) {
        String q = comments(a);
        // The surname is the text between the first 「 and the first 」 in the question.
        String myoji = q.substring(q.indexOf('「') + 1, q.indexOf('」'));
        // floorMod keeps the result non-negative, so the rank falls in 1 to 9999; a hashCode of -1
        // gives 9998 + 1 = 9999.
        return Math.floorMod(myoji.hashCode(), 9999) + 1;
    }

    private static String answer(Activity a, String text) {
        ((EditText) a.findViewById(R.id.answerEditText)).setText(text);
        tapNext(a);
        return comments(a);
    }

    @Test
    public void rightAnswerIsRewarded() throws Exception {
        Activity a = ask();
        String said = answer(a, Integer.toString(serverRank(a)));
        assertTrue(said, said.startsWith("よくできたな。ご褒美に"));
        assertEquals(1, history("11"));
        // The reward is either 100 稲, recorded once as ledger kind '5', or exactly one of items
        // 140 and 208, never both.
        boolean ine = IneCrypt.getInePoints(app()) == 100
                && count("SELECT COUNT(*) FROM ineUseHistory WHERE ine_use_kind='5' AND ine=100") == 1;
        int items = count("SELECT COUNT(*) FROM item WHERE item_id IN (140, 208)");
        assertTrue("稲 or one item: " + said, ine ? items == 0 : items == 1);
        assertTrue(shown(a, R.id.tableLayout));
        tapNext(a);
        leftFor(a, VillageActivity.class);
    }

    @Test
    public void wrongAnswerGivesNothing() throws Exception {
        Activity a = ask();
        // rank % 9999 + 1 always differs from the rank and stays within 1 to 9999: 9999 gives 1
        // and 5 gives 6.
        assertEquals("残念、不正解じゃ。次回は頑張るのじゃ", answer(a, Integer.toString(serverRank(a) % 9999 + 1)));
        assertEquals(0, history("11"));
        assertEquals(0, IneCrypt.getInePoints(app()));
        assertEquals(0, count("SELECT COUNT(*) FROM item"));
        tapNext(a);
        leftFor(a, VillageActivity.class);
    }
}
