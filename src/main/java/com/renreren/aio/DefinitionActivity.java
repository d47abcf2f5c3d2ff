/*
 * Pages through definitions with a ViewPager, one page per entry of the def_num string array. Each
 * page shows the entry's number and, depending on the stored language, an image and a meaning from
 * parallel resource arrays. onCreate loads the arrays and hands them to the inner
 * ChartItemsAdapter. It also wires the position label, the arrow buttons, back and about. The
 * adapter reads the static lang set in onCreate, so lang must be loaded before pages are built.
 */
package com.renreren.aio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class DefinitionActivity extends Activity{

	private TextView tv_position;
	private ImageButton ib_left,ib_right;
	private Button bt_back,bt_about;
	ViewPager viewPager;
    PagerAdapter adapter;
    String[] num,mean,mean_chs;
    
    int[] img,img_chs;
    
    /**
     * Static, so the inner adapter and every instance share one value; each onCreate overwrites
     * it.
     */
    static String lang="";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.definition);
		
		SharedPreferences my_pref=PreferenceManager.getDefaultSharedPreferences(this);
		lang = my_pref.getString("lang",getString(R.string.default_lang));
		
		tv_position=(TextView) findViewById(R.id.tv_position);
		ib_left=(ImageButton) findViewById(R.id.ib_left);
		ib_right=(ImageButton) findViewById(R.id.ib_right);
		
		viewPager=(ViewPager) findViewById(R.id.pager);
		
		bt_back=(Button) findViewById(R.id.bt_back);
		bt_about=(Button) findViewById(R.id.bt_about);
		
		
		// These arrays are all indexed by the same page position, so each must have at least as
		// many entries as def_num, which alone sets the page count.
		final String[] def_num=getResources().getStringArray(R.array.def_num);
		final TypedArray def_img = getResources().obtainTypedArray(R.array.def_img);
		final TypedArray def_img_chs = getResources().obtainTypedArray(R.array.def_img_chs);
		final String[] def_mean=getResources().getStringArray(R.array.def_mean);
		final String[] def_mean_chs=getResources().getStringArray(R.array.def_mean_chs);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Shows a one-based position over the total, e.g. page index 0 of 12 reads 1/12.
				tv_position.setText((viewPager.getCurrentItem()+1)+"/"+def_num.length);
				invalidateOptionsMenu();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

		});
        adapter=new ChartItemsAdapter(DefinitionActivity.this,def_num,def_img,def_img_chs,def_mean,def_mean_chs);
        viewPager.setAdapter(adapter);
        
        // The page listener does not fire for the initial page, so the label is set here; with an
        // empty array it keeps the layout's text.
        if(def_num.length>0)
        {
        	tv_position.setText((viewPager.getCurrentItem()+1)+"/"+def_num.length);
        	invalidateOptionsMenu();
        }
        
        ib_left.setOnClickListener(new Button.OnClickListener() 
		{	
			@Override
			public void onClick(View v) {
				int pos =viewPager.getCurrentItem();
				// On the first page the index stays 0, so the pager does not move.
				if(pos>0)
				{
					pos--;
					viewPager.setCurrentItem(pos);
				}
				else if(pos==0)
				{
					viewPager.setCurrentItem(pos);
				}
			}
		});
        
        ib_right.setOnClickListener(new Button.OnClickListener() 
		{	
			@Override
			public void onClick(View v) {
				 int pos=viewPager.getCurrentItem();
				 // There is no upper bound check: on the last page this asks for an index one past
				 // the end, which ViewPager clamps to the last page.
				 pos=pos+1;
				
				 viewPager.setCurrentItem(pos);
			}
		});
        
        
        bt_back.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        bt_about.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), AboutActivity.class);
				startActivity(i);
			}
		});
        
        
	}
	
	public class ChartItemsAdapter extends PagerAdapter 
	{
		String[] num,mean,mean_chs;
		TypedArray img,img_chs;
		Context context;
		LayoutInflater inflater;

		public ChartItemsAdapter(Context context,String[] number,TypedArray def_img,TypedArray def_img_chs,String[] def_mean,String[] def_mean_chs)
		{
			this.context=context;
			num=number;
			img=def_img;
			img_chs=def_img_chs;
			mean=def_mean;
			mean_chs=def_mean_chs;
		}

		@Override
		public int getCount() {
			return num.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key object from instantiateItem is the page view itself; the cast assumes the
			// definition_items root is a LinearLayout.
			return view == ((LinearLayout) object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) 
		{
			//container is viewpager
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView=null;
			
			itemView = inflater.inflate(R.layout.definition_items, container,false);
			TextView tv_num=(TextView) itemView.findViewById(R.id.tv_num);
			ImageView iv_img=(ImageView) itemView.findViewById(R.id.iv_img);
			TextView tv_mean=(TextView) itemView.findViewById(R.id.tv_mean);
			
			
			tv_num.setText(num[position]);
			
			// Only these two language codes fill the image and meaning; any other value leaves
			// them as the layout defines. getResourceId returns -1 when the array slot holds no
			// resource.
			if(lang.equals("ms-MY"))
			{
				iv_img.setImageResource(img.getResourceId(position,-1));
				tv_mean.setText(mean[position]);				
			}
			else if(lang.equals("za_CN"))
			{
				iv_img.setImageResource(img_chs.getResourceId(position,-1));
				tv_mean.setText(mean_chs[position]);
			}
			
			((ViewPager) container).addView(itemView);
			return itemView;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{
			((ViewPager) container).removeView((LinearLayout) object);
		}
	
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, MainActivity is started explicitly rather than relying
		// on the back stack, and this activity is finished.
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(i);
		DefinitionActivity.this.finish();
	}
	
	
	
}
