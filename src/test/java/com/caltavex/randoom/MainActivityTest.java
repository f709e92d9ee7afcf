/*
 * Robolectric tests that drive MainActivity only through its widgets, then check the table, the
 * toasts, the text field and the shared preferences file. Helpers seed that file before launch,
 * send bare touch events, move the paused main looper's clock forward and read the name cell of
 * each table row. Each test opens the activity through Start.launch, and the size checks assume
 * the file starts empty for each test.
 */
package com.caltavex.randoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opens the file by the same string resource the app uses, so the tests seed and read exactly
     * what the activity stores.
     */
    private static SharedPreferences preference() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    private static void save(String... names) {
        SharedPreferences.Editor editor = preference().edit();
        // Key and value are both the name; the last test checks values in this same layout.
        for (String name : names) editor.putString(name, name);
        // commit writes synchronously, so the names are on disk before launch reads them.
        editor.commit();
    }

    private static void touch(View view, int action) {
        // Down time, event time, x, y and meta state are all zero, because only the action matters
        // to these listeners.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void idleFor(int millis) {
        // Runs every delayed main-looper task that falls due within the span, so the 1 s roll and
        // the 2 s toast guard are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static TableRow row(MainActivity activity, int i) {
        return (TableRow) ((TableLayout) activity.findViewById(R.id.table_random)).getChildAt(i);
    }

    private static List<String> rows(MainActivity activity) {
        List<String> names = new ArrayList<>();
        TableLayout table = activity.findViewById(R.id.table_random);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Column 0 holds the name and column 1 the minus sign.
            names.add(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return names;
    }

    private static void type(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.editText_item)).setText(text);
    }

    private static String field(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.editText_item)).getText().toString();
    }

    private static void roll(MainActivity activity) {
        View dice = activity.findViewById(R.id.button_randoom);
        // Down then up, because the dice reacts to each event separately, as the roll test checks.
        touch(dice, MotionEvent.ACTION_DOWN);
        touch(dice, MotionEvent.ACTION_UP);
    }

    @Test
    public void openShowsSavedNamesSortedWithRedMinus() {
        // Seeded out of order as pear, apple, fig; the table must show them sorted.
        save("pear", "apple", "fig");
        MainActivity activity = Start.launch();

        assertEquals(Arrays.asList("apple", "fig", "pear"), rows(activity));
        TextView minus = (TextView) row(activity, 0).getChildAt(1);
        assertEquals("-", minus.getText().toString());
        // Opaque ARGB colour, with alpha ff.
        assertEquals(0xffaa3839, minus.getCurrentTextColor());
    }

    @Test
    public void addByButtonAndDoneKeepsNamesUnique() {
        MainActivity activity = Start.launch();
        EditText field = activity.findViewById(R.id.editText_item);

        type(activity, "Zed");
        activity.findViewById(R.id.button_add).performClick();
        assertEquals("Zed added", ShadowToast.getTextOfLatestToast());
        // A successful add also clears the field.
        assertEquals("", field(activity));

        type(activity, "Amy");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Amy added", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Amy", "Zed"), rows(activity));

        // An empty field adds nothing and takes focus.
        activity.findViewById(R.id.button_add).performClick();
        assertTrue(field.isFocused());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Only Zed and Amy are stored, so neither the empty click nor the empty Done added an
        // entry.
        assertEquals(2, preference().getAll().size());

        // A name already there toasts once in 2 s and is not stored twice.
        int toasts = ShadowToast.shownToastCount();
        type(activity, "Amy");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Two Done presses at the same instant gave one toast, as the count below shows.
        assertEquals("Amy already added", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        idleFor(2000);
        // After 2000 ms the guard has lapsed, so the same press toasts again: count goes toasts+1
        // to toasts+2.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(Arrays.asList("Amy", "Zed"), rows(activity));

        // Touching the field clears it.
        touch(field, MotionEvent.ACTION_DOWN);
        assertEquals("", field(activity));

        // The names persist into a new start.
        assertEquals(Arrays.asList("Amy", "Zed"), rows(Start.launch()));
    }

    @Test
    public void rollShowsPressedDiceThenASavedNameAfterASecond() {
        MainActivity activity = Start.launch();
        ImageView dice = activity.findViewById(R.id.button_randoom);

        // Nothing saved: nothing is shown.
        roll(activity);
        // One second is enough for the delayed pick to run, and with no names it leaves the field
        // empty.
        idleFor(1000);
        assertEquals("", field(activity));

        type(activity, "a");
        activity.findViewById(R.id.button_add).performClick();
        type(activity, "b");
        activity.findViewById(R.id.button_add).performClick();

        touch(dice, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.dice_pressed, shadowOf(dice.getDrawable()).getCreatedFromResId());
        touch(dice, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.dice, shadowOf(dice.getDrawable()).getCreatedFromResId());
        // Release clears the field; the picked name arrives only after the delay.
        assertEquals("", field(activity));

        // A second roll during the wait is ignored: it would clear the field.
        idleFor(500);
        type(activity, "x");
        // At 500 ms into the 1000 ms wait, this roll must not clear the typed x.
        roll(activity);
        assertEquals("x", field(activity));
        idleFor(500);
        // Another 500 ms completes the first roll's second, so one of the two saved names now
        // fills the field.
        assertTrue(Arrays.asList("a", "b").contains(field(activity)));
    }

    @Test
    public void minusRemovesTheNameFromTableAndFile() {
        save("apple", "fig");
        MainActivity activity = Start.launch();

        // Row 0 is apple after sorting, and a bare down on its minus removes it.
        touch(row(activity, 0).getChildAt(1), MotionEvent.ACTION_DOWN);

        assertEquals("apple removed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("fig"), rows(activity));
        // Checks the file itself as well as the table.
        assertEquals(Arrays.asList("fig"), new ArrayList<>(preference().getAll().values()));
    }
}
