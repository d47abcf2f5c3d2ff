/*
 * Shows a history screen of draw results. onCreate reads the language and center id from the
 * default shared preferences, wires the refresh and back controls and two tabs, then starts the
 * load_data task. That task posts a "history" query for the saved center and parses the reply into
 * groupList (one draw date per group) and childList (each date mapped to its entry maps). On
 * success it hands both to ExpandableAdapter for the expandable list and calls table_history to
 * build a date-by-sequence grid, so those shared fields must be filled before either reads them.
 * On a failure code a toast appears and the refresh icon returns; tapping it starts a new load.
 */
package com.renreren.aio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import common.HTTP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends Activity
        implements TabHost.OnTabChangeListener{

    /**
     * Static, so these values are shared by every instance and refreshed in each onCreate;
     * getChildView reads lang to choose which question text to show.
     */
    static String lang = "", dcenter = "";
    static int dcenter_id;
    HTTP http = new HTTP();

    /**
     * Holds the content array from the last reply whose code was 1.
     */
    JSONArray content = null;
    /**
     * Keyed by draw date text, each value holding that date's entries in reply order. It is never
     * cleared, so a reload replaces the lists for dates seen again and keeps the rest; only dates
     * present in groupList are displayed.
     */
    HashMap<String, List<HashMap<String, String>>> childList = new HashMap<>();
    /**
     * Null until the first successful parse, then replaced by a fresh list on every reply with
     * code 1.
     */
    List<String> groupList;

    ExpandableAdapter list_dapter;
    ExpandableListView list;

    private ProgressBar pb_loading;
    private ImageView iv_refresh;

    private LinearLayout ll_history;

    private Button bt_back;

    private TabHost th_history;

    private static final String TAG_CODE = "code";
    private static final String TAG_CONTENT = "content";
    static final String TAG_HISTORY = "history";
    static final String TAG_ID = "draw_id";
    static final String TAG_CENTER = "hh_center_id";
    static final String TAG_CENTER_CODE = "hh_center_code";
    static final String TAG_DRAW_DATE = "draw_date";
    static final String TAG_SEQ = "game_seq";
    static final String TAG_QUEST_TEXT = "hh_quest_text";
    static final String TAG_QUEST_TEXT_CHS = "hh_quest_text_chs";
    static final String TAG_ANS_FINAL = "hh_ans_final";
    static final String TAG_ANGPAO_FINAL = "hh_ap_final";
    private static final String TAG_MESSAGE = "message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        lang = prefs.getString("lang", getString(R.string.default_lang));
        dcenter = prefs.getString("center", getString(R.string.default_center));
        // The default comes from a string resource through Integer.valueOf, so a non-numeric
        // resource throws NumberFormatException here.
        dcenter_id = prefs.getInt("center_id", Integer.valueOf(getString(R.string.default_center_id)));

        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);

        th_history = (TabHost) findViewById(R.id.tabHost);

        list = (ExpandableListView) findViewById(R.id.list);

        ll_history = (LinearLayout) findViewById(R.id.ll_history);

        iv_refresh = (ImageView) findViewById(R.id.iv_refresh);

        bt_back = (Button) findViewById(R.id.bt_back);

        // A zero center id sends the user to SettingActivity. finish() only schedules the close,
        // so the rest of onCreate still runs, including the first load.
        if (dcenter_id == 0) {
            Intent i = new Intent(getApplicationContext(), SettingActivity.class);
            startActivity(i);
            finish();
        }

        iv_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hiding the icon keeps a second task from starting during a load; onPostExecute
                // shows it again only for codes -990 and -991.
                iv_refresh.setVisibility(View.GONE);
                (load_data = new load_data()).execute();
            }
        });

        bt_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Going through onBackPressed means a running load is cancelled and MainActivity
                // is started, exactly as with the system back key.
                onBackPressed();
            }
        });

        (load_data = new load_data()).execute();

        // This method works to expand only one group at a time
        list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Kept by this listener instance between calls; starting at -1 means no real group
            // matches on the first expand.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                // Re-expanding the group that was open last skips the collapse, so it simply stays
                // open.
                if (groupPosition != previousGroup) {
                    // Collapse the expanded group
                    list.collapseGroup(previousGroup);

                }
                previousGroup = groupPosition;
            }
        });

        th_history.setOnTabChangedListener(this);
        th_history.getTabWidget();
        // A TabHost taken from a layout needs setup() before any addTab, or adding a tab fails.
        th_history.setup();

        TabHost.TabSpec spec1 = th_history.newTabSpec("Pantun");
        // Each tab shows an existing child of the layout (tab1, tab2) instead of a separate
        // activity.
        spec1.setContent(R.id.tab1);
        spec1.setIndicator(getString(R.string.pantun));
        th_history.addTab(spec1);

        TabHost.TabSpec spec2 = th_history.newTabSpec("Number");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator(getString(R.string.number));
        th_history.addTab(spec2);

        // Paints every tab in the unselected colour with a white title, so the single highlight
        // below is the only difference.
        for (int i = 0; i < th_history.getTabWidget().getChildCount(); i++) {
            th_history.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FFc58d16")); //unselected
            ((TextView) th_history.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#ffffff"));
        }

        // The first tab is highlighted here directly, so it appears selected before any tab change
        // happens.
        th_history.getTabWidget().setCurrentTab(0);
        th_history.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor("#FFe9b700")); // selected
        ((TextView) th_history.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#ffffff")); // selected

    }

    @Override
    public void onTabChanged(String tabId) {

        // Each change repaints all tabs as unselected first, then highlights the current tab, so
        // only one tab is ever highlighted.
        for (int i = 0; i < th_history.getTabWidget().getChildCount(); i++) {
            th_history.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FFc58d16")); //unselected
            ((TextView) th_history.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#ffffff"));
        }

        th_history.getTabWidget().getChildAt(th_history.getCurrentTab()).setBackgroundColor(Color.parseColor("#FFe9b700")); // selected
        ((TextView) th_history.getTabWidget().getChildAt(th_history.getCurrentTab()).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#ffffff")); // selected

    }

    /**
     * Builds the grid: a header row with "D" and then "#1" to "#col", and one row per draw date
     * holding the answer for each sequence column. Beneath a date row comes an angpao row, only
     * when at least one of its cells got a non-empty angpao value. It relies on groupList and
     * childList already filled by load_data and replaces whatever ll_history held before.
     */
    public void table_history() {
        TableLayout tl_tg = new TableLayout(getApplicationContext());
        tl_tg.setBackgroundResource(R.color.table);
        TableRow tr_head = new TableRow(getApplicationContext());

        TableRow.LayoutParams layout_baris = new TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT,
                TableRow.LayoutParams.FILL_PARENT);
        // The 1-pixel margins let the tl_tg background show between cells as grid lines.
        layout_baris.setMargins(1, 1, 1, 1);
        TextView tv_header = new TextView(getApplicationContext());
        tv_header.setPadding(10, 10, 10, 10);
        tv_header.setGravity(Gravity.CENTER);
        tv_header.setBackgroundResource(R.color.table_header);
        tv_header.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.table_header_text));
        tv_header.setText("D"); // string date
        tr_head.addView(tv_header, layout_baris);

        // Find Max Col
        int col = 0;
        // col becomes the largest entry count of any date; sizes 3, 5 and 4 give col 5. An empty
        // groupList leaves col at 0, so only the "D" header cell appears.
        for (int i = 0; i < groupList.size(); i++) {
            if (childList.get(groupList.get(i)).size() > col) {
                col = childList.get(groupList.get(i)).size();
            }
        }

        // Columns 1 to col stretch to share the width, while column 0, the date, keeps its natural
        // width.
        for (int i = 1; i <= col; i++) {
            tl_tg.setColumnStretchable(i, true);
        }

        for (int i = 0; i < col; i++) {
            TextView tv_seq = new TextView(getApplicationContext());
            tv_seq.setPadding(0, 10, 0, 10);
            tv_seq.setGravity(Gravity.CENTER);
            tv_seq.setBackgroundResource(R.color.table_header);
            tv_seq.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.table_header_text));
            tv_seq.setText("#" + (i + 1));

            TableRow.LayoutParams layout_baris2 = new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT,
                    TableRow.LayoutParams.FILL_PARENT);
            layout_baris2.setMargins(0, 1, 1, 1);
            tr_head.addView(tv_seq, layout_baris2);
        }

        tl_tg.addView(tr_head);

        for (int x = 0; x < groupList.size(); x++) {
            // Collects this date's sequence numbers; this local list hides the ExpandableListView
            // field of the same name inside the loop.
            List<Integer> list = new ArrayList<Integer>();
            // Set to 1 once any cell of this date gets a non-empty angpao value; it decides
            // whether tr_angpao is added.
            int hh_ap = 0;
            // Index of the next unused entry when the date has fewer entries than col columns.
            int cal = 0;

            for (int d = 0; d < childList.get(groupList.get(x)).size(); d++) {
                // Integer.parseInt throws NumberFormatException if a game_seq value is not a plain
                // integer.
                list.add(Integer.parseInt(childList.get(groupList.get(x)).get(d).get(TAG_SEQ)));
            }

            TableRow tr_tgl = new TableRow(getApplicationContext());
            TableRow tr_angpao = new TableRow(getApplicationContext());

            TextView tv_tgl = new TextView(getApplicationContext());
            tv_tgl.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT,
                    TableRow.LayoutParams.FILL_PARENT));
            tv_tgl.setPadding(15, 10, 15, 10);
            tv_tgl.setGravity(Gravity.CENTER);
            tv_tgl.setBackgroundResource(R.color.table_body_date);
            tv_tgl.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.table_body_date_text));

            // The red envelope image fills the first cell of the angpao row, under the date cell.
            ImageView angpao = new ImageView(getApplicationContext());
            angpao.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT,
                    TableRow.LayoutParams.FILL_PARENT));
            angpao.setBackgroundResource(R.color.table_body_date);
            angpao.setImageResource(R.mipmap.red_envelope);
            angpao.setPadding(20, 20, 20, 20);

            // The date text must be at least 10 characters long or substring throws. Characters
            // 8–9 are shown first, then a slash, then characters 5–6, with a trailing space.
            String bulan = groupList.get(x).substring(5, 7);
            String hari = groupList.get(x).substring(8, 10);
            tv_tgl.setText(String.format("%s/%s ", hari, bulan));

            TableRow.LayoutParams layout_tgl = new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT,
                    TableRow.LayoutParams.FILL_PARENT);
            layout_tgl.setMargins(1, 0, 1, 1);

            // The image cell gets a fixed height of 80 pixels so the envelope does not stretch the
            // row.
            TableRow.LayoutParams layout_angpao = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    80);
            layout_angpao.setMargins(1, 0, 1, 1);

            tr_tgl.addView(tv_tgl, layout_tgl);
            tr_angpao.addView(angpao, layout_angpao);

            // Each column adds one answer cell and one angpao cell, so both rows end up with col +
            // 1 cells.
            for (int e = 0; e < col; e++) {

                TextView tv_answer = new TextView(getApplicationContext());
                tv_answer.setWidth(40);
                tv_answer.setPadding(0, 10, 0, 10);
                tv_answer.setGravity(Gravity.CENTER);
                tv_answer.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.table_body_date_text));

                TextView tv_angpao = new TextView(getApplicationContext());
                tv_angpao.setWidth(40);
                tv_angpao.setPadding(0, 10, 0, 10);
                tv_angpao.setGravity(Gravity.CENTER);
                tv_angpao.setTextSize(12);
                tv_angpao.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.table_body_angpao_text));

                // For a date with fewer entries, entries are placed by sequence number and
                // consumed in order through cal. With col 3 and seqs [1, 3]: e=0 uses entry 0 and
                // cal becomes 1, e=1 is left blank, e=2 uses entry 1. This assumes the entries
                // arrive in ascending sequence order.
                if (list.size() < col) {
                    if (list.contains(e + 1)) {
                        if (childList.get(groupList.get(x)).get(cal).containsKey(TAG_ANGPAO_FINAL)) {
                            // An empty angpao value leaves the cell blank and does not set hh_ap.
                            if (!childList.get(groupList.get(x)).get(cal).get(TAG_ANGPAO_FINAL).equals("")) {
                                tv_angpao.setBackgroundResource(R.color.table_body_date);
                                tv_angpao.setText(childList.get(groupList.get(x)).get(cal).get(TAG_ANGPAO_FINAL));
                                hh_ap = 1;
                            }
                        }

                        // A JSON null answer arrives as the text "null" and is shown as "--".
                        if (!"null".equals(childList.get(groupList.get(x)).get(cal).get(TAG_ANS_FINAL))) {
                            tv_answer.setBackgroundResource(R.color.table_body_date);
                            tv_answer.setText(childList.get(groupList.get(x)).get(cal).get(TAG_ANS_FINAL));
                        } else {
                            tv_answer.setBackgroundResource(R.color.table_body_date);
                            tv_answer.setText("--");
                        }
                        cal = cal + 1;
                    } else {
                        // A column with no matching sequence gets no background, so the table
                        // colour shows through the gap.
                        tv_answer.setText("");
                    }
                } else {
                    // When the date has col entries, entry e goes into column e whatever its
                    // sequence number.
                    tv_answer.setBackgroundResource(R.color.table_body_date);
                    tv_answer.setText("null".equals(childList.get(groupList.get(x)).get(e).get(TAG_ANS_FINAL)) ? "--" : childList.get(groupList.get(x)).get(e).get(TAG_ANS_FINAL));

                    if (childList.get(groupList.get(x)).get(cal).containsKey(TAG_ANGPAO_FINAL)) {
                        if (!childList.get(groupList.get(x)).get(e).get(TAG_ANGPAO_FINAL).equals("")) {
                            tv_angpao.setBackgroundResource(R.color.table_body_date);
                            tv_angpao.setText(childList.get(groupList.get(x)).get(e).get(TAG_ANGPAO_FINAL));
                            hh_ap = 1;
                        }
                    }
                }

                TableRow.LayoutParams layout_angka = new TableRow.LayoutParams(
                        TableRow.LayoutParams.FILL_PARENT,
                        TableRow.LayoutParams.FILL_PARENT);
                layout_angka.setMargins(0, 0, 1, 1);
                TableRow.LayoutParams layout_ap = new TableRow.LayoutParams(
                        TableRow.LayoutParams.FILL_PARENT,
                        TableRow.LayoutParams.FILL_PARENT);
                layout_ap.setMargins(0, 0, 1, 1);

                tr_tgl.addView(tv_answer, layout_angka);
                tr_angpao.addView(tv_angpao, layout_ap);
            }

            tl_tg.addView(tr_tgl);
            // The angpao row is added only when hh_ap was set, so dates without any angpao show a
            // single row.
            if (hh_ap != 0) {
                tl_tg.addView(tr_angpao);
            }
        }
        TableLayout.LayoutParams layout_tl_tg = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        // Clearing first makes each successful reload replace the table instead of stacking a
        // second one.
        ll_history.removeAllViews();
        ll_history.addView(tl_tg, layout_tl_tg);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity; the cancel and the MainActivity start
        // still run afterwards.
        super.onBackPressed();
        if (load_data != null && load_data.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) interrupts the background thread, and a cancelled AsyncTask calls
            // onCancelled rather than onPostExecute, so the views are not updated.
            load_data.cancel(true);
        }
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Handle to the latest load; each refresh replaces it, and onBackPressed checks it.
     */
    load_data load_data;

    /**
     * Runs the history request off the main thread. onPreExecute shows the spinner, doInBackground
     * fills content, groupList and childList and sets code, and onPostExecute acts on code on the
     * main thread.
     */
    class load_data extends AsyncTask<String, String, String> {

        /**
         * Starts at 1 and is overwritten by the reply's code field, or by -991 when parsing fails.
         */
        int code = 1;
        String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {

            // The parameters are built as a query-string form: query "history", the definition
            // resource, and the center id as text.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("query", "history")
                    .appendQueryParameter("definition", getString(R.string.default_definition))
                    .appendQueryParameter("center",String.valueOf(dcenter_id));

            JSONObject json = http.checkHTTPServer(getApplicationContext(),
                    "POST", builder);
            Log.d("response: ", json.toString());

            try {
                // getInt and getString throw JSONException if the reply lacks these fields, which
                // turns into code -991.
                code = json.getInt(TAG_CODE);
                message = json.getString(TAG_MESSAGE);

                // Only code 1 parses content; any other code leaves groupList and childList as
                // they were.
                if (code == 1) {
                    content = json.getJSONArray(TAG_CONTENT);
                    groupList = new ArrayList<>();

                    // The whole response text is searched for the angpao key. If it appears
                    // anywhere, every history entry must carry that key, because getString throws
                    // JSONException for a missing one. The catch below then reports the reply as
                    // failed with code -991.
                    if (json.toString().contains(TAG_ANGPAO_FINAL)) {
                        for (int i = 0; i < content.length(); i++) {
                            JSONObject c = content.getJSONObject(i);

                            // The draw date becomes the group label and the key into childList.
                            groupList.add(c.getString(TAG_DRAW_DATE));
                            ArrayList<HashMap<String, String>> childl = new ArrayList<>();
                            // looping through All history
                            JSONArray history = c.getJSONArray(TAG_HISTORY);
                            for (int z = 0; z < history.length(); z++) {
                                JSONObject d = history.getJSONObject(z);
                                // Storing each json item in variable
                                String ID = d.getString(TAG_ID);
                                String CENTER = d.getString(TAG_CENTER);
                                String CENTER_CODE = d.getString(TAG_CENTER_CODE);
                                String DRAW_DATE = d.getString(TAG_DRAW_DATE);
                                String SEQ = d.getString(TAG_SEQ);
                                String QUEST_TEXT = d.getString(TAG_QUEST_TEXT);
                                String QUEST_TEXT_CHS = d.getString(TAG_QUEST_TEXT_CHS);
                                String ANS_FINAL = d.getString(TAG_ANS_FINAL);
                                String ANGPAO_FINAL = d.getString(TAG_ANGPAO_FINAL);

                                // creating new HashMap
                                HashMap<String, String> map = new HashMap<>();
                                map.put(TAG_ID, ID);
                                map.put(TAG_CENTER, CENTER);
                                map.put(TAG_CENTER_CODE, CENTER_CODE);
                                map.put(TAG_DRAW_DATE, DRAW_DATE);
                                map.put(TAG_SEQ, SEQ);
                                map.put(TAG_QUEST_TEXT, QUEST_TEXT);
                                map.put(TAG_QUEST_TEXT_CHS, QUEST_TEXT_CHS);
                                map.put(TAG_ANS_FINAL, ANS_FINAL);
                                map.put(TAG_ANGPAO_FINAL, ANGPAO_FINAL);

                                // adding HashList to ArrayList
                                childl.add(map);
                            }
                            // Keyed by draw date, so two content items with the same date leave
                            // the date twice in groupList but only the last list in the map.
                            childList.put(c.getString(TAG_DRAW_DATE), childl);
                        }
                    } else {
                        // Entries parsed here have no hh_ap_final key; table_history and
                        // getChildView test for that key with containsKey before reading it.
                        for (int i = 0; i < content.length(); i++) {
                            JSONObject c = content.getJSONObject(i);

                            groupList.add(c.getString(TAG_DRAW_DATE));
                            ArrayList<HashMap<String, String>> childl = new ArrayList<>();
                            // looping through All history
                            JSONArray history = c.getJSONArray(TAG_HISTORY);
                            for (int z = 0; z < history.length(); z++) {
                                JSONObject d = history.getJSONObject(z);
                                // Storing each json item in variable
                                String ID = d.getString(TAG_ID);
                                String CENTER = d.getString(TAG_CENTER);
                                String CENTER_CODE = d.getString(TAG_CENTER_CODE);
                                String DRAW_DATE = d.getString(TAG_DRAW_DATE);
                                String SEQ = d.getString(TAG_SEQ);
                                String QUEST_TEXT = d.getString(TAG_QUEST_TEXT);
                                String QUEST_TEXT_CHS = d.getString(TAG_QUEST_TEXT_CHS);
                                String ANS_FINAL = d.getString(TAG_ANS_FINAL);

                                // creating new HashMap
                                HashMap<String, String> map = new HashMap<>();
                                map.put(TAG_ID, ID);
                                map.put(TAG_CENTER, CENTER);
                                map.put(TAG_CENTER_CODE, CENTER_CODE);
                                map.put(TAG_DRAW_DATE, DRAW_DATE);
                                map.put(TAG_SEQ, SEQ);
                                map.put(TAG_QUEST_TEXT, QUEST_TEXT);
                                map.put(TAG_QUEST_TEXT_CHS, QUEST_TEXT_CHS);
                                map.put(TAG_ANS_FINAL, ANS_FINAL);

                                // adding HashList to ArrayList
                                childl.add(map);
                            }
                            childList.put(c.getString(TAG_DRAW_DATE), childl);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Every parse failure is reported as -991, which shows the same timeout message as
                // a real timeout.
                code = -991;
            }
            // The result is unused; all results travel through the activity's fields and code.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is hidden whatever the outcome.
            pb_loading.setVisibility(View.GONE);
            if (code == 1) {
                // The adapter gets the very groupList and childList objects that getChildView also
                // reads directly from the activity.
                list_dapter = new ExpandableAdapter(HistoryActivity.this, groupList, childList);
                list.setAdapter(list_dapter);
                list.setVisibility(View.VISIBLE);

                table_history();
            } else if (code == -990) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_no_connection), Toast.LENGTH_LONG).show();
                iv_refresh.setVisibility(View.VISIBLE);
            } else if (code == -991) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_timeout), Toast.LENGTH_LONG).show();
                iv_refresh.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Feeds the expandable list: each group is a draw date and each child is one entry map for
     * that date.
     */
    class ExpandableAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<String> listGroup;
        private HashMap<String, List<HashMap<String, String>>> listChild;

        public ExpandableAdapter(Context context, List<String> listGroup, HashMap<String, List<HashMap<String, String>>> listChild) {
            this.context = context;
            this.listGroup = listGroup;
            this.listChild = listChild;
        }

        @Override
        public int getGroupCount() {
            return listGroup.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Children are looked up by the date label at that position, so every label in
            // listGroup needs an entry in listChild.
            return listChild.get(listGroup.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return listGroup.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return listChild.get(listGroup.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, which is why hasStableIds returns false: a reload can put
            // different data at the same position.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

            // A recycled view is reused as is, and only its text is reset below.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.history_groups, null);
            }

            String groupText = (String) getGroup(groupPosition);

            TextView tv_group = (TextView) view.findViewById(R.id.group);

            tv_group.setText(groupText);

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.history_items, null);
            }

            TextView item_seq = (TextView) view.findViewById(R.id.tv_seq);
            TextView item_question = (TextView) view.findViewById(R.id.tv_question);
            TextView item_answer = (TextView) view.findViewById(R.id.tv_answer);
            TextView item_angpao = (TextView) view.findViewById(R.id.tv_angpao);
            LinearLayout item_ap_ll = (LinearLayout) view.findViewById(R.id.ap_ll);

            // Shows the center code, "#" plus the sequence number, and the draw date, separated by
            // spaces.
            item_seq.setText(childList.get(groupList.get(groupPosition)).get(childPosition).get(TAG_CENTER_CODE)
                    + " #" + childList.get(groupList.get(groupPosition)).get(childPosition).get(TAG_SEQ)
                    + " " + childList.get(groupList.get(groupPosition)).get(childPosition).get(TAG_DRAW_DATE));

            // "ms-MY" shows hh_quest_text and "za_CN" shows hh_quest_text_chs; for any other lang
            // value the question text is not set.
            if (lang.equals("ms-MY"))
            {
                // The regex "\\n" matches newline characters, which become <br> tags because
                // Html.fromHtml treats a raw newline as plain whitespace.
                item_question.setText(Html.fromHtml(childList.get(groupList.get(groupPosition)).get(childPosition).get(TAG_QUEST_TEXT).replaceAll("\\n", "<br>")));
            } else if (lang.equals("za_CN"))
            {
                item_question.setText(Html.fromHtml(childList.get(groupList.get(groupPosition)).get(childPosition).get(TAG_QUEST_TEXT_CHS).replaceAll("\\n", "<br>")));
            }

            // On Android, org.json's getString turns a JSON null into the text "null", which is
            // shown here as "--".
            if (childList.get(groupList.get(groupPosition)).get(childPosition).get(TAG_ANS_FINAL).equals("null")) {
                item_answer.setText("--");
            } else {
                item_answer.setText(childList.get(groupList.get(groupPosition)).get(childPosition).get(TAG_ANS_FINAL));
            }

            // Only entries carrying the angpao key change the visibility of the angpao line; an
            // empty value hides it, and any other value is shown.
            if (childList.get(groupList.get(groupPosition)).get(childPosition).containsKey(TAG_ANGPAO_FINAL)) {
                if (childList.get(groupList.get(groupPosition)).get(childPosition).get(TAG_ANGPAO_FINAL).equals("")) {
                    item_ap_ll.setVisibility(View.GONE);
                } else {
                    item_angpao.setText(childList.get(groupList.get(groupPosition)).get(childPosition).get(TAG_ANGPAO_FINAL));
                    item_ap_ll.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // No child can be selected, so tapping an entry does nothing.
            return false;
        }
    }

}
