/*
 * Confirmation screen that deletes the file whose path arrives in the "fname" extra when its image
 * button is tapped. It logs whether the delete worked and then closes. Only the file on storage is
 * removed; no database row is touched.
 */
package com.melvodor.bm11.recoroid;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;

public class delfile extends Activity {
	private ImageView bt_iv;
	private String playFile;
	private String classname = "delfile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delf);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			playFile = extras.getString("fname");// キーを指定して取得  

			DBG.LogOut(Log.DEBUG,classname,"EXTRA:playkey:"+playFile);
		} else {
			finish();
		}

		bt_iv = (ImageView)findViewById(R.id.ivbt);

		bt_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				func();
			}
		});


	}

	private void func(){
		File file = new File(playFile);
		// A missing file is only logged, and the screen closes in every case.
		if (file.exists()){
		  boolean result = file.delete();
		  if(result){
			  DBG.LogOut(Log.DEBUG,classname,"del:func:del success");
		  }else{
			  DBG.LogOut(Log.DEBUG,classname,"del:func:cant del");
		  }
		}else{
			DBG.LogOut(Log.DEBUG,classname,"del:func:no file");
		}
		finish();
	}

	@Override
	public void onResume() {  
		super.onResume();  
	}

	@Override
	public void onPause() {
		// Leaving the screen in any way closes it, so another delete needs a fresh launch.
		finish();
		super.onPause();  
	}
}
