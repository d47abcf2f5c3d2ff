/*
 * Shows the current draw of the user's chosen center and spins two digit wheels until the draw's
 * final answer arrives. It then sets the wheels to that answer and marks the user's stored guess
 * right or wrong. One repeating timer reloads the draw through the load_data task, and a second
 * one spins the wheels. load_data's onPostExecute drives the flow: the first result with a draw
 * starts the wheel timer, and a later result with a final answer sets done and cancels both timer
 * tasks. The wheels' scroll listener then shows the answer, calls updateStatus and saves the
 * score.
 */
package com.renreren.aio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import common.HTTP;
import common.SQLlite;

import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveActivity extends Activity {

	// JSON parsing
	private static final String TAG_CODE = "code";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_CONTENT = "content";

	// keys of a draw entry
	static final String TAG_DRAW_ID 	= "draw_id";
	static final String TAG_DRAW_DATE 	= "draw_date";
	static final String TAG_QUEST_TEXT 	= "quest_text";
	static final String TAG_QUEST_TEXT_CHS 	= "quest_text_chs";
	static final String TAG_ANSWER_FINAL= "ans_final";
	static final String TAG_ANGPAO_FINAL= "ap_final";
	
	// SharedPreferences
	static String lang = "";
	static String dcenter = "";
	/**
	 * dcenter_id 0 means no center id has been resolved; onCreate sends the user to the settings
	 * in that case.
	 */
	static int dcenter_id = 0;
	
	/**
	 * ans_guess is the stored guess of the shown draw, set by ShowData, and ans_correct is the
	 * final answer, set in onPostExecute; updateStatus compares them as strings, so "07" and "7"
	 * do not match.
	 */
	String ans_guess;
	String ans_correct;
	
	String ap_answer;
	
	/**
	 * The draw whose answer is final; updateStatus saves the score under this id.
	 */
	int id;
	
	HTTP http = new HTTP();
	JSONArray content = null;
	
	/**
	 * done turns true once a final answer arrives after the first load; it stops further spins and
	 * reloads and lets the scroll listener reveal the answer. first_run stays true until the first
	 * load that finds a draw, so startWheel is called from there only once.
	 */
	private volatile boolean done 	  = false;
	private volatile boolean first_run = true;
	
	private int interval_wheel 	= 1000;	// 1000 = 1 second
	private int interval_result = 30000;	// 1000 = 1 second
	
	// UI Element
	private LinearLayout ll_question;
	private LinearLayout ll_guess;
	private LinearLayout ll_status;
	private LinearLayout ll_ap;
	
	private ProgressBar pb_loading;
	private TextView tv_dateseqtime;
	private TextView tv_quest;
	private TextView tv_angpao;

	private ImageView iv_icon_status;
	private TextView  tv_answer_status;
	
	private Button bt_back;
	
	// Timer and Handler
	//
    TimerTask timetask_wheel;
    TimerTask timetask_result;
    private boolean wheelScrolled = false;
	
    /**
     * The handlers are created with the activity on the main thread, so work the timer threads
     * post to them runs on the UI thread, where views may be changed and AsyncTask.execute called.
     */
    Handler handler_wheel 	= new Handler();
    Timer timer_wheel 		= new Timer();
	
    Handler handler_result 	= new Handler();
    Timer timer_result 		= new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState); 			// call father

		setContentView(R.layout.live);					// the main view

		// Load user setting
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        lang 			= sharedPrefs.getString("lang", 		getString(R.string.default_lang));
        dcenter 		= sharedPrefs.getString("center", 		getString(R.string.default_center));
        dcenter_id 		= sharedPrefs.getInt(	"center_id", 	Integer.valueOf(getString(R.string.default_center_id)) );
        
        // Set UI ID
        ll_question = 	(LinearLayout) this.findViewById(R.id.ll_question);
        ll_guess 	= 	(LinearLayout) this.findViewById(R.id.ll_guess);
        ll_status 	= 	(LinearLayout) this.findViewById(R.id.ll_status);
        ll_ap 		= 	(LinearLayout) this.findViewById(R.id.ll_ap);
        
        pb_loading 		= 	(ProgressBar)this.findViewById(R.id.pb_loading);
        
		tv_dateseqtime 	= 	(TextView)this.findViewById(R.id.tv_dateseqtime);
		tv_quest 		= 	(TextView)this.findViewById(R.id.tv_quest);
		tv_angpao 		= 	(TextView)this.findViewById(R.id.tv_angpao);
		
		
		iv_icon_status 	= 	(ImageView)this.findViewById(R.id.iv_icon_status);
		tv_answer_status= 	(TextView)this.findViewById(R.id.tv_answer_status);
		
        bt_back = (Button) this.findViewById(R.id.bt_back);
        
        // finish() does not end onCreate, so the wheels, the first load and the result timer below
        // are still set up before the activity closes.
        if(dcenter_id==0){
        	//show Setting page
        	Intent i = new Intent(getApplicationContext(), SettingActivity.class);
    		startActivity(i);
    		finish();
        }
        
        // The wheels are set up before any load, since startWheel and the scroll listener look
        // them up by id.
        initWheel(R.id.answer1);
        initWheel(R.id.answer2);
        
        // first run
        new load_data().execute();
        
        // start the Result Looper
        startResult();
        
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        
	} // end onCreate
	
	
	
	/**
	 * Spins both wheels every interval_wheel ms, starting at once, while done is false; it is
	 * called only from the first load that finds a draw.
	 */
	public void startWheel(){

		timetask_wheel =  new TimerTask() {
			
			@Override
			public void run() {
				// A TimerTask runs on the Timer's own thread, so the wheel views are touched only
				// inside the posted Runnable.
				handler_wheel.post(new Runnable() {
					
					@Override
					public void run(){
						Log.d( "startWheel", "run");
						if(!done){
							mixWheel(R.id.answer1);
							mixWheel(R.id.answer2);
						}
					}
				});
			}
		};
		
		timer_wheel.schedule(timetask_wheel, 0, interval_wheel);
		
	}
	
	/**
	 * Only the task is cancelled; timer_wheel itself stays alive until onDestroy.
	 */
	public void stopWheel(){

		if(timetask_wheel!= null){
			timetask_wheel.cancel();
		}
		
	}

	/**
	 * Reloads the draw every interval_result ms. The first run has no delay, so together with the
	 * load started in onCreate, two loads begin right away.
	 */
	public void startResult(){
				
				timetask_result = new TimerTask() {
					
					@Override
					public void run() {
						
						handler_result.post(new Runnable() {
							
							@Override
							public void run(){
								Log.d( "startResult", "run");
								
								if(!done){
									
									// reload the result
							        new load_data().execute();
									
								}
								
							}
						});
					}
				};
				
				timer_result.schedule(timetask_result, 0, interval_result);
		
	}

	public void stopResult(){

		if(timetask_result!= null){
			timetask_result.cancel();
		}
		
	}
	
	// shows the stored guess of the given draw
	public void ShowData(int draw_id){
		
		//Retrieve the values
		String guess0 	= null;
		String guess1 	= null;
		
		TextView tv_guess0   = (TextView)this.findViewById(R.id.guess1);
		TextView tv_guess1   = (TextView)this.findViewById(R.id.guess2);

		SQLlite dbHelper = new SQLlite(LiveActivity.this);
		
		// Index 1 of the returned row is taken as the guess; with no row, ans_guess and both guess
		// views keep whatever they held.
		String[] data = dbHelper.SelectData(draw_id);
		if(data!=null) {
			ans_guess = data[1];

			guess0 		= "0";
			guess1 		= data[1];
			char num[] 	= guess1.toCharArray();
			
			// A one-digit guess is padded with a leading zero: "7" shows as 0 and 7, while "42"
			// shows as 4 and 2. Any other length leaves the views as they were but still sets
			// ans_guess.
			if(num.length==1){
				tv_guess0.setText(guess0);
				tv_guess1.setText(String.valueOf(num[0]));
			} else if(num.length==2){
				tv_guess0.setText(String.valueOf(num[0]));
				tv_guess1.setText(String.valueOf(num[1]));
			}
			
		}
        
	}
	
	
	/**
	 * Writes the score for the draw through SQLlite. It returns false and shows a toast when the
	 * helper reports zero or fewer updated rows.
	 */
	public boolean UpdateScore(int draw_id, int score){
		
		SQLlite dbHelper = new SQLlite(LiveActivity.this);
	    if(dbHelper.UpdateScore(draw_id, score) <= 0){// an error has happened
	    	
	    	Toast.makeText(LiveActivity.this, 
							getString(R.string.sql_error), 
							Toast.LENGTH_SHORT).show();
			return false;
	    	
	    }
	    
	    return true;
	    
	}


	/**
	 * Without a stored guess it shows the not-guessed notice and saves no score. Otherwise an
	 * exact string match saves 1 under id and any other guess saves 0. It is called from the
	 * shared scroll listener, so it can run once per wheel.
	 */
	private void updateStatus(){
		
		ll_status.setVisibility(View.VISIBLE);
		
		if(ans_guess==null){
			iv_icon_status.setImageResource(R.mipmap.ic_exclamation);
			tv_answer_status.setText(getString(R.string.not_guess));
			return;
		}
		
		if(ans_correct==null || ans_guess==null){
			return;
		}
		
		if(ans_correct.equals(ans_guess)){
			iv_icon_status.setImageResource(R.mipmap.ic_correct2);
			tv_answer_status.setText(getString(R.string.guess_correct));
			UpdateScore(id,1);
		} else {
			iv_icon_status.setImageResource(R.mipmap.ic_wrong2);
			tv_answer_status.setText(getString(R.string.guess_wrong));
			UpdateScore(id,0);
		}
		
	}
	
	/**
     * Initializes wheel
     * @param id the wheel widget Id
     */
    private void initWheel(int id) {
        WheelView wheel = getWheel(id);
        // Each wheel shows digits 0 to 9 and starts at 0.
        wheel.setViewAdapter(new NumericWheelAdapter(this, 0, 9));
        wheel.setCurrentItem(0);

        wheel.addScrollingListener(scrolledListener);
        
        // Cyclic, so a scroll of hundreds of items wraps around the ten digits.
        wheel.setCyclic(true);
        
        // Disabled, so only mixWheel and the listener move the wheel.
        wheel.setEnabled(false);

        wheel.setInterpolator(new AnticipateOvershootInterpolator());

    }
    
    private WheelView getWheel(int id) {
        return (WheelView) findViewById(id);
    }
    
    private void mixWheel(int id) {
    	WheelView wheel = getWheel(id);
        // Scrolls back by 301 to 350 items over 2000 ms. The cast of Math.random()*50 gives 0 to
        // 49, and 350 is then subtracted; for example, 0.5 gives 25 - 350 = -325.
        wheel.scroll((int) (Math.random()*50) - 350, 2000);
    }
    
    /**
     * Wheel scrolled listener
     */
    OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
        // One listener is attached to both wheels, so each callback fires once per wheel.
        public void onScrollingStarted(WheelView wheel) {
        	wheelScrolled = true;
        }
        public void onScrollingFinished(WheelView wheel) {
        	wheelScrolled = false;
        	// Once done, the answer digits are placed on the wheels the way ShowData places the
        	// guess: "7" gives 0 and 7, and "42" gives 4 and 2. A non-digit character would make
        	// parseInt throw.
        	if(done){
        		char digit[] = ans_correct.toCharArray(); 
	        	WheelView wv_digit1 = getWheel(R.id.answer1);
	        	WheelView wv_digit2 = getWheel(R.id.answer2);

	        	if(digit.length==1){
	        		wv_digit1.setCurrentItem(0);
	        		wv_digit2.setCurrentItem(Integer.parseInt( String.valueOf(digit[0]) ));
	        	} else if(digit.length==2){
		        	wv_digit1.setCurrentItem(Integer.parseInt( String.valueOf(digit[0]) ));
		        	wv_digit2.setCurrentItem(Integer.parseInt( String.valueOf(digit[1]) ));
	        	}
        		
        		updateStatus();
        	}
        	
        }
    };
	
	
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity. The timer tasks are then cancelled so no
		// further reload or spin is posted, and MainActivity is opened in its place.
		super.onBackPressed();
		
		stopWheel();
		stopResult();
		
		// show Activity
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(i);		
		finish();
		
	} // end backPressed
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The timers' threads end with the screen, and a load still running starts no wheel.
		first_run = false;
		timer_wheel.cancel();
		timer_result.cancel();
	}
	
	// Async Task
    //
	class load_data extends AsyncTask<String, String, String> {

    	/**
    	 * These are per-run results: doInBackground fills them and onPostExecute reads them on the
    	 * UI thread. code stays 1 unless the response or parsing sets it, and ap_final stays empty
    	 * unless the response carries the ap_final key.
    	 */
    	int code = 1; 
        String message = "";
        String draw_id;
        String draw_date;
        String quest_text;
        String quest_text_chs;
        String ans_final;
        String ap_final = "";
   	    
   	    @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            pb_loading.setVisibility(View.VISIBLE);
            
        }
        
        /**
         * Posts query=answer and the center id through HTTP.checkHTTPServer, then parses code,
         * message and the content array.
         */
        protected String doInBackground(String... args) {
                  
        	Uri.Builder builder = new Uri.Builder()
             	.appendQueryParameter("query", "answer")
             	.appendQueryParameter("center", String.valueOf(dcenter_id));
        		
        	JSONObject json = http.checkHTTPServer(getApplicationContext(), "POST", builder);
        		
            Log.d("response: ", json.toString());
        	
            try {
            	// Checking for SUCCESS TAG
                code = json.getInt(TAG_CODE);
                message = json.getString(TAG_MESSAGE);
                
                if (code == 1) {
                	
                	// Getting Array of data
                	content = json.getJSONArray(TAG_CONTENT);
                	
                	// looping through all draws
                    if(json.toString().contains(TAG_ANGPAO_FINAL)){
                    
	                    // Each entry overwrites the fields, so only the last draw in the array is
	                    // kept.
	                    for (int i = 0; i < content.length(); i++) {
	                        JSONObject a = content.getJSONObject(i);
	     
	                        draw_id 	 	= a.getString(TAG_DRAW_ID);
	                        draw_date 	 	= a.getString(TAG_DRAW_DATE);
	                        quest_text 	 	= a.getString(TAG_QUEST_TEXT);
	                        quest_text_chs 	= a.getString(TAG_QUEST_TEXT_CHS);
	                        
	                        ans_final 	 	= a.getString(TAG_ANSWER_FINAL);
	                        ap_final 	 	= a.getString(TAG_ANGPAO_FINAL);
	                    }	// end for loop
                    
                    } // end if
                    else
                    {
                    	for (int i = 0; i < content.length(); i++) {
	                        JSONObject a = content.getJSONObject(i);
	     
	                        draw_id 	 	= a.getString(TAG_DRAW_ID);
	                        draw_date 	 	= a.getString(TAG_DRAW_DATE);
	                        quest_text 	 	= a.getString(TAG_QUEST_TEXT);
	                        quest_text_chs 	= a.getString(TAG_QUEST_TEXT_CHS);
	                        ans_final 	 	= a.getString(TAG_ANSWER_FINAL);
	                    }	// end for loop
                    } // end else
                } 
            } catch (JSONException e) {
            	
                e.printStackTrace();
                // A missing key or malformed JSON is reported with the same code the UI shows as a
                // timeout.
                code = -991;
            }
         
            return null;
        }
        
        protected void onPostExecute(String file_url) {
 
        	pb_loading.setVisibility(View.GONE);
        	
        	if (code == 1 && draw_id != null) { // got new data; an empty list has no draw yet
        		
        		tv_dateseqtime.setText(draw_date);
        		
        		// Question text is set only for these two languages; for any other lang the view
        		// keeps its previous text. The regex \n turns line breaks into <br> so that
        		// Html.fromHtml keeps them.
        		if(lang.equals("ms-MY")){
	            	tv_quest.setText(Html.fromHtml(quest_text.replaceAll("\\n", "<br>")));
        		} else if(lang.equals("za_CN")){
	            	tv_quest.setText(Html.fromHtml(quest_text_chs.replaceAll("\\n", "<br>")));
        		}
            	ll_question.setVisibility(View.VISIBLE);

            	
            	ll_guess.setVisibility(View.VISIBLE);
            	// Loads the user's guess for this draw into ans_guess before any answer is
            	// compared.
            	ShowData( Integer.parseInt(draw_id) );
            	

            	// org.json gives the text "null" for a JSON null, so this tests whether the final
            	// answer has been published.
            	if(!"null".equals(ans_final)){
	            	
	            	id = Integer.parseInt(draw_id);
	            	
	            	ans_correct = ans_final;
	            	
	            	if(!ap_final.equals("")){
	            		tv_angpao.setText(ap_final);
	            		ll_ap.setVisibility(View.VISIBLE);
	            	}
	
	            	// On the first load with a draw, the answer is kept but done stays false, so
	            	// the wheels still spin. For example, when the answer is already out at start,
	            	// load 1 starts the wheel and load 2 from the result timer sets done and
	            	// cancels both tasks. The next scroll end then reveals the answer.
	            	if(first_run!=true){
		            	done = true;
		            	
		            	// turn off timer loop
		            	stopWheel();
		            	stopResult();
	            	}
            	}
            	
            	// start wheel
            	if(first_run) startWheel();
            	first_run = false;
            	
            } 
        	else if (code == -990){
            	Toast.makeText(getApplicationContext(), getString(R.string.msg_no_connection), Toast.LENGTH_SHORT).show();
            }
        	else if (code == -991){
            	Toast.makeText(getApplicationContext(), getString(R.string.msg_timeout), Toast.LENGTH_SHORT).show();
            }
        } 

		@Override
		protected void onCancelled() {
			// Hides the spinner on cancellation, since AsyncTask calls onCancelled instead of
			// onPostExecute then.
			pb_loading.setVisibility(View.GONE);
		
			super.onCancelled();
		}
    }

} // END
