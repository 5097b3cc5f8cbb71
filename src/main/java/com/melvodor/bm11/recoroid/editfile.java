/*
 * Renames a recording by reading the row id from the "fID" extra. When the image button is tapped,
 * it writes the typed text into the title column of that file_tbl row and closes. An empty entry
 * shows a toast and keeps the screen open for another try.
 */
package com.melvodor.bm11.recoroid;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class editfile extends Activity{
	private EditText et_title;
	private ImageView bt_iv;
	private int playkey;
	private String classname = "editfile";
	private FileSql Fevents;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edif);

		// The default of 1 holds only until the extras are read, because Bundle.getInt returns 0
		// when extras exist but lack the key.
		playkey = 1;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			playkey = extras.getInt("fID");// キーを指定して取得  

			DBG.LogOut(Log.DEBUG,classname,"EXTRA:playkey:"+playkey);
		} else {
			finish();
		}

		bt_iv = (ImageView)findViewById(R.id.ivbt);
		et_title = (EditText)findViewById(R.id.EditText01);

		bt_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				func();
			}
		});
	}

	private void func(){
		String tmpstr = String.valueOf(et_title.getText());
		if(tmpstr.length()>0){
			upDB(tmpstr,playkey);
		}else{
			Toast toast = Toast.makeText(this, getString(R.string.ts_edi1), Toast.LENGTH_LONG);
			toast.show();
		}

	}

	private void upDB(String tmpstr, int playkey2) {
		Fevents = new FileSql(this);  

		SQLiteDatabase db = Fevents.getWritableDatabase();

		ContentValues cValues = new ContentValues();
		cValues.put("title",tmpstr);

		// The id is joined into the where clause, so only the row whose _id equals playkey2
		// changes.
		db.update("file_tbl", cValues, "_id=" + playkey2, null);

		db.close();
		finish();
	}

	@Override
	public void onResume() {  
		super.onResume();  
	}

	@Override
	public void onPause() {
		// Pausing closes the screen, which drops any text that has not been saved.
		finish();
		super.onPause();  
	}
}
