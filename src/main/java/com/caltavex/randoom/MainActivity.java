/*
 * Keeps a user-editable list of strings in a private SharedPreferences file and picks one of them
 * at random. The items array mirrors the stored values. add and remove write to the preferences,
 * re-read every value into items, and call load, which sorts the array and rebuilds the table
 * rows. Releasing the dice image calls random, which shows the chosen entry in the text field one
 * second later. Two flags, each cleared by a delayed Handler post, block overlapping picks and
 * repeated duplicate-entry toasts.
 */
package com.caltavex.randoom;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    /**
     * True from the start of a pick until the delayed runnable shows the result, so dice releases
     * during that second are ignored.
     */
    private boolean flag_random = false;
    /**
     * True for two seconds after a duplicate-entry toast is shown, which suppresses further
     * duplicate toasts in that window.
     */
    private boolean flag_message = false;

    SharedPreferences preference;

    /**
     * Snapshot of the preference values. add stores each key as its own value, so these are also
     * the keys. load sorts this array in place.
     */
    private Object[] items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        preference = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // items must be filled before load runs, because load iterates over it to build the rows.
        items = preference.getAll().values().toArray();
        load();

        final ImageView button_randoom = findViewById(R.id.button_randoom);
        button_randoom.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true below consumes DOWN, which is what lets the matching UP arrive
                // here. The pick therefore fires on release only.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    button_randoom.setImageResource(R.drawable.dice_pressed);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    button_randoom.setImageResource(R.drawable.dice);
                    random();
                }

                return true;
            }
        });

        final TextView editText_item = findViewById(R.id.editText_item);
        editText_item.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch empties the field. Returning false leaves focus and cursor handling to
                // the EditText itself.
                editText_item.setText("");
                editText_item.setCursorVisible(true);

                return false;
            }
        });

        editText_item.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action with non-empty text adds an entry. Returning true for every
                // action skips the IME's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!editText_item.getText().toString().equals("")) {
                        add();
                    }
                }

                return true;
            }
        });

        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With an empty field, the button focuses the field and opens the keyboard instead
                // of storing an empty key.
                if (editText_item.getText().toString().equals("")) {
                    editText_item.requestFocus();
                    editText_item.setCursorVisible(true);
                    showSoftKeyboard(editText_item);
                } else {
                    add();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        TextView editText_item = findViewById(R.id.editText_item);
        // Reopens the keyboard if the field still held focus when the activity paused.
        if (editText_item.isFocused()) showSoftKeyboard(editText_item);
    }

    private void random() {
        hideSoftKeyboard(this);

        // The keyboard is hidden even when the list is empty and there is nothing to pick.
        if (items.length == 0) return;
        if (flag_random) return;
        flag_random = true;

        final TextView editText_item = findViewById(R.id.editText_item);
        editText_item.setText("");
        editText_item.clearFocus();
        editText_item.setCursorVisible(false);

        Random r = new Random();
        // nextInt(items.length) returns 0 to length-1. With 3 items it yields 0, 1 or 2. The
        // choice is made now but shown only after the delay.
        final String hit = items[r.nextInt(items.length)].toString();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                editText_item.setText(hit);
                flag_random = false;
            }
        }, 1000);
    }

    private void add() {
        TextView view = findViewById(R.id.editText_item);

        String key = view.getText().toString();

        // A null lookup means the text is not yet stored. An existing key only triggers the
        // throttled message.
        if (preference.getString(key, null) == null) {
            message(key + " added");

            SharedPreferences.Editor editor = preference.edit();
            editor.putString(key, key);
            editor.apply();

            view.setText("");
            // apply updates the in-memory map immediately, so getAll already includes the new key
            // even if the disk write is still pending.
            items = preference.getAll().values().toArray();
            load();
        } else {
            throttledMessage(key + " already added");
        }
    }

    private void load() {
        TableLayout table_items = findViewById(R.id.table_random);
        table_items.removeAllViews();

        // Compares by toString using String.compareTo, which orders by UTF-16 code unit. For
        // example, "Zed" sorts before "apple".
        Arrays.sort(items, new Comparator<Object>() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return lhs.toString().compareTo(rhs.toString());
            }
        });

        for (int i = 0; i < items.length; i++) {
            final TextView editText_item = findViewById(R.id.editText_item);
            TableRow row = new TableRow(this);

            TextView view_name = new TextView(this);
            view_name.setText(items[i].toString());
            view_name.setTextSize(55);
            // setWidth takes pixels, not density-independent units.
            view_name.setWidth(250);
            view_name.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching a name hides the keyboard and drops the field's focus and cursor.
                    hideSoftKeyboard(MainActivity.this);
                    editText_item.clearFocus();
                    editText_item.setCursorVisible(false);

                    return false;
                }
            });

            row.addView(view_name);

            TextView view_delete = new TextView(this);
            view_delete.setText("-");
            view_delete.setTextSize(50);
            view_delete.setTextColor(Color.parseColor("#aa3839"));
            view_delete.setWidth(170);
            view_delete.setGravity(Gravity.CENTER);
            view_delete.setPadding(0, 0, 60, 0);

            // Captured per row, so each delete listener removes its own entry.
            final String name = items[i].toString();
            view_delete.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    remove(name);

                    return false;
                }
            });

            row.addView(view_delete);
            table_items.addView(row);
        }
    }

    /**
     * Writes the removal, then re-reads items and rebuilds the table, the same steps add uses
     * after a successful insert.
     */
    public void remove(String name) {
        SharedPreferences.Editor editor = preference.edit();
        editor.remove(name);
        editor.apply();

        message(name + " removed");

        items = preference.getAll().values().toArray();
        load();
    }

    private void message(final String text) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast toast = Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 200);

                // The custom background and text colour are applied only below Honeycomb; newer
                // versions keep the default toast look.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    toast.getView().setBackgroundResource(R.drawable.toast);

                    TextView message = toast.getView().findViewById(android.R.id.message);
                    message.setTextColor(Color.parseColor("#fdf5e8"));
                }

                toast.show();
            }
        });
    }

    private void throttledMessage(final String text) {
        // The flag is checked before posting but set inside the runnable, only after the toast is
        // shown.
        if (flag_message) return;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast toast = Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 200);

                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    toast.getView().setBackgroundResource(R.drawable.toast);

                    TextView message = toast.getView().findViewById(android.R.id.message);
                    message.setTextColor(Color.parseColor("#fdf5e8"));
                }

                toast.show();
                flag_message = true;

                // Clears the flag 2000 ms later on the thread that showed the toast.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        flag_message = false;
                    }
                }, 2000);
            }
        });
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        View focused = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (inputMethodManager.isAcceptingText() && focused != null) {
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    private void showSoftKeyboard(final View view) {
        // Posts the request to the view's queue 200 ms later instead of calling showSoftInput
        // immediately.
        view.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0);
            }
        }, 200);
    }
}
