/*
 * Shows a grid of head pictures from PictureUtils and returns the chosen one to the caller. Grid
 * position p shows image p+1, so image 0 is never offered, and a tap finishes with RESULT_OK and
 * that image number under image_key.
 */
package com.welvidor.imichat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvidor.imichat.ui.Activity;
import com.welvidor.imichat.util.PictureUtils;

public class HeadProtraitActivity extends Activity {
	private GridView mHeadView;
	private HeadAdapter mHeadAdapter;
	private static final String IMAGE_KEY = "image_key";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.head_protrait);
		((TextView) findViewById(R.id.option_title)).setText(R.string.head_protrait);
		mHeadView = (GridView) findViewById(R.id.head_protrait);
		mHeadAdapter = new HeadAdapter(this);
		mHeadView.setAdapter(mHeadAdapter);
		mHeadView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(HeadProtraitActivity.this, PersonalProfileActivity.class);
				// Position 0 returns 1, matching the image getView shows for that cell.
				intent.putExtra(IMAGE_KEY,position+1);
				HeadProtraitActivity.this.setResult(RESULT_OK,intent);
				HeadProtraitActivity.this.finish();
			}

		
		});
	
	}
	
	class HeadAdapter  extends BaseAdapter{

		 HeadProtraitActivity context;
		 public HeadAdapter(HeadProtraitActivity context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// One fewer than getImageCount because image 0 is skipped; 10 images give 9 cells
			// showing images 1 to 9.
			return PictureUtils.getImageCount()-1;
		}

		@Override
		public Object getItem(int position) {
			return PictureUtils.getImage136(position+1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = context.getLayoutInflater().inflate(R.layout.head_protrait_item,null);
			ImageView head = (ImageView) view.findViewById(R.id.item_image);
			// Same +1 offset as getItem and the click handler.
			head.setImageResource(PictureUtils.getImage136(position+1));
			return view;
		}
		
	}

}
