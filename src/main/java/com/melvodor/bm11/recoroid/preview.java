/*
 * Plays back one recorded .3gp file from a directory on external storage, shows its title and date
 * from the file_tbl table, and offers share, edit and delete. Without intent extras the activity
 * is in preview mode, and the first onResume picks the most recently modified file in the
 * directory. With extras it uses the "sel_ID" key. Playback raises the music stream to maximum and
 * stopit or stopdata restore the saved level. A 100 ms Timer hops to the UI thread through handler
 * to move the marker, and dragging the marker seeks the player through movepos and updata. A dim
 * wake lock is held from onCreate until it is released.
 */
package com.melvodor.bm11.recoroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class preview extends Activity {
	
	private String classname="preview";
	private static String FILE1=config.FILE1;
	private static String FILE2=config.FILE2;
	
	private File file;
	private File fileE;

	private String[] filesList;

	private TextView tx_title;
	private TextView tx_date;
	
	private ImageView bt_play,bt_close,bt_edit,bt_del,ivpin;
	
	private int[] cdata; // 初期値
	
	private MediaPlayer _mp1;
	/**
	 * Clip duration in whole seconds, rounded up in playdata; it scales both marker movement and
	 * seeking.
	 */
	private int full_length=0;
	/**
	 * Marker track width in padding pixels; the marker offset stays within 0..max_length.
	 */
	private int max_length=143; 

	/**
	 * Number of 100 ms timer ticks since playback started, or since the last seek (updata sets it
	 * to position / 100 ms).
	 */
	private long counterT=0;
	/**
	 * True only between a successful start in playdata and stopit; it gates dragging and the
	 * stop-before-edit/delete steps.
	 */
	private Boolean playing_flag=false;
	/**
	 * Set when the activity starts without extras; it selects the newest file instead of playkey.
	 */
	private Boolean previewFlag=false;
	
	/**
	 * Numeric record id, used both as the file stem "<playkey>.3gp" and as the _id queried in
	 * file_tbl.
	 */
	private int playkey;
	/**
	 * Music stream volume saved before playback forces it to maximum; restored on stop or on a
	 * playback error.
	 */
	private int offsetVol=0;
	private AudioManager audio;
	private Timer timer;
	
	final Handler handler = new Handler();
	/**
	 * Full path of the shown file; onResume checks whether it is still empty to tell the first
	 * resume from later ones.
	 */
	private String filename="";
	private String filename2="";
	
	/**
	 * Written by getdata: true when the directory listing is null or empty, which makes onResume
	 * finish.
	 */
	private Boolean nofileFlag=true;
	/**
	 * True while the marker is held during playback; setpos leaves the marker alone meanwhile.
	 */
	private Boolean DraggingFlag=false;
	/**
	 * Left edge of the marker read in onCreate; movepos adds the touch x to it.
	 */
	private int baseX;
	private int newP2;
	/**
	 * Marker offset in padding pixels, shared by setpos, movepos and updata.
	 */
	private int newX;
	private Point touchXY;
	
	/**
	 * Dim wake lock; stopdata releases it directly, so onDestroy releases it only if it is still
	 * held.
	 */
	public PowerManager.WakeLock wl;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.preview);

		playkey=1;
		
		// 画面からのIntent要求を受け取る
		Bundle extras = getIntent().getExtras();
		if ( extras != null ) {
			// With extras present but no "sel_ID" key, getInt yields 0 rather than the default of
			// 1 set above.
			playkey = extras.getInt("sel_ID");
			DBG.LogOut(Log.DEBUG,classname,"EXTRA:playkey:"+playkey);
		}else{
			previewFlag=true;
		}
		
		//Screen Lock設定
		PowerManager manager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);  
        this.wl = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "recoroidP");  
        this.wl.acquire(); 
        
        //ファイル
        fileE = Environment.getExternalStorageDirectory();
        DBG.LogOut(Log.DEBUG,classname,"path:"+fileE+FILE1);
        // Paths here are plain string concatenations of the storage root and FILE1, with no
        // separator added in this class.
        file = new File(fileE+FILE1);
		
		//UI定義
        tx_title = (TextView)findViewById(R.id.tv_title);
        tx_date = (TextView)findViewById(R.id.tv_date); 
        bt_play = (ImageView)findViewById(R.id.bt_play); 
        bt_close = (ImageView)findViewById(R.id.bt_close); 
        bt_edit = (ImageView)findViewById(R.id.bt_edit);
        bt_del = (ImageView)findViewById(R.id.bt_del);
        ivpin = (ImageView) findViewById(R.id.im_marker);
        
        touchXY = new Point(0,0);
		baseX = ivpin.getLeft();
        
        // Drag protocol: DOWN during playback starts a drag, each MOVE repositions the marker and
        // seeks through movepos, and UP ends the drag and seeks once more.
        ivpin.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				
				DBG.LogOut(Log.DEBUG,classname,"onTouch:"+event.getAction());
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					if(playing_flag){
						DraggingFlag=true;
					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP){
					if(playing_flag){
						DraggingFlag=false;
						updata();
					}
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE&&DraggingFlag){
					int touchx = (int) event.getX();
					int touchy = (int) event.getY();

					/** Setting the touch points in variable **/
					touchXY.set(touchx, touchy);
					/** Function call that updates the view **/
					movepos(touchXY);
				}
				
				return false;
			}
        });
        
        bt_close.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					finish();
				}
				return false;
			}
        });
        
        // Playback is stopped first so the player is released before the delete screen opens with
        // the full path.
        bt_del.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(playing_flag){
						stopit();
					}
					delFile();
				}
				return false;
			}
        });
        
        // Playback is stopped first, then the edit screen opens with the numeric id rather than
        // the path.
        bt_edit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(playing_flag){
						stopit();
					}
					editFile();
				}
				return false;
			}
        });
        
        // Toggles playback; filesList is filled by getdata, which runs in the first onResume
        // before the button can be pressed.
        bt_play.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(playing_flag){
						stopit();
					}else{
						if(filesList.length>0){
							playdata();
						}else{
							DBG.LogOut(Log.DEBUG,classname,"nodata");
						}
					}
				}
				return false;
			}
		});
        
    }  

    /**
     * Menu shares the file and back finishes; false is returned in both cases.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
		  
		  DBG.LogOut(Log.DEBUG,classname,"keyCode:"+keyCode);
		  
		  switch(keyCode) {
		  case KeyEvent.KEYCODE_MENU:
			 goshare();
		    break;
		  case KeyEvent.KEYCODE_BACK:
		    finish();
		    break;
		  }  
		  return false;
	}
    
    private void goshare(){
    	File file = new File(filename);
    	DBG.LogOut(Log.DEBUG,classname,"filename:"+filename);
    	DBG.LogOut(Log.DEBUG,classname,"filename2:"+filename2);
    	
    	
    	if(filename!=null){
  	    	Intent intent = new Intent();
  			intent.setAction(android.content.Intent.ACTION_SEND);
  			intent.setType("audio/3gpp");
  			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
  			startActivity(intent);
    	}
	    
    }

    public void onResume(){
    	DBG.LogOut(Log.DEBUG,"onResume",":nofileFlag:"+nofileFlag);
    	//データ更新
    	cdata=config.getData(this);
    	// First resume: list the directory, then either finish with a toast or resolve filename
    	// and playkey. Example: with 3.3gp older than 7.3gp, filesList is {"3.3gp","7.3gp"}, so
    	// preview mode takes 7.3gp and sets playkey to 7. Later resumes, for example after
    	// returning from the delete screen, only confirm the file still exists and refresh the
    	// title and date.
    	if(filename.equals("")){
    		DBG.LogOut(Log.DEBUG,classname,":onResume:1");
    		getdata(); 
    		if(nofileFlag){
    			DBG.LogOut(Log.DEBUG,"onResume",":non:");
    			Toast toast = Toast.makeText(this, 
    					getString(R.string.nmNofile), 
    	                Toast.LENGTH_LONG);
    					toast.show();
    			finish();
    			
    		}else{ //ファイルあり
    			//プレビューモードの時
    			if(previewFlag){
    				filename=fileE+FILE1+filesList[filesList.length-1];
    				filename2=fileE+FILE2+filesList[filesList.length-1];
    				getPlaykey(filesList[filesList.length-1]);
    			}else{
    				filename=fileE+FILE1+playkey+".3gp";
    				filename2=fileE+FILE2+playkey+".3gp";
    			}
    			
    			DBG.LogOut(Log.DEBUG,"playMP3",":1:"+filename);
    			getinfo(filename);
    		}
    	}else{
        	DBG.LogOut(Log.DEBUG,classname,":onResume:2");
    		checkalive(filename);
    	}
    	super.onResume(); 
    }
    
    /**
     * Drops the last four characters (".3gp") and parses the rest, so "12.3gp" gives 12; a
     * non-numeric stem throws NumberFormatException.
     */
    private void getPlaykey(String fl){
    	playkey=Integer.parseInt(fl.substring(0,fl.length()-4));
    	DBG.LogOut(Log.DEBUG,"getPlaykey","playkey:"+playkey);
    }
    
    public void onDestroy(){
    	
    	//Screenロック解除
    	if (this.wl.isHeld()) {  
            this.wl.release();  
        }
    	
    	super.onDestroy();
    }
    
	/**
	 * The only caller passes filename, so checking fn and loading filename refer to the same file;
	 * if the file is gone, the activity closes.
	 */
	private void checkalive(String fn){
		
		File file = new File(fn);
		
		if(file.exists()){ 
			getinfo(filename);
			DBG.LogOut(Log.DEBUG,classname,":checkalive:1");
		}else{
			DBG.LogOut(Log.DEBUG,classname,":checkalive:2");
			finish();
		}
	}

	private void delFile(){
		Intent i2 = new Intent(this,delfile.class); 
		i2.putExtra("fname",filename);
        i2.setAction(Intent.ACTION_VIEW);
        startActivity(i2);
	}
	
	private void editFile(){
		Intent i2 = new Intent(this,editfile.class); 
		i2.putExtra("fID",playkey);
        i2.setAction(Intent.ACTION_VIEW);
        startActivity(i2);
	}
	
	/**
	 * Restores the volume, resets the marker, cancels the timer, and stops and releases the
	 * player. Because of the release, playdata builds a new MediaPlayer on each play.
	 */
	private void stopit(){
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, offsetVol, 0);
		
		counterT=0;
		bt_play.setImageResource(R.drawable.parts_play);
		ivpin.setPadding(0, 0, 0, 0);
		timer.cancel();
		_mp1.stop();
		_mp1.release();
		
    	playing_flag=false;
	}
	
	
	
	/**
	 * Same teardown as stopit plus wake-lock release and finish; it is used when the activity
	 * pauses mid-playback.
	 */
	private void stopdata(){
		//ボリューム復旧
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, offsetVol, 0);
		
		counterT=0;
		bt_play.setImageResource(R.drawable.parts_play);
		ivpin.setPadding(0, 0, 0, 0);
		timer.cancel();
		_mp1.stop();
		_mp1.release();
		
		//Screen Lock
		this.wl.release();
		finish();
	}
	
	public void onPause(){
		// Only when playing, since timer and _mp1 are not set up before the first play.
		if(playing_flag){
			stopdata();
		}
		super.onPause();
	}
	
	public void onStop(){
		// Finishing on stop means the screen never stays alive in the background.
		finish();
		super.onStop();
	}

	
	/**
	 * Fills filesList with the directory's file names ordered by lastModified, oldest first, so
	 * the last entry is the newest.
	 */
	private void getdata(){
	    Comparator <File> mComparator = new Comparator<File>() {
			  public int compare(File f1, File f2) {
			      long diff = f1.lastModified() - f2.lastModified();
			      // The sign of the long difference is returned instead of casting it to int,
			      // which could overflow and misorder files.
			      return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
			  }
		};
		
		File[] files = file.listFiles();
		
		if(files==null){
			DBG.LogOut(Log.DEBUG,classname,"files.length:files==null");
			nofileFlag=true;
		
		}else if(files.length==0){
			DBG.LogOut(Log.DEBUG,classname,"files.length:files.length==0");
			nofileFlag=true;
		}else{
			nofileFlag=false;
			DBG.LogOut(Log.DEBUG,classname,"files.length:"+files.length);

			 List<File> list = new ArrayList<File>();
			 
			 for (int j = 0; j < files.length; j++) {
				 list.add(files[j]);
				 File ftmp = files[j];
				 DBG.LogOut(Log.DEBUG,classname,"file date:"+ftmp.lastModified());
			 }
			 
			 Collections.sort(list, mComparator);
			 
			 filesList = new String[list.size()];
			 
			 for (int j = 0; j < list.size(); j++) {
				 File ftmp = list.get(j);
				 DBG.LogOut(Log.DEBUG,classname,"sorted:"+ftmp.lastModified());
				 DBG.LogOut(Log.DEBUG,classname,"sorted:"+ftmp.getName());
				 filesList[j]=ftmp.getName(); 
			 }
			
		}
	}

    /**
     * Wraps each file in FileWrapper, sorts by FileWrapper's natural order, and unwraps into a new
     * array of the same length.
     */
    public static File[] listSortedFiles(File dirFile) {
    assert dirFile.isDirectory();
    File[] files = dirFile.listFiles();
    FileWrapper[] fileWrappers = new FileWrapper[files.length];
    for (int i = 0; i < files.length; i++) {
    fileWrappers[i] = new FileWrapper(files[i]);
    }

    Arrays.sort(fileWrappers);
    File[] sortedFiles = new File[files.length];
    for (int i = 0; i < files.length; i++) {
    sortedFiles[i] = fileWrappers[i].getFile();
    	}

    return sortedFiles;
    }
	
	
	//再生
	private void playdata(){
		
		// The stop icon is shown up front; both catch blocks switch it back if setup fails.
		bt_play.setImageResource(R.drawable.parts_stop);
		_mp1 = new MediaPlayer();
		
		//ボリューム制御
		audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		final int maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The current level is saved before the stream is forced to maximum, so stopping can
		// restore it.
		offsetVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);
		
		_mp1.setVolume(1,1);//float leftVolume, float rightVolume 	
		
	    _mp1.setLooping(false);
	      	
	    try {
	    	if(previewFlag){
	    		_mp1.setDataSource(fileE+FILE1+filesList[filesList.length-1]);
	    	}else{
	    	    DBG.LogOut(Log.DEBUG,"filechk","playkey:"+playkey); 	
	    	    DBG.LogOut(Log.DEBUG,"filechk","filesList:"+filesList.length); 
	    	    _mp1.setDataSource(fileE+FILE1+playkey+".3gp");
	    	}
	    	DBG.LogOut(Log.DEBUG,"playMP3",":2"); 	
	        _mp1.prepare(); 
	        DBG.LogOut(Log.DEBUG,"playMP3",":3"); 	
	    	// Duration in milliseconds becomes whole seconds rounded up, e.g. 12,300 ms gives 13.
	    	full_length=(int)Math.ceil(_mp1.getDuration()/1000.0);
	    	
	        _mp1.start();    
	        playing_flag=true;

	        // Natural end of the clip runs the same teardown as the stop button.
	        _mp1.setOnCompletionListener(new OnCompletionListener() {
				
				public void onCompletion(MediaPlayer mp) {
					stopit();
				}
	        });
	    	//timer
	        counterT=0;
	        // Daemon timer firing every 100 ms after a 100 ms delay; its thread cannot touch
	        // views, hence postpos.
	        timer = new Timer(true);
	        timer.schedule( new TimerTask() {
				
					public void run() {
						postpos();
					}
	        }, 100, 100); 
	        DBG.LogOut(Log.VERBOSE,"playMP3",":4"); 	
	    } catch (IllegalStateException e) {
	    	DBG.LogOut(Log.VERBOSE,"playMP3",":error2"); 	
	    	audio.setStreamVolume(AudioManager.STREAM_MUSIC, offsetVol, 0);
	    	bt_play.setImageResource(R.drawable.parts_play);
	    } catch (IOException e) {
	    	DBG.LogOut(Log.VERBOSE,"playMP3",":error"); 
	    	audio.setStreamVolume(AudioManager.STREAM_MUSIC, offsetVol, 0);
	    	bt_play.setImageResource(R.drawable.parts_play);
	   }
	    

	}
	
		// タイマースレッドからUIスレッドへ位置更新を渡す
		private void postpos(){
			handler.post(new Runnable() {
				
				public void run() {
					setpos();
				}
			});
			
	    }
		
		private void setpos(){
			
			// counterT / 10 is elapsed seconds, so the offset is max_length * elapsed /
			// full_length. Example: max_length 143, full_length 20 and counterT 100 give
			// 143*100/200 = 71. At or past the end, the marker snaps back to 0.
			counterT=counterT+1;
			if(!DraggingFlag){
				newX = (int) (max_length * counterT / (full_length * 10));
				if(newX<max_length){
					ivpin.setPadding(newX, 0, 0, 0);
				}else{
					ivpin.setPadding(0, 0, 0, 0);
				}
			}
		}
		
		private void movepos(Point xy){
			
			DBG.LogOut(Log.DEBUG,classname,"baseX:"+baseX);
			
			/** Getting the points into local variable **/
			DBG.LogOut(Log.DEBUG,classname,"movepos:"+ xy.x);
			
			// The touch x is relative to the marker view; the result is clamped to 0..max_length,
			// and the player then seeks to match.
			newX = baseX + xy.x;
			// Clamps to the track width.
			if (newX > max_length) {
				newX = max_length;
			} else if (newX < 0) {
				newX = 0;
			}
			
			DBG.LogOut(Log.DEBUG,classname,"movepos:newX:"+ newX);
			ivpin.setPadding(newX, 0, 0, 0);
			
			//Seekbar Reflesh
			ivpin.invalidate();
			
			updata();
			
		}
		
		//シークバー操作
		private void updata(){
			
				//mpにデータ反映
				newP2 = newX * full_length*1000;
				// Seek target in ms is newX * full_length * 1000 / max_length, multiplied before
				// dividing to keep precision. Example: newX 71 and full_length 20 give 1,420,000 /
				// 143 = 9,930 ms, and counterT becomes 99 so setpos resumes from there.
				newP2 = newP2 / max_length;
				counterT=newP2/100;
				
				DBG.LogOut(Log.DEBUG,classname,"newP:"+newP2);
				// Pause, seek, then start again so playback continues from the new position.
				_mp1.pause();
				_mp1.seekTo(newP2);
				_mp1.start();
				
		}

		
		/**
		 * Only the file name is passed on; getFileData strips the extension to get the record key.
		 */
		private void getinfo(String filename){
			DBG.LogOut(Log.VERBOSE,classname,"getinfo:"+filename);
			File f = new File(filename);
			String fileID=f.getName();
			getData(fileID);
		}
	    
		private FileSql Tevents;
		private void getData( String fileID ) {
			  Tevents = new FileSql(this);
			  //イベント取得
			  Cursor cursorTR=getFileData(fileID);
			  DBG.LogOut(Log.DEBUG,classname,":getData:"+cursorTR.getCount());
			  cursorTR.moveToFirst();
			  // Indexes follow the FROM order in getFileData (1 = title, 3 = date); with no
			  // matching row the previous texts stay.
			  if(cursorTR.getCount()!=0){
			  	tx_date.setText( cursorTR.getString(3) ); //日付
			  	tx_title.setText(cursorTR.getString(1));  //タイトル
			  }
			  cursorTR.close();
		}

		private Cursor getFileData(String fID){
			//".3gp"カット
			String chkKey=fID.substring(0, fID.length()-4);
			DBG.LogOut(Log.DEBUG,classname,":fileID:"+chkKey);
			
			SQLiteDatabase db= Tevents.getWritableDatabase();
			String[] FROM={ "_id","title","pos","date"};  
			String SELECT="_id=?" ;
			Cursor cursor=db.query("file_tbl",FROM,SELECT,new String[]{ chkKey },null, null,null);
			DBG.LogOut(Log.DEBUG,"getTrackData",":"+cursor.getCount());
			db.close();
			return cursor;
		}
}
