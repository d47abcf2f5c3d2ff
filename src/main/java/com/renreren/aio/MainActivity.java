/*
 * Shows the current draw's questions fetched from a server, lets the user pick a guess from 0 to
 * 37 on a wheel for each question, keeps those guesses in a local SQLlite store, and later scores
 * them against the server's answers. onCreate reads the saved language and center, then either
 * opens settings or counts scores, collects unsynced rows and starts load_data. When load_data
 * finishes, it fills load_dataList and centerList; ChangeCenter then narrows them to
 * centerseqList, and ChangeQuestion shows one entry and sets id, which the wheel listeners use as
 * the key when saving a guess. Tapping the score runs sync_score, which matches syncList against
 * the server's answers and writes a score of 1 or 0 per draw. The shared fields id, syncid,
 * syncList, load_dataList and content tie these steps together.
 */
package com.renreren.aio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import common.HTTP;
import common.SQLlite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	
	HTTP http = new HTTP();
	/**
	 * Kept so the navigation handlers can cancel a load that is still running before they finish
	 * this activity.
	 */
	load_data load_data;
		
	// array
	JSONArray content = null;
	// keys json
		private static final String TAG_CODE = "code";
		private static final String TAG_MESSAGE = "message";
		private static final String TAG_CONTENT = "content";
		
		/**
		 * Keys of each row in the question response; ChangeCenter copies the same keys into
		 * centerseqList.
		 */
		static final String TAG_DRAW_ID = "draw_id";
		static final String TAG_CENTER_ID = "center_id";
		static final String TAG_CENTER_CODE = "center_code";
		static final String TAG_DRAW_DATE = "draw_date";
		static final String TAG_GAME_SEQ = "game_seq";
		static final String TAG_QUEST_TEXT = "quest_text";
		static final String TAG_QUEST_TEXT_CHS = "quest_text_chs";
		static final String TAG_COUNTDOWN1 = "countdown1";
		static final String TAG_COUNTDOWN2 = "countdown2";
		
		static final String TAG_QUEST_NEXT = "next_question";
		static final String TAG_ANS_FINAL = "ans_final";

		
		// set
		private LinearLayout ll_seq,ll_question,ll_status;
		private Spinner sp_center;
		private Button bt_definition, bt_history ;
	// content
	List<String> centerList;
	/**
	 * Rows of the selected center in server order; an index here is the position passed to
	 * ChangeQuestion and the tab index in ll_seq.
	 */
	ArrayList<HashMap<String, String>> centerseqList;
	ArrayList<HashMap<String,String>> load_dataList;
	/**
	 * Draw id of the question on screen. While it is 0, neither wheel listener saves a guess.
	 */
	int id;

	private TextView tv_score,tv_date,tv_pantun,tv_correct,tv_wrong,tv_status,tv_next_question,tv_countdown;
	private ImageView iv_setting,iv_refresh;
	private ProgressBar pb_loading;
	
	// setting
	static String lang="";
	static String dcenter = "";
	static int dcenter_id;
	boolean show_interstitial;
	
	
	// timer
	CounterClass timer;
	/**
	 * Tells onPostExecute whether to build a new CounterClass or restart the existing one, and
	 * tells onBackPressed and onDestroy whether there is a timer to cancel.
	 */
	boolean isCounterRunning;
	/**
	 * True while the user drags the wheel, so changedListener skips the many intermediate values
	 * and only the scroll-finished listener saves.
	 */
	private boolean wheelScrolled = false;
	
	StringBuilder syncid;
	/**
	 * syncList maps draw id to local guess for unsynced rows; sync_dataList maps draw id to the
	 * server's final answer and is filled by sync_score.
	 */
	Map<String, String> syncList,sync_dataList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_main);
		syncid = new StringBuilder();
		syncList = new HashMap<String, String>();
		sync_dataList = new HashMap<String, String>();
		load_dataList = new ArrayList<HashMap<String,String>>();
		id = 0;
		isCounterRunning = false;

		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		
		lang = prefs.getString("lang", getString(R.string.default_lang));
		dcenter = prefs.getString("center", getString(R.string.default_center));
		// The default comes from a string resource parsed with Integer.valueOf, so that resource
		// must hold a plain integer.
		dcenter_id = prefs.getInt("center_id", Integer.valueOf(getString(R.string.default_center_id)));
		show_interstitial = prefs.getBoolean("show_interstitial",true);
		
		

		ll_seq = (LinearLayout) findViewById(R.id.ll_seq);
		ll_question = (LinearLayout) findViewById(R.id.ll_question);
		ll_status = (LinearLayout) findViewById(R.id.ll_status);
		
		sp_center = (Spinner) findViewById(R.id.sp_center);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		tv_score = (TextView) findViewById(R.id.tv_score);
		tv_correct = (TextView) findViewById(R.id.tv_correct);
		tv_wrong = (TextView) findViewById(R.id.tv_wrong);	
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_countdown = (TextView) findViewById(R.id.tv_countdown);
		tv_pantun = (TextView) findViewById(R.id.tv_pantun);
		tv_status = (TextView) findViewById(R.id.tv_status);
		tv_next_question = (TextView) findViewById(R.id.tv_next_question);
		bt_history = (Button) findViewById(R.id.bt_history);
		bt_definition = (Button) findViewById(R.id.bt_definition);
		iv_setting = (ImageView) findViewById(R.id.iv_setting);		
		iv_refresh = (ImageView) findViewById(R.id.iv_refresh);
		// ScoreEmpty runs first so the sync request carries the rows that are unsynced right now;
		// with none, nothing is sent.
		tv_score.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScoreEmpty();
				if(!syncid.toString().equals(""))
				new sync_score().execute();
			}
		});
		
		// position indexes centerList, which also backs the spinner adapter; ChangeQuestion(0)
		// then opens the first sequence of that center.
		sp_center.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					ChangeCenter(position);
					ChangeQuestion(0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		bt_history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the
				// load does not update views of the activity that is finishing.
				if(load_data!=null && load_data.getStatus() == AsyncTask.Status.RUNNING)
				{
					load_data.cancel(true);
				}
				Intent i = new Intent(getApplicationContext(), HistoryActivity.class);
				startActivity(i);
				finish();
			}
		});
		
		bt_definition.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(load_data!=null && load_data.getStatus() == AsyncTask.Status.RUNNING)
				{
					load_data.cancel(true);
				}
				Intent i = new Intent(getApplicationContext(), DefinitionActivity.class);
				startActivity(i);
				finish();	
					
			}
		});
		
		iv_setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(load_data!=null && load_data.getStatus() == AsyncTask.Status.RUNNING)
				{
					load_data.cancel(true);
				}
				Intent i = new Intent(getApplicationContext(), SettingActivity.class);
				startActivity(i);
				finish();
				
			}
		});
		
		iv_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hidden while a reload runs; onPostExecute shows it again only for the -990 and
				// -991 results.
				iv_refresh.setVisibility(View.GONE);
				(load_data = new load_data()).execute();
			}
		});
		
		// A center id of 0 means no center has been chosen, so the user is sent to settings and
		// this screen closes.
		if(dcenter_id == 0)
		{
			Intent i = new Intent(getApplicationContext(), SettingActivity.class);
			startActivity(i);
			finish();	
		}
		else{
			CountGuess();
			ScoreEmpty();
			(load_data = new load_data()).execute();
			initWheel(R.id.wv_guess);
		}
		// syncid is filled only by ScoreEmpty in the else branch, so the score blinks only when a
		// center is set and unsynced guesses exist.
		if(!syncid.toString().equals(""))
		{
			// A 20 ms fade-in, repeated forever in reverse, makes the score text flicker quickly
			// as a prompt to tap and sync.
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
	        animation.setDuration(20);
	        animation.setStartOffset(20);
	        animation.setRepeatMode(Animation.REVERSE);
	        animation.setRepeatCount(Animation.INFINITE);
	        tv_score.startAnimation(animation);
		}
	}
	
/**
 * Fills syncList with every unsynced row and syncid with their ids as a comma list, e.g. rows 12
 * and 15 give "12,15". Both are cleared first, so each call holds only what is unsynced now.
 */
public void ScoreEmpty()
{
	ArrayList<HashMap<String, String>> LoadData = new SQLlite(this).SyncData();
	syncid.setLength(0);
	syncList.clear();
	
	// A null result leaves both syncid and syncList empty, the same as having no unsynced rows.
	if(LoadData != null)
	{
		for(int i=0;i<LoadData.size();i++)
		{
			syncList.put(LoadData.get(i).get("id"), LoadData.get(i).get("guess"));
			syncid.append(LoadData.get(i).get("id"));
			if(i < LoadData.size()-1)
				syncid.append(",");
		}
	}
}
	/**
	 * Sets the correct and wrong totals from CountData. A row whose guess is "Correct" gives its
	 * score column as the correct count, and likewise for "Wrong"; rows {Correct, 3} and {Wrong,
	 * 5} show 3 and 5. A missing row leaves "0", and a later matching row overrides an earlier
	 * one.
	 */
	public void CountGuess()
	{
		String benar = "0" ,salah = "0";
		ArrayList<HashMap<String, String>> LoadData = new SQLlite(this).CountData();

    	
    	if(LoadData != null)
    	{
    		for(int i=0;i<LoadData.size();i++)
    		{
    			if(LoadData.get(i).get("guess").equals("Correct"))
    			{
    				benar = LoadData.get(i).get("score");
    			}
    			else if(LoadData.get(i).get("guess").equals("Wrong"))
    			{
    				salah = LoadData.get(i).get("score");
    			}
    			
    		}
    	}
    	
		tv_correct.setText(benar);
		tv_wrong.setText(salah);
	}
	
    public void ShowData(int id)
    {
    	SQLlite guesslist = new SQLlite(this);
    	
		String[] list = guesslist.SelectData(id);
		
		if(list != null)
		{
			// list[1] holds the stored guess. The wheel adapter starts at 0, so the item index
			// equals the guess number; a stored 12 selects item 12.
			getWheel(R.id.wv_guess).setCurrentItem(Integer.parseInt(list[1]));
		}
		else
		{
			// 0 is no guess, and is never saved.
			getWheel(R.id.wv_guess).setCurrentItem(0);
		}
    }
	
	/**
	 * Inserts or updates the guess for a draw id, depending on whether SelectData finds a row. A
	 * result of 0 or less rows affected counts as failure, shows the error toast and returns
	 * false; each success also shows a toast.
	 */
	public boolean SaveGuess(int id,int guess)
    {
    	SQLlite guesslist = new SQLlite(this);
    	
    	String[] list = guesslist.SelectData(id);

    	if(list != null)
    	{	 
    		if(guesslist.UpdateData(id, guess)<=0)
    		{
    			Toast.makeText(this, getString(R.string.sql_error), Toast.LENGTH_SHORT).show();
    	    	return false;
    		}
    		else
    		{
    			Toast.makeText(this, getString(R.string.sql_update_succress), Toast.LENGTH_SHORT).show();
    		}
    	}
    	else
    	{    		
    		if(guesslist.InsertData(id, guess)<=0)
    		{
    			Toast.makeText(this, getString(R.string.sql_error), Toast.LENGTH_SHORT).show();
    	    	return false;
    		}
    		else
    		{
    			Toast.makeText(this, getString(R.string.sql_add_succress), Toast.LENGTH_SHORT).show();
    		}
    	}
    	return true;
    }
	
	/**
	 * Writes 1 for a correct guess or 0 for a wrong one. A result of 0 or less rows affected shows
	 * the error toast and returns false.
	 */
	public boolean UpdateScore(int id,int score)
    { 
		SQLlite guesslist = new SQLlite(this);     	
		if(guesslist.UpdateScore(id, score)<=0)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.sql_error), Toast.LENGTH_SHORT).show();
	    	return false;
		}
    	return true;
    }
	
	/**
	 * Rebuilds centerseqList from scratch with each load_dataList row whose center_code equals
	 * centerList[postion], keeping server order. ChangeQuestion(0) needs at least one matching row
	 * here.
	 */
	public void ChangeCenter(int postion)
	{
		centerseqList = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < load_dataList.size(); i++) {
			if (centerList.get(postion).equals(load_dataList.get(i).get(TAG_CENTER_CODE)))
			{	
				// creating new HashMap
				HashMap<String, String> map = new HashMap<String, String>();

				// adding each child node to HashMap key => value
				map.put(TAG_DRAW_ID, load_dataList.get(i).get(TAG_DRAW_ID));
				map.put(TAG_CENTER_ID, load_dataList.get(i).get(TAG_CENTER_ID));
				map.put(TAG_CENTER_CODE, load_dataList.get(i).get(TAG_CENTER_CODE));
				map.put(TAG_DRAW_DATE, load_dataList.get(i).get(TAG_DRAW_DATE));
				map.put(TAG_GAME_SEQ, load_dataList.get(i).get(TAG_GAME_SEQ));
				map.put(TAG_QUEST_TEXT, load_dataList.get(i).get(TAG_QUEST_TEXT));
				map.put(TAG_QUEST_TEXT_CHS, load_dataList.get(i).get(TAG_QUEST_TEXT_CHS));
				map.put(TAG_COUNTDOWN1, load_dataList.get(i).get(TAG_COUNTDOWN1));
				map.put(TAG_COUNTDOWN2, load_dataList.get(i).get(TAG_COUNTDOWN2));				
				centerseqList.add(map);				
			}
		}
	}
	
	/**
	 * Makes centerseqList[postion] the current question. It sets id, shows the date and question
	 * text, moves the wheel to the stored guess, and rebuilds one tab per sequence with the chosen
	 * tab highlighted.
	 */
	public void ChangeQuestion(final int postion)
	{
		id = Integer.parseInt(centerseqList.get(postion).get("draw_id"));
		tv_date.setText(Html.fromHtml(centerseqList.get(postion).get(TAG_DRAW_DATE)));		
		// Only "ms-MY" and "za_CN" pick a text; any other language leaves tv_pantun as it was.
		if (lang.equals("ms-MY"))
		{	tv_pantun.setText(Html.fromHtml(centerseqList.get(postion).get(TAG_QUEST_TEXT).replaceAll("\\n", "<br>")));		
		}
		else if (lang.equals("za_CN")) 
		{
			tv_pantun.setText(Html.fromHtml(centerseqList.get(postion).get(TAG_QUEST_TEXT_CHS).replaceAll("\\n", "<br>")));		
		}
		
		ShowData(Integer.parseInt(centerseqList.get(postion).get("draw_id")));
		ll_seq.removeAllViews();
		for (int i = 0; i < centerseqList.size(); i++) {
            TextView seqView = new TextView(getApplicationContext());
            if (postion == i) {
            	seqView.setText(centerseqList.get(i).get(TAG_GAME_SEQ));
            	seqView.setBackgroundResource(R.drawable.textview_seq_active);
            	seqView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            	seqView.setTextColor(Color.parseColor("#e9b700"));
            } else {
            	seqView.setText(centerseqList.get(i).get(TAG_GAME_SEQ));
            	seqView.setBackgroundResource(R.drawable.textview_seq);
            	seqView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            	seqView.setTextColor(Color.parseColor("#ffffff"));
            }
            // The anonymous listener needs a final copy of the loop index.
            final int j = i;
            
            seqView.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping a tab re-runs ChangeQuestion, which clears and redraws all tabs with
					// the new one highlighted.
					ChangeQuestion(j);					
				}
			});
            ll_seq.addView(seqView);
            // getLayoutParams is read only after addView, because LinearLayout attaches its
            // LayoutParams when the view is added.
            LinearLayout.LayoutParams llLayoutParams = (LinearLayout.LayoutParams) seqView.getLayoutParams();
            llLayoutParams.setMargins(4, 0, 4, 0);
            seqView.setLayoutParams(llLayoutParams);
        }
	}
	
	
	private void initWheel(int id) {
        WheelView wheel = getWheel(id);
        // Values 0 to 37; 0 stands for no guess, so both listeners skip it, and cyclic scrolling
        // wraps 37 back to 0.
        wheel.setViewAdapter(new NumericWheelAdapter(this, 0, 37));
        wheel.setCurrentItem(0);
        wheel.addChangingListener(changedListener);
        wheel.addScrollingListener(scrolledListener);
        wheel.setCyclic(true);
        wheel.setEnabled(true);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
    }
	
	private WheelView getWheel(int id) {
        return (WheelView) findViewById(id);
    }
	
	// Wheel scroll listener: saves the guess once scrolling stops
    OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {
        	wheelScrolled = true;
        }
        // wheelScrolled is cleared before the check, so after a drag only id and guess decide
        // whether to save.
        public void onScrollingFinished(WheelView wheel) {
        	wheelScrolled = false;
    		int guess = getWheel(R.id.wv_guess).getCurrentItem();
    		    		
            if(!wheelScrolled && id != 0 && guess != 0){
               	SaveGuess(id, guess);
               	
               	// Re-reads show_interstitial after each saved guess so the field follows the
               	// current preference.
               	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
               	show_interstitial = prefs.getBoolean("show_interstitial",true);
            }            
        }
    };
	
    // Wheel changed listener
    private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
        	int guess = getWheel(R.id.wv_guess).getCurrentItem();
        	
            // Saves only changes that happen while no drag is in progress; during a drag,
            // onScrollingFinished does the saving once.
            if(!wheelScrolled && id != 0 && guess != 0)
            	SaveGuess(id, guess);
        }
    };

	@Override
	protected void onResume() {			    		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// A different saved language restarts the activity so texts load in that language;
		// otherwise only the totals are refreshed, for example after returning from another
		// screen.
		if(!prefs.getString("lang", lang).equals(lang))
		{
			refresh();
		}
		else
		{
			CountGuess();
		}
		
		
		// refresh only queues the restart, so this locale update still runs before the new
		// instance inflates its layout.
		if(!prefs.getString("lang", lang).equals(lang))
		{
			Locale locale = new Locale(prefs.getString("lang", lang)); 
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext()
					.getResources().getDisplayMetrics());
		}
		
		super.onResume();
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// The timer runs on the main looper, so it is cancelled before the process is killed.
    	if (this.isCounterRunning) {
            this.timer.cancel();
        }
    	android.os.Process.killProcess(android.os.Process.myPid());
    	System.exit(0);
    }
	
	private void refresh() {
		finish();
		startActivity(getIntent());		
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (this.isCounterRunning) {
            this.timer.cancel();
        }
    }
	
	/**
	 * Counts down to the next live draw, updating tv_countdown every tick. When it ends, it opens
	 * LiveActivity without finishing this one. position is stored but never read.
	 */
	public class CounterClass extends CountDownTimer {
        int position;        
        
        public CounterClass(int position, long millisInFuture,
	          long countDownInterval) {
	      super(millisInFuture, countDownInterval);	
	      this.position = position;
        }
        
        @Override
        public void onFinish() {
        	isCounterRunning = false;
            tv_countdown.setText("Completed.");
            
            Intent i = new Intent(getApplicationContext(), LiveActivity.class);
			startActivity(i);
        }
        @Override
        public void onTick(long millisUntilFinished) {

            // Splits the remaining time into hours, minutes and seconds. For 3,725,000 ms: 1 hour;
            // 62 total minutes minus 60 gives 2; 3725 total seconds minus 3720 gives 5, shown as
            // 01, 02 and 05 with the localized unit words.
            String hms = String.format("%02d "+getString(R.string.hour)+" : %02d "+getString(R.string.minute)+" : %02d "+getString(R.string.second), TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
            		  TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
            		  TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
              tv_countdown.setText("Next Live: "+hms);
        }        
    }
	
	
	// Load Data
	class load_data extends AsyncTask<String, String, String> {

		/**
		 * These fields are overwritten for each row in the loop, so after parsing they hold the
		 * last row.
		 */
		String draw_id;
		String draw_date;
		String center_id;
		String center_code;
		String game_seq;
		String quest_text;
		String quest_text_chs;
		String countdown1;
		String countdown2;
		/**
		 * Starts at 1 and is replaced by the server's code, or by -991 when parsing fails;
		 * onPostExecute branches on it.
		 */
		int code=1;
		String message="";
		String next_question = "";
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// set progressbar
			pb_loading.setVisibility(View.VISIBLE);
			
		}
		
		@Override
		protected String doInBackground(String... args) {

			// The question request sends the default definition and the chosen center id as POST
			// parameters.
			Uri.Builder builder = new Uri.Builder()
			.appendQueryParameter("query", "question")
			.appendQueryParameter("definition", getString(R.string.default_definition))
			.appendQueryParameter("center", String.valueOf(dcenter_id));						
			
			JSONObject response = http.checkHTTPServer(getApplicationContext(), "POST", builder);		
			Log.d("response: ", response.toString());
			
			try {				
				// Any JSONException, including a missing code or message field, jumps to the catch
				// and sets -991, which shows the timeout message.
				code = response.getInt(TAG_CODE);
				message = response.getString(TAG_MESSAGE);
				if (code == 1) {	
					content = response.getJSONArray(TAG_CONTENT);		
					// centerList is rebuilt on each load; the contains check below keeps each
					// center code once, in first-seen order.
					centerList = new ArrayList<String>();
					if (content != null) {
						// looping through All schedule
						for (int i = 0; i < content.length(); i++) {
							JSONObject c = content.getJSONObject(i);

							// Storing each json item in variable
							draw_id = c.getString(TAG_DRAW_ID);
							center_id = c.getString(TAG_CENTER_ID);
							center_code = c.getString(TAG_CENTER_CODE);
							draw_date = c.getString(TAG_DRAW_DATE);

							game_seq = c.getString(TAG_GAME_SEQ);
							quest_text = c.getString(TAG_QUEST_TEXT);
							quest_text_chs = c.getString(TAG_QUEST_TEXT_CHS);

							countdown1 = c.getString(TAG_COUNTDOWN1);
							countdown2 = c.getString(TAG_COUNTDOWN2);

							

							// creating new HashMap
							HashMap<String, String> map = new HashMap<String, String>();

							// adding each child node to HashMap key => value
							map.put(TAG_DRAW_ID, draw_id);
							map.put(TAG_CENTER_ID, center_id);
							map.put(TAG_CENTER_CODE, center_code);
							map.put(TAG_DRAW_DATE, draw_date);
							map.put(TAG_GAME_SEQ, game_seq);
							map.put(TAG_QUEST_TEXT, quest_text);
							map.put(TAG_QUEST_TEXT_CHS, quest_text_chs);
							
							map.put(TAG_COUNTDOWN1, countdown1);
							map.put(TAG_COUNTDOWN2, countdown2);
							
							if (!centerList.contains(center_code))
							centerList.add(center_code);
							
							// load_dataList is appended to and never cleared here; ChangeCenter
							// reads it on each spinner selection.
							load_dataList.add(map);
						}
						}	
				} else if (code == 6)
				{
						
						// For code 6 the content field is an object rather than an array; this
						// local name hides the field of the same name.
						JSONObject content = response.getJSONObject(TAG_CONTENT);
						next_question = content.getString(TAG_QUEST_NEXT);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				code = -991;
			}

			return null;
		}

		protected void onPostExecute(String file_url) {

			// progressbar
			pb_loading.setVisibility(View.GONE);
			
			if (code == 1 && draw_id != null)
			{
				// draw_id and the question texts hold the last row parsed in the loop, and stay
				// null for an empty list.
				// ChangeCenter(0) and ChangeQuestion(0) below then show the first question of the
				// first center instead.
				id = Integer.parseInt(draw_id);
				tv_date.setText(Html.fromHtml(draw_date));
				if (lang.equals("ms-MY"))
				{
					tv_pantun.setText(Html.fromHtml(quest_text.replaceAll("\\n", "<br>")));
				}
				else if (lang.equals("za_CN"))
				{
					tv_pantun.setText(Html.fromHtml(quest_text_chs.replaceAll("\\n", "<br>")));
				}
				ShowData(id);
				
				ll_question.setVisibility(View.VISIBLE);
				ChangeCenter(0);
				ChangeQuestion(0);
				// The spinner lists each distinct center code; its selection listener calls
				// ChangeCenter and ChangeQuestion again for the chosen one.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this,R.layout.main_spinner_center,centerList);
				adapter.setDropDownViewResource(R.layout.main_spinner_dropdown_item);
				sp_center.setAdapter(adapter);
				
				if (!isCounterRunning) {
					// The first row's countdown2 is parsed as milliseconds until the next live
					// draw, with a tick every 1000 ms.
					timer = new CounterClass(0, Long.parseLong(load_dataList.get(0).get(TAG_COUNTDOWN2)), 1000);  
					isCounterRunning = true;
					timer.start();
				} else {
					// Restarting reuses the duration the timer was built with, not this load's
					// countdown2.
					timer.cancel();
					timer.start();
				}
			}
			else if(code == 4)
			{
				// Code 4 shows the no-question status but leaves ll_question visible.
				tv_status.setText(Html.fromHtml(getString(R.string.no_question)));
				ll_status.setVisibility(View.VISIBLE);
			}
			else if(code == 5)
			{
					// Code 5 switches straight to LiveActivity and closes this screen.
					Intent i = new Intent(getApplicationContext(), LiveActivity.class);
					startActivity(i);
					finish();
			}
			else if(code == 6)
			{
				
				tv_status.setText(Html.fromHtml(getString(R.string.no_question)));
				tv_next_question.setText(Html.fromHtml(getString(R.string.next_question)+" : "+next_question));
				ll_question.setVisibility(View.GONE);
				ll_status.setVisibility(View.VISIBLE);
			}
			else if(code == -990)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.msg_no_connection),
						Toast.LENGTH_LONG).show();
				// The refresh icon lets the user start a new load_data after a connection or parse
				// failure.
				iv_refresh.setVisibility(View.VISIBLE);
			}
			else if(code == -991)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.msg_timeout),
						Toast.LENGTH_LONG).show();
				iv_refresh.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onCancelled() {
			
			// Runs in place of onPostExecute after cancel(true), so the spinner is hidden here as
			// well.
			pb_loading.setVisibility(View.GONE);
			
			super.onCancelled();
		}
	}
	
	// Sync
	class sync_score extends AsyncTask<String, String, String> {

		String draw_id;
		String ans_final = "";
		
		int code=1;
		String message="";

		ProgressDialog Loading;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The dialog cannot be cancelled, which blocks input until onPostExecute dismisses it.
			Loading = new ProgressDialog(MainActivity.this);
	        Loading.setMessage("Synchronize...");
	 
	        Loading.setIndeterminate(false);
	        Loading.setCancelable(false);
	        Loading.show();
			
		}
		
		@Override
		protected String doInBackground(String... args) {

			// drawid carries the comma list built by ScoreEmpty, for example "12,15".
			Uri.Builder builder = new Uri.Builder()
			.appendQueryParameter("query", "sync_score")
			.appendQueryParameter("center", String.valueOf(dcenter_id))
			.appendQueryParameter("drawid", syncid.toString());						
			
			JSONObject response = http.checkHTTPServer(getApplicationContext(), "POST", builder);		
			Log.d("response: ", response.toString());
			
			try {				
				code = response.getInt(TAG_CODE);
				message = response.getString(TAG_MESSAGE);
				if (code == 1) {	
					content = response.getJSONArray(TAG_CONTENT);		
					
					// looping through All sync
					for (int i = 0; i < content.length(); i++) {
						JSONObject c = content.getJSONObject(i);

						draw_id = c.getString(TAG_DRAW_ID);
						ans_final = c.getString(TAG_ANS_FINAL);
						
						// Keyed by draw id, so a repeated id keeps its last answer. Entries stay
						// across syncs because the map is not cleared.
						sync_dataList.put(draw_id, ans_final);
					}
				}

			} catch (JSONException e) {
				// If the code field itself fails to parse, code keeps its default of 1, so
				// onPostExecute still runs the scoring loop with whatever sync_dataList already
				// holds.
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(String file_url) {
			
			Loading.dismiss();
			
			// Only draws the server answered are scored. A guess must equal the answer string
			// exactly: guess "7" with answer "7" scores 1, while an answer of "07" scores 0.
			// Unanswered draws are left for a later sync.
			if (code == 1)
			{	int benar = 0, salah = 0;
				for (String id : syncList.keySet()) {
					if (sync_dataList.containsKey(id))
					{
						//guess
						String guess = syncList.get(id);
						//ans
						String ans = sync_dataList.get(id);
						if (guess.equals(ans))
						{
							UpdateScore(Integer.valueOf(id), 1);
							Log.d("R",id+"Correct");
							benar++;
						}						
						else
						{
							UpdateScore(Integer.valueOf(id), 0);
							Log.d("R",id+"Wrong");
							salah++;
						}
					}
				}
				
				Toast.makeText(getApplicationContext(), "Sync "+"Correct:"+benar+" Wrong: "+salah, Toast.LENGTH_LONG).show();
				// Reloads the totals so the screen shows the scores just written.
				CountGuess();
			}
			else if(code == -990)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.msg_no_connection),
						Toast.LENGTH_LONG).show();
				// The refresh icon is shown for sync failures too, and it starts a new question
				// load, not a new sync.
				iv_refresh.setVisibility(View.VISIBLE);
			}
			else if(code == -991)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.msg_timeout),
						Toast.LENGTH_LONG).show();
				iv_refresh.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
}
