/*
 * Builds a list screen from the ENTRIES table. onCreate resolves each entry's title string in
 * table order and shows the titles in a plain ListView, and onItemClick runs the opener of the
 * entry at the tapped position. Titles and entries share one order, so list row i always maps to
 * ENTRIES[i]. Adding, removing or reordering an entry therefore means changing only the table.
 */
package com.pelvario.laguindia.offline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Activity 000, the launcher: lists the app's screens (and store links) by title; a tap opens
 * the chosen one. The screens name it as their parent in R.array.activity_000_classes.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * What a tap on an entry does.
     */
    interface Opener {
        void open(Context context);
    }

    /**
     * One launcher entry: the title's string id and what a tap on it does.
     */
    static final class Entry {
        /**
         * String resource id shown as this entry's list row.
         */
        final int titleRes;
        final Opener opener;

        Entry(int titleRes, Opener opener) {
            this.titleRes = titleRes;
            this.opener = opener;
        }
    }

    /**
     * Wraps a screen class in an opener that starts it with an explicit Intent from the context
     * the tap provides; the class is captured when ENTRIES is built.
     */
    private static Entry screen(int titleRes, final Class<?> screenClass) {
        return new Entry(titleRes, context -> context.startActivity(new Intent(context, screenClass)));
    }

    /**
     * The entries in list order: the audio screens, then the two store links.
     */
    static final Entry[] ENTRIES = {
            screen(R.string.Audio256239_activity_title, Audio256239.class),
            screen(R.string.Audio256244_activity_title, Audio256244.class),
            screen(R.string.Audio256250_activity_title, Audio256250.class),
            screen(R.string.Audio256252_activity_title, Audio256252.class),
            screen(R.string.Audio256253_activity_title, Audio256253.class),
            new Entry(R.string.Market211731_title, c -> new Market211731().runIntent(c)),
            new Entry(R.string.Market232099_title, c -> new Market232099().runIntent(c)),
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One title per entry, at the same index, so that onItemClick can index ENTRIES with the
        // row position.
        String[] titles = new String[ENTRIES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(ENTRIES[i].titleRes);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the adapter built over titles, so it always lies within ENTRIES;
        // the activity itself is the context handed to the opener.
        ENTRIES[position].opener.open(this);
    }
}
